package com.saltosystems.justinmobile.sdk.hce;

import app.ble.key.KeyStoreImpl;

/**
 * A result callback that is also given the key when the reader changed it.
 */
public interface KeyResultCallback extends ResultCallback {
    /**
     * Comes during the exchange, so before the final onResult or onError.
     */
    void onKeyReady(KeyStoreImpl key, String keyId);
}
