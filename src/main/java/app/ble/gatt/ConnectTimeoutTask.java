package app.ble.gatt;

import app.ble.model.error.BleError;

/**
 * Runs when the lock has not connected in time: the run fails with 406, and may be retried.
 */
class ConnectTimeoutTask implements Runnable {
    final BaseDeviceManager manager;

    ConnectTimeoutTask(BaseDeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.fail(new BleError(406), true, true);
    }
}
