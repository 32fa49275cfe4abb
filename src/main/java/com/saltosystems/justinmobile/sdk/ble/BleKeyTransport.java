package com.saltosystems.justinmobile.sdk.ble;

import android.content.Context;

import app.ble.gatt.BleConnectionManager;
import app.ble.key.KeyStoreImpl;
import app.ble.model.ack.AckCode;
import app.ble.model.error.BleError;
import app.ble.sdk.model.AuditTrail;

/**
 * The BLE transport that keys are handed to: it opens the lock in range with a key.
 */
public class BleKeyTransport extends BleConnectionManager {

    protected BleKeyTransport(Context context) throws BleError {
        super(context);
    }

    /**
     * @throws BleError 404 if the app lacks the Bluetooth permissions
     */
    public static BleKeyTransport create(Context context) throws BleError {
        return new BleKeyTransport(context);
    }

    /**
     * Scans for a lock, opens it with the key and reports to the callback once.
     */
    public void open(final KeyStoreImpl key, final OpeningOutcomeCallback callback) {
        // The supplier returns this same key, whichever lock the scan finds.
        start(() -> key, new OpeningResultCallback() {
            @Override
            public void onSuccess(AuditTrail auditTrail) {
                // Only status 00 counts as accepted; 02, any other status, or none go to
                // onRejected, and the audit trail is dropped.
                if (AckCode.of(auditTrail.getResult()) == AckCode.AckStatus.ACCEPTED) {
                    callback.onAccepted(auditTrail);
                } else {
                    callback.onRejected();
                }
            }

            @Override
            public void onFailure(BleError error) {
                callback.onError(error);
            }
        }, null);
    }
}
