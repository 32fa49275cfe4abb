package com.saltosystems.justinmobile.sdk.ble;

import app.ble.sdk.model.AuditTrail;

/**
 * An opening callback that is also told the lock's answer, accepted or rejected, with its audit
 * trail.
 */
public interface OpeningResultCallback extends OpeningCallback {
    /**
     * Called even when the lock rejected the key; AckCode tells the two apart.
     */
    void onSuccess(AuditTrail auditTrail);
}
