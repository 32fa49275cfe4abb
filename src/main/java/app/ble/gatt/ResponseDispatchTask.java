/*
 * Runs on the manager's handler to deliver a successful response. Only an OpeningResultCallback
 * receives the audit trail, and the stored callback is cleared afterwards in every case, so a
 * later error or stop-scan task finds nothing to notify.
 */
package app.ble.gatt;

import com.saltosystems.justinmobile.sdk.ble.OpeningResultCallback;

class ResponseDispatchTask implements Runnable {

	final ResponsePacket response;

	final BleConnectionManager manager;

	ResponseDispatchTask(BleConnectionManager manager, ResponsePacket response) {
		this.manager = manager;
		this.response = response;
	}

	@Override
	public void run() {
		if (manager.callback != null) {
			if (manager.callback instanceof OpeningResultCallback) {
				OpeningResultCallback customCallback = (OpeningResultCallback) manager.callback;
				customCallback.onSuccess(response.getAuditTrail());
			}
			manager.callback = null;
		}
	}
}
