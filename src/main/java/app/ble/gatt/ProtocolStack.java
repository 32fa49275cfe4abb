package app.ble.gatt;

/**
 * A stack of protocol layers that answers the packets of a channel.
 */
public interface ProtocolStack {
}
