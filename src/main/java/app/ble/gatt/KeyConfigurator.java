package app.ble.gatt;

import app.ble.key.KeyStoreImpl;

class KeyConfigurator {
    /**
     * Applies the options of an opening run to its key before the key is checked. The only
     * option, the scan mode, changes nothing in a key, so the key (or a missing one) stays as it
     * is.
     */
    static void apply(KeyStoreImpl key, int options) {
    }
}
