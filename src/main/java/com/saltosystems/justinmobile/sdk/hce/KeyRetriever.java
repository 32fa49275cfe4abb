package com.saltosystems.justinmobile.sdk.hce;

import app.ble.key.KeyStoreImpl;

/**
 * Gives the key that a reader asks for.
 */
public interface KeyRetriever {
    /**
     * @param keyId the key's identifier, as {@link KeyStoreImpl#getKeyIdentifier()} gives it
     * @return the key, or null if there is none
     */
    KeyStoreImpl retrieve(String keyId);
}
