/*
 * Receives the outcome of one transmit from connectPeripheral. A packet goes to the manager's
 * onResponse and a non-retryable error goes to handleError. A retryable error starts another
 * connectPeripheral with the same peripheral and key store for as long as retriesLeft allows.
 */
package app.ble.gatt;

import android.content.Context;

import app.ble.model.error.BleError;
import app.ble.key.KeyStoreImpl;

/*
 * Handles the result of opening a connection to a peripheral, retrying on recoverable failures
 */
class OpenCallback implements PacketListener {
    final Context context;

    final BleConnectionManager manager;

    final Peripheral peripheral;

    final KeyStoreImpl keyStore;

    OpenCallback(BleConnectionManager manager, Context context, Peripheral peripheral, KeyStoreImpl keyStore) {
        this.manager = manager;
        this.context = context;
        this.peripheral = peripheral;
        this.keyStore = keyStore;
    }

    @Override
    public void onPacket(ResponsePacket response) {
        // retriesLeft starts at maxRetries, so this logs how many attempts were already used.
        manager.logger.debug("Success startOpening with numberOfRetries: " + (manager.maxRetries - manager.retriesLeft));
        manager.onResponse(response);
    }

    @Override
    public void onError(BleError error, boolean retry) {
        manager.logger.debug("Error startOpening onFailure numberOfRetries: " + (manager.maxRetries - manager.retriesLeft));
        if (!retry)
            manager.handleError(error);
        else {
            // Example with retriesLeft at 3 from start: the first and second retryable errors
            // bring it to 2 and then 1 and reconnect, and the third brings it to 0 and reports the
            // error, so there are three attempts in all.
            manager.retriesLeft--;
            // With this reference dropped, finishExecutionTasks no longer stops that scanner.
            manager.scanner = null;
            if (manager.retriesLeft > 0) {
                manager.logger.warn("Retrying connection with previous lock...");
                manager.connectPeripheral(context, peripheral, keyStore);
            } else
                manager.handleError(error);
        }
    }
}
