package app.ble.gatt;

import app.ble.model.error.BleError;

/**
 * Runs when the lock has not connected in time: the run fails with 406, and may be retried.
 */
class TimeoutTask2 implements Runnable {
    final BaseDeviceManager manager;

    TimeoutTask2(BaseDeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.fail(new BleError(406), true, true);
    }
}
