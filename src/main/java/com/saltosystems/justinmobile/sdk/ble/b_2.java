package com.saltosystems.justinmobile.sdk.ble;

import app.ble.model.error.BleError;
import app.ble.sdk.model.AuditTrail;

/**
 * The result of an opening that the transport {@link f} runs for a key.
 */
public interface b_2 {
    /**
     * The lock answered but did not accept the key.
     */
    void a();

    void a(BleError error);

    /**
     * The lock accepted the key.
     */
    void a(AuditTrail result);
}
