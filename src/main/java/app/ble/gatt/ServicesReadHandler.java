/*
 * Starts reading the lock's protocol info characteristic from the GATT service. Exactly one
 * service must be present; with none or several, error 409 is set and disconnect is dispatched.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

import app.ble.model.error.BleError;
import app.util.ServiceQuery;

class ServicesReadHandler implements Callback<VersionResponse> {

    final ProtocolSession session;

    ServicesReadHandler(ProtocolSession session) {
        this.session = session;
    }

    @Override
    public void handle(VersionResponse result) {
        ServiceQuery<List<BluetoothGattService>> optionalService = ServiceQuery.of(session.service.getServices());
        if (optionalService.isPresent() && optionalService.get().size() == 1) {
            BluetoothGattService service = optionalService.get().get(0);
            // This rx characteristic is the same one on which StackCoordinator later enables
            // indications.
            BluetoothGattCharacteristic rxCharacteristic = service.getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));
            boolean readStarted = session.service.readCharacteristic(rxCharacteristic);
            // A read that cannot be started dispatches disconnect without setting an error; the
            // log line below confirms only that the read started, not that a value was received.
            if (!readStarted) {
                result.dispatch(ProtocolEvent.disconnect);
            } else {
                session.log.debug("VERSION INFO SUCCESSFULLY READ");
            }
        } else {
            result.error = new BleError(409);
            result.dispatch(ProtocolEvent.disconnect);
        }
    }
}
