/*
 * Runs when the scan time limit passes, logging that limit and reporting the same error as a scan
 * that found nothing.
 */
package app.ble.gatt;

import app.ble.model.error.BleError;

class TimeoutTask implements Runnable {
    final BleConnectionManager owner;

    TimeoutTask(BleConnectionManager bleConnectionManager) {
        owner = bleConnectionManager;
    }

    @Override
    public void run() {
        owner.logger.debug("Fired timeout of " + owner.scanTimeoutMs);
        owner.handleError(new BleError(410));
    }
}
