package app.ble.gatt;

/**
 * Disconnect callback used to reset the BleLockLayer.
 *
 */
class DisconnectCallback implements Callback<GattOperation> {
    final BleLockLayer manager;

    DisconnectCallback(BleLockLayer manager) {
        this.manager = manager;
    }

    @Override
    public void onResult(GattOperation result) {
        manager.abortSession();
        manager.peripheral = null;
    }
}
