/*
 * Handles a disconnect response by aborting the BleManager's session and then setting its key
 * store field to null.
 */
package app.ble.gatt;

/**
 * Disconnect callback used to reset the BleManager.
 *
 */
class DisconnectCallback implements Callback<PeripheralResponse> {
    final BleManager manager;

    DisconnectCallback(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void handle(PeripheralResponse result) {
        manager.abortSession();
        manager.keyStore = null;
    }
}
