package app.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {
    final LegacyLeScanner owner;

    LegacyScanCallback(LegacyLeScanner owner) {
        this.owner = owner;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        owner.handleScanResult(rssi, device, scanRecord);
    }
}
