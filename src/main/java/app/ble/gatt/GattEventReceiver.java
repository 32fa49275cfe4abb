/*
 * Turns JustinBleService broadcasts into calls on the StackCoordinator. A connect broadcast marks
 * it connected and a disconnect resets it. Incoming data goes to sendCommand, and a write-finished
 * broadcast clears its writeInProgress flag.
 */
package app.ble.gatt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import app.ble.model.error.BleError;

class GattEventReceiver extends BroadcastReceiver {
    final StackCoordinator owner;

    GattEventReceiver(StackCoordinator owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any broadcast that arrives while the coordinator is not running is reported as an error,
        // with the enabled flag false, and then ignored.
        if (!owner.connectionState.isRunning()) {
            owner.protocolHandler.onError(new BleError(407), false);
            return;
        }
        String action = intent.getAction();
        if (JustinBleService.ACTION_GATT_CONNECTED.equals(action)) {
            owner.logger.debug("ACTION_GATT_CONNECTED received");
            owner.connectionState.setConnected(true);
        } else if (JustinBleService.ACTION_GATT_DISCONNECTED.equals(action)) {
            owner.logger.debug("ACTION_GATT_DISCONNECTED received");
            owner.reset();
        } else if (JustinBleService.ACTION_GATT_WROTE_DESCRIPTOR.equals(action)) {
            // Descriptor writes are only logged; nothing changes state.
            owner.logger.debug("ACTION_GATT_WROTE_DESCRIPTOR received");
        } else if (JustinBleService.ACTION_DATA_AVAILABLE.equals(action)) {
            // The payload comes as a string extra and is passed on as is; it is null when the
            // intent carries no such extra.
            String data = intent.getStringExtra(JustinBleService.EXTRA_DATA);
            owner.logger.debug("ACTION_DATA_AVAILABLE: " + data);
            owner.sendCommand(data);
        } else if (JustinBleService.ACTION_DATA_WRITE_FINISHED.equals(action)) {
            owner.logger.debug("ACTION_DATA_WRITE_FINISHED");
            owner.writeInProgress = false;
        }
    }
}
