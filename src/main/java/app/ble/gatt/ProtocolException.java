package app.ble.gatt;

/**
 * Unchecked exception for failures of the key protocol stack.
 */
public class ProtocolException extends RuntimeException {
    public ProtocolException(String message) {
        super(message);
    }
}
