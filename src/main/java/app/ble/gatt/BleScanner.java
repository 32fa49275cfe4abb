package app.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import app.ble.model.error.BleError;

/**
 * Scans until a lock is found or the scan time ends and reports that once: the lock, or null.
 * A paused scan resumes where it was.
 */
abstract class BleScanner {

    interface PeripheralCallback {
        void onSuccess(Peripheral peripheral);
    }

    protected final BluetoothAdapter adapter;
    private final Handler handler;
    private PeripheralCallback callback;
    private boolean scanning;

    /**
     * @throws BleError 500 if the device has no Bluetooth
     */
    BleScanner(Context context) throws BleError {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            throw new BleError(500);
        }
        handler = new Handler(context.getMainLooper());
    }

    /**
     * The scanner for the platform.
     */
    static BleScanner create(Context context) throws BleError {
        return CompatUtils.isLollipopOrLater() ? new LollipopScanner(context) : new LegacyLeScanner(context);
    }

    public abstract void startScan();

    public abstract void stopScan();

    void scan(int timeoutMs, PeripheralCallback callback) {
        this.callback = callback;
        scanning = true;
        handler.postDelayed(() -> finish(null), timeoutMs);
        startScan();
    }

    void handleScanResult(int rssi, BluetoothDevice device, byte[] scanRecord) {
        Peripheral peripheral = Peripheral.parse(rssi, device, scanRecord);
        if (scanning && peripheral != null) {
            finish(peripheral);
        }
    }

    private void finish(Peripheral peripheral) {
        stop();
        callback.onSuccess(peripheral);
    }

    void stop() {
        if (scanning) {
            scanning = false;
            handler.removeCallbacksAndMessages(null);
            stopScan();
        }
    }

    void pause() {
        if (scanning) {
            stopScan();
        }
    }

    void resume() {
        if (scanning) {
            startScan();
        }
    }
}
