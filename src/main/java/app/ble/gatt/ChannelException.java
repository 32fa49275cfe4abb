/*
 * Unchecked exception with no message or cause, so callers need not declare it.
 */
package app.ble.gatt;

public class ChannelException  extends RuntimeException {
}
