/*
 * Callback interface whose one method, start, receives a KeyStoreImpl.
 */
package app.ble.gatt;

import app.ble.key.KeyStoreImpl;

public interface ResultListener {

    void start(KeyStoreImpl message);
}
