package app.ble.gatt;

import app.ble.core.message.KeyStoreImpl;

/**
 * Callback for a completed exchange.
 */
public interface ResultListener {

    void onResponse(KeyStoreImpl message);
}
