package app.ble.gatt;

import app.ble.model.error.BleError;

/**
 * Listener for received packets and commands
 */
public interface PacketListener
{

	/**
	 * Called with a received packet.
	 *
	 * @param packet Received PDU of type {@link ResponsePacket}
	 */
	void onPacket(ResponsePacket packet);

	/**
	 * Called for a command of the GATT transport.
	 *
	 * @param error BLE error
	 * @param readStarted Command flag
	 */
	void onCommand(BleError error, boolean readStarted);

}
