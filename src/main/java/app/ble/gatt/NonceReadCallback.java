/*
 * Handles the nonce read response by taking the owner service's GATT services and turning on
 * notification for one fixed characteristic of the single service found. When the service list is
 * absent, does not hold exactly one entry, or notification setup is refused, it dispatches a
 * disconnect event on the response instead.
 */
package app.ble.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import app.util.ServiceQuery;

import java.util.List;
import java.util.UUID;

/**
 * Random nonce read callback, enabling indications on the nonce characteristic.
 */
class NonceReadCallback implements Callback<PeripheralResponse>
{
	final BleManager owner;

	NonceReadCallback(BleManager owner)
	{
		this.owner = owner;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public void handle(PeripheralResponse params)
	{
		owner.log.debug(String.format("CALLBACK RANDOM NONCE READ: %s", params.text));
		ServiceQuery<List<BluetoothGattService>> query = ServiceQuery.of(owner.bleService.getServices());

		// Exactly one service is required; zero or several services fall to the disconnect branch
		// below.
		if(query.isPresent() && query.get().size() == 1)
		{
			BluetoothGattCharacteristic readNonceCharacteristic = query.get().get(0).getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));

			if (!owner.bleService.setCharacteristicNotification(readNonceCharacteristic, true))
			{
				owner.log.debug("Impossible to enable indications, disconnecting...");
				params.dispatch(ProtocolEvent.disconnect);
			}
			else
			{
				owner.log.debug("NOTIFICATION SUCCESSFULLY ENABLED");
			}
		}
		else
		{
			owner.log.debug("GATT services not found, disconnecting...");
			params.dispatch(ProtocolEvent.disconnect);
		}
	}
}
