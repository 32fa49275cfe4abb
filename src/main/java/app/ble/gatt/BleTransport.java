/*
 * Abstract base for a BLE transport. It holds the Android context, the Justin BLE service and a
 * ConnectionFlags object that other code may share, and it gets a key store through
 * ResultListener.start. This class never assigns receiver. stop() clears the running and connected
 * flags, then tries to unregister that receiver and ignores the result.
 */
package app.ble.gatt;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import app.ble.key.KeyStoreImpl;

public abstract class BleTransport implements ResultListener {

    protected ConnectionFlags connectionState;
    protected JustinBleService bleService;
    protected boolean enabled = true;
    protected BroadcastReceiver receiver;
    protected Context context;

    protected KeyStoreImpl keyStore;
    /**
     * Cleared when the service reports that a characteristic write finished.
     */
    boolean writeInProgress;

    public BleTransport(Context context, JustinBleService bleService, ConnectionFlags connectionState) {
        this.context = context;
        this.bleService = bleService;
        this.connectionState = connectionState;
    }

    public void stop() {
        connectionState.setRunning(false);
        connectionState.setConnected(false);
        unregisterReceiver();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns false instead of throwing when Context.unregisterReceiver fails, for example on a
     * receiver that was never registered or was already removed, so stop() can run more than once.
     */
    protected boolean unregisterReceiver() {
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
