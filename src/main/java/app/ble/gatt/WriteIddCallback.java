package app.ble.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import c.b.b.a.d_2;

import java.util.List;
import java.util.UUID;

/**
 * Send Identify Device data callback
 */
class WriteIddCallback implements ServiceCallback<GattOperation>
{
	final BleManager owner;

	WriteIddCallback(BleManager owner)
	{
		this.owner = owner;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public void handle(GattOperation params)
	{
		d_2 query = d_2.a(owner.gatt.getServices());
		TagId iddTagId = new TagId(TagId.IDD);
		KeyTag iddTag = owner.keyStore.getTag(iddTagId);

		if(query.c() && ((List) query.b()).size() == 1 && iddTag != null)
		{
			BluetoothGattCharacteristic iddAndATCharacteristic = ((BluetoothGattService) ((List) query.b()).get(0)).getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));

			/* AT = 02 */
			String AT = "02";
			byte[] authenticationTypeAndIDDValue = ByteUtils.concat(HexUtil.fromHex(AT), iddTag.getValue());

			iddAndATCharacteristic.setValue(authenticationTypeAndIDDValue);

			if (!owner.gatt.writeCharacteristic(iddAndATCharacteristic))
				params.finishWith(GattAction.disconnect);

			owner.log.debug("WROTE IDD AND AT: "+params.getAction().name());
		}
		else
		{
			params.finishWith(GattAction.disconnect);
		}
	}
}
