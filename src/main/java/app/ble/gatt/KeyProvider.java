package app.ble.gatt;

import android.util.Pair;

import app.ble.key.KeyStoreImpl;

public interface KeyProvider {
    /**
     * @return key store implementation
     */
    KeyStoreImpl getCurrent();

    /**
     * @param filter filter param
     * @return key store and flag
     */
    Pair<KeyStoreImpl, Boolean> lookupWithFlag(String filter);
}
