package com.saltosystems.justinmobile.sdk.hce;

import app.ble.model.error.BleError;
import app.ble.sdk.model.AuditTrail;

/**
 * Told the result of a card emulation exchange once the reader has gone.
 */
public interface ResultCallback {
    /**
     * The lock accepted or rejected the key.
     */
    void onResult(AuditTrail auditTrail, String keyId);

    /**
     * The counterpart of onResult for a failed exchange; for example, 406 after a lost link.
     */
    void onError(BleError error, String keyId);
}
