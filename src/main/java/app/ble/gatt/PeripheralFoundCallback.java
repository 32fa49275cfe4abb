/*
 * Handles the end of a scan. A found peripheral cancels the scan timeout and has the scan options
 * applied to the scan callback's key store, and it is connected only if that key is valid. A null
 * peripheral means the scan ended with nothing found.
 */
package app.ble.gatt;

import app.ble.model.ScanConfig;
import app.ble.model.error.BleError;
import app.ble.key.KeyStoreImpl;

class PeripheralFoundCallback implements BleScanner.PeripheralCallback {
    final BleConnectionManager owner;
    final ScanConfig scanConfig;

    PeripheralFoundCallback(BleConnectionManager owner, ScanConfig scanConfig) {
        this.owner = owner;
        this.scanConfig = scanConfig;
    }

    @Override
    public void onSuccess(Peripheral peripheral) {
        if (peripheral != null) {
            owner.logger.debug(String.format("Success called with peripheral: %s - Address: %s",
                    peripheral.getName(), peripheral.getAddress()));
            // Cancelled first so TimeoutTask cannot report an error for a scan that has already
            // succeeded.
            owner.cancelTimeout();
            KeyStoreImpl impl = owner.scanCallback.getKeyStore();
            // Falls back to the manager's options when none were given
            KeyConfigurator.apply(impl, (scanConfig == null ? owner.scanConfig : scanConfig).getValue());
            // A missing key store, or one that fails isValid after the options are applied, is
            // reported instead of connecting.
            if (impl == null || !impl.isValid()) {
                owner.logger.error("Provided key is not valid");
                owner.handleError(new BleError(402));
            } else {
                owner.connectPeripheral(owner.context, peripheral, impl);
            }
        } else {
            // Reported with the same error that TimeoutTask raises.
            owner.logger.debug("Timeout reached with no locks found");
            owner.handleError(new BleError(410));
        }
    }
}
