package com.saltosystems.justinmobile.sdk.ble;

import app.ble.model.error.BleError;

/**
 * Told once when an opening fails.
 */
public interface OpeningCallback {
    /**
     * The codes are those of BleError; for example, 410 when no lock is found in time.
     */
    void onFailure(BleError error);
}
