/*
 * Scans on Lollipop and later through BluetoothLeScanner in low-latency mode with no filters. The
 * callback is created once, so stopScan can cancel the scan that startScan began.
 */
package app.ble.gatt;

import android.annotation.TargetApi;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import app.ble.model.error.BleError;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class LollipopScanner extends BleScanner {
    private ScanCallback scanCallback;
    private Logger log = LoggerFactory.getLogger(LollipopScanner.class);

    LollipopScanner(Context context) throws BleError {
        super(context);
        scanCallback = new LollipopScanCallback(this);
    }

    /**
     * Stop scan
     */
    @Override
    public void stopScan() {
        // The scanner is fetched again on each call and may be null, in which case stopping is
        // skipped.
        BluetoothLeScanner bleScanner = adapter.getBluetoothLeScanner();

        if (bleScanner != null) {
            bleScanner.stopScan(scanCallback);
        }
    }

    /**
     * Start scan
     */
    @Override
    public void startScan() {
        // Can be null when Bluetooth is off, so starting then is skipped and the scan finds no
        // lock in its time.
        BluetoothLeScanner bleScanner = adapter.getBluetoothLeScanner();
        if (bleScanner == null) {
            return;
        }
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // An empty filter list lets every advertisement reach the callback.
        List<ScanFilter> filters = new ArrayList<>();

        log.debug("Starting post Lollipop scanning...");

        bleScanner.startScan(filters, settings, scanCallback);
    }
}
