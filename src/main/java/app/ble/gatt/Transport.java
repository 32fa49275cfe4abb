package app.ble.gatt;

/**
 * The channel a protocol stack runs over.
 */
public interface Transport {
}
