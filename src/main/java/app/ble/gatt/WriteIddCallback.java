/*
 * Builds a payload from a fixed leading byte followed by the key store's IDD tag value and writes
 * it to one characteristic of the single GATT service. When the service list or the tag is
 * missing, or the write is refused, it dispatches a disconnect event on the response.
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
 * Send Identify Device data callback
 */
class WriteIddCallback implements Callback<PeripheralResponse>
{
	final BleManager owner;

	WriteIddCallback(BleManager owner)
	{
		this.owner = owner;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public void handle(PeripheralResponse params)
	{
		ServiceQuery<List<BluetoothGattService>> query = ServiceQuery.of(owner.bleService.getServices());
		AttributeId iddTagId = new AttributeId(AttributeId.IDD);
		Characteristic iddTag = owner.keyStore.get(iddTagId);

		if(query.isPresent() && query.get().size() == 1 && iddTag != null)
		{
			BluetoothGattCharacteristic iddAndATCharacteristic = query.get().get(0).getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));

			/* AT = 02 */
			String AT = "02";
			// For example, a three-byte IDD value yields a four-byte payload, with the decoded AT
			// byte first.
			byte[] authenticationTypeAndIDDValue = ByteUtils.concat(HexUtil.decode(AT), iddTag.getValue());

			iddAndATCharacteristic.setValue(authenticationTypeAndIDDValue);

			// A refused write dispatches disconnect but still reaches the debug log below.
			if (!owner.bleService.writeCharacteristic(iddAndATCharacteristic))
				params.dispatch(ProtocolEvent.disconnect);

			owner.log.debug("WROTE IDD AND AT: "+params.getEvent().name());
		}
		else
		{
			params.dispatch(ProtocolEvent.disconnect);
		}
	}
}
