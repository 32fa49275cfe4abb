/*
 * Runs on the manager's handler to tell the stored opening callback that the scan stopped, but
 * only when that callback also implements ScanStopCallback.
 */
package app.ble.gatt;

import com.saltosystems.justinmobile.sdk.ble.ScanStopCallback;

class StopScanTask implements Runnable {

	final BleConnectionManager manager;
	
	StopScanTask(BleConnectionManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void run() {
		if (manager.callback != null) {
			if (manager.callback instanceof ScanStopCallback) {
				((ScanStopCallback) manager.callback).onScanStopped();
			}
		}
	}
}
