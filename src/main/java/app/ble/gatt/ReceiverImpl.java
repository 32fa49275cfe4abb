package app.ble.gatt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the GATT broadcasts to the device manager that registered it.
 */
class ReceiverImpl extends BroadcastReceiver {
    final BaseDeviceManager manager;

    ReceiverImpl(BaseDeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every intent goes to the manager unfiltered; the filter this receiver was registered
        // with decides which actions arrive.
        manager.onBroadcast(intent);
    }
}
