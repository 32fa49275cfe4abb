/*
 * On entering READ_PROTOCOL_INFO, asks the service to read one characteristic from the single
 * discovered GATT service; the value comes back later as ACTION_DATA_AVAILABLE in
 * LegacyDeviceManager.onBroadcast.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import app.util.ServiceQuery;
import app.ble.model.error.BleError;

import java.util.List;
import java.util.UUID;

class ReadProtocolInfoHandler implements Callback<VersionResponse>
{
    final LegacyDeviceManager manager;

    ReadProtocolInfoHandler(LegacyDeviceManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void handle(VersionResponse c)
    {
        manager.log2.debug("READ_PROTOCOL_INFO");
        ServiceQuery<List<BluetoothGattService>> q = ServiceQuery.of(manager.service.getServices());
        // Exactly one service must be present; zero or several store code 409 and fire disconnect,
        // which DisconnectHandler then reports as busy.
        if (q.isPresent() && q.get().size() == 1)
        {
            BluetoothGattCharacteristic rxCharacteristic = q.get().get(0).getCharacteristic(
                    UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));
            // A rejected read request fires disconnect without storing a new error, so
            // DisconnectHandler falls back to code 400 unless an error is already on the context.
            if (!manager.service.readCharacteristic(rxCharacteristic))
            {
                c.tryDispatch(ProtocolEvent.disconnect);
            }
            else
            {
                manager.log2.debug("VERSION INFO SUCCESSFULLY READ");
            }
        }
        else
        {
            manager.log2.debug("NO_SERVICES_FOUND_ERROR");
            c.error = new BleError(409);
            c.tryDispatch(ProtocolEvent.disconnect);
        }
    }
}
