package app.ble.gatt;

import app.ble.model.error.BleError;

class TimeoutTask implements Runnable {
    final BleConnectionManager owner;

    TimeoutTask(BleConnectionManager bleConnectionManager) {
        owner = bleConnectionManager;
    }

    @Override
    public void run() {
        owner.logger.debug((new StringBuilder()).append("Fired timeout of ").append(10000).toString());
        owner.handleError(new BleError(410));
    }
}
