package app.ble.gatt;

import app.ble.model.error.BleError;

/**
 * Listener for received packets and errors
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
	 * Called when the run fails.
	 *
	 * @param error BLE error
	 * @param retry whether the run may be retried
	 */
	void onError(BleError error, boolean retry);

}
