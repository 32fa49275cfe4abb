package app.ble.gatt;

import android.util.Pair;

import app.ble.sdk.model.key.KeyStoreImpl;

public interface LookupSource {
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
