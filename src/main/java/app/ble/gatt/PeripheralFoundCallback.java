package app.ble.gatt;

import app.ble.sdk.config.KeyOptions;
import app.ble.sdk.error.BleError;
import app.ble.sdk.model.KeyStoreImpl;

class PeripheralFoundCallback implements PeripheralScanner.PeripheralCallback {
    final BleConnectionManager owner;
    final KeyOptions key;

    PeripheralFoundCallback(BleConnectionManager bleConnectionManager, KeyOptions blekey) {
        owner = bleConnectionManager;
        key = blekey;
    }

    @Override
    public void onSuccess(Peripheral peripheral) {
        if (peripheral != null) {
            owner.logger.debug(String.format("Success called with peripheral: %s - Address: %s", new Object[]{
                    peripheral.getName(), peripheral.getAddress()
            }));
            owner.cancelTimeout();
            KeyStoreImpl impl = owner.scanCallback.getKeyStore();
            // Falls back to the manager's options when none were given
            KeyConfigurator.apply(impl, (key == null ? owner.keyOptions : key).getValue());
            if (impl == null || !impl.isValid()) {
                owner.logger.error("Provided key is not valid");
                BleConnectionManager.access$2400(owner, new BleError(402));
            } else {
                BleConnectionManager.access$2200(owner, owner.context, peripheral, impl);
            }
        } else {
            owner.logger.debug("Timeout reached with no locks found");
            BleConnectionManager.access$2400(owner, new BleError(410));
        }
    }
}
