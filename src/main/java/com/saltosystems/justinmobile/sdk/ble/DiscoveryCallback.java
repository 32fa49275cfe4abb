package com.saltosystems.justinmobile.sdk.ble;

import app.ble.key.KeyStoreImpl;

/**
 * Gives the key to open the lock that a scan finds.
 */
public interface DiscoveryCallback {
    /**
     * The key is asked for, not handed over, so it can be chosen or loaded on demand.
     */
    KeyStoreImpl getKeyStore();
}
