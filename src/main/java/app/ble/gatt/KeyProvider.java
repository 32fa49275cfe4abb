package app.ble.gatt;

import android.util.Pair;

import app.ble.key.KeyStoreImpl;

public interface KeyProvider {
    /**
     * @return key store implementation
     */
    KeyStoreImpl getCurrent();

    /**
     * @param keyId id of the key to look up
     * @return key store and flag
     */
    Pair<KeyStoreImpl, Boolean> lookupWithFlag(String keyId);
}
