/*
 * Unchecked, message-only exception; Iso7816Layer.process answers it with the 6F 00 error reply.
 */
package app.ble.gatt;

public class Iso7816Exception extends RuntimeException {
    public Iso7816Exception(String message) {
        super(message);
    }
}
