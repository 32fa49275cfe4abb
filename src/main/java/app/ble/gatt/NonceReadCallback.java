package app.ble.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import c.b.b.a.d_2;

import java.util.List;
import java.util.UUID;

/**
 * Random nonce read callback, enabling indications on the nonce characteristic.
 */
class NonceReadCallback implements ServiceCallback<GattOperation>
{
	final BleManager owner;

	NonceReadCallback(BleManager owner)
	{
		this.owner = owner;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public void handle(GattOperation params)
	{
		owner.log.debug(String.format("CALLBACK RANDOM NONCE READ: %s", params.text));
		d_2 query = d_2.a(owner.gatt.getServices());

		if(query.c() && ((List) query.b()).size() == 1)
		{
			BluetoothGattCharacteristic readNonceCharacteristic = ((BluetoothGattService) ((List) query.b()).get(0)).getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));

			if (!owner.gatt.setCharacteristicNotification(readNonceCharacteristic, true))
			{
				owner.log.debug("Impossible to enable indications, disconnecting...");
				params.finishWith(GattAction.disconnect);
			}
			else
			{
				owner.log.debug("NOTIFICATION SUCCESSFULLY ENABLED");
			}
		}
		else
		{
			owner.log.debug("GATT services not found, disconnecting...");
			params.finishWith(GattAction.disconnect);
		}
	}
}
