/*
 * Unchecked exception that carries only a message, with no cause.
 */
package app.ble.gatt;

public class LayerException extends RuntimeException {
    public LayerException(String message) {
        super(message);
    }
}
