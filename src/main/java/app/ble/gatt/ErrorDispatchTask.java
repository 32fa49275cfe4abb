/*
 * Runs on the manager's handler to give a BleError to the stored opening callback, if there is
 * one, and then end the run.
 */
package app.ble.gatt;

import app.ble.model.error.BleError;

class ErrorDispatchTask implements Runnable {

	final BleConnectionManager manager;

	final BleError error;
	
	ErrorDispatchTask(BleConnectionManager manager, BleError error) {
		this.manager = manager;
		this.error = error;
	}
	
	@Override
	public void run() {
		try {
			if (manager.callback != null) {
				manager.callback.onFailure(error);
			}
		}
		finally {
			// Being in finally, the teardown happens even when the callback throws; code 401 skips
			// it and leaves the active run alone.
			if (error.getCode() != 401) {
				manager.finishExecutionTasks();
				if(manager.connection != null) {
					manager.connection.cancel();
				}
			}
		}
	}
}
