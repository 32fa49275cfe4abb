/*
 * Scans on Android versions before Lollipop through the adapter's startLeScan and stopLeScan. One
 * LegacyScanCallback is created at construction, so the callback that started the scan is the one
 * passed to stop it.
 */
package app.ble.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import app.ble.model.error.BleError;

@TargetApi(18)
final class LegacyLeScanner extends BleScanner {
    private BluetoothAdapter.LeScanCallback legacyCallback;
    private Logger log = LoggerFactory.getLogger(LegacyLeScanner.class);

    LegacyLeScanner(Context context) throws BleError {
        super(context);
        legacyCallback = new LegacyScanCallback(this);
    }

    /**
     * Stop scan
     */
    @Override
    public void stopScan() {
        adapter.stopLeScan(legacyCallback);
    }

    /**
     * Start scan
     */
    @Override
    public void startScan() {
        log.debug("Starting pre Lollipop scanning...");
        adapter.startLeScan(legacyCallback);
    }

}
