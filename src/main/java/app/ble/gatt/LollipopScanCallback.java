/*
 * Receives platform scan results and forwards each one's RSSI, device and raw advertisement bytes
 * to the owning LollipopScanner.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.util.List;

class LollipopScanCallback extends ScanCallback {
    final LollipopScanner owner;
    LollipopScanCallback(LollipopScanner owner) { this.owner = owner; }

    /**
     * Results with no scan record or no bytes are dropped without notice.
     */
    private void dispatchResult(ScanResult result) {
        int rssi = result.getRssi();
        BluetoothDevice device = result.getDevice();
        ScanRecord r = result.getScanRecord();
        if (r != null) {
            byte [] data = r.getBytes();
            if (data != null) {
                owner.handleScanResult(rssi, device, data);
            }
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // Batch results go through the same path as single results, one at a time.
        for (ScanResult result : results) {
            dispatchResult(result);
        }
    }

    @Override
    public void onScanFailed(int i) {
        // Failures only reach the superclass; the owner is not told.
        super.onScanFailed(i);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        dispatchResult(result);
    }
}
