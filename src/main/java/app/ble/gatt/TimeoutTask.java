package app.ble.gatt;

import app.ble.sdk.error.BleError;

class TimeoutTask implements Runnable {
    final BleConnectionManager owner;

    TimeoutTask(BleConnectionManager bleConnectionManager) {
        owner = bleConnectionManager;
    }

    @Override
    public void run() {
        owner.logger.debug((new StringBuilder()).append("Fired timeout of ").append(10000).toString());
        BleConnectionManager.access$2400(owner, new BleError(410));
    }
}
