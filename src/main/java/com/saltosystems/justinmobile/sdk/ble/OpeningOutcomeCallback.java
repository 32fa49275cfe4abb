package com.saltosystems.justinmobile.sdk.ble;

import app.ble.model.error.BleError;
import app.ble.sdk.model.AuditTrail;

/**
 * The result of an opening that the transport {@link BleKeyTransport} runs for a key.
 */
public interface OpeningOutcomeCallback {
    /**
     * The lock answered but did not accept the key.
     */
    void onRejected();

    /**
     * Gets the failure as is; an answer from the lock, even a rejection, never arrives here.
     */
    void onError(BleError error);

    /**
     * The lock accepted the key.
     */
    void onAccepted(AuditTrail result);
}
