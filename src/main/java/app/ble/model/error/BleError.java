/*
 * Checked exception for a failed lock exchange, carrying the numeric code that callers and tests
 * compare and a message looked up from it.
 */
package app.ble.model.error;

/**
 * An error of a lock exchange, with its code and the message for that code.
 */
public class BleError extends Exception {
    private final int code;

    public BleError(int code) {
        super(messageFor(code));
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Known codes map to fixed text. Any other code falls through to the default, so 999 gives
     * "Error 999" and the constructor never gets a null message.
     */
    private static String messageFor(int code) {
        switch (code) {
            case 400: return "Generic error";
            case 401: return "An opening is already running";
            case 402: return "Invalid key";
            case 404: return "Bluetooth permission not granted";
            case 406: return "Connection to the lock lost";
            case 407: return "The exchange is not running";
            case 409: return "Lock busy: its GATT service was not found";
            case 410: return "No lock found in time";
            case 412: return "Unsupported lock protocol version";
            case 413: return "Key protocol error";
            case 414: return "The lock reported an error";
            case 500: return "Bluetooth service not available";
            case 501: return "Location permission not granted";
            default: return "Error " + code;
        }
    }
}
