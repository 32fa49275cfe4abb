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
public class f extends BleConnectionManager {

    protected f(Context context) throws BleError {
        super(context);
    }

    /**
     * @throws BleError 404 if the app lacks the Bluetooth permissions
     */
    public static f a(Context context) throws BleError {
        return new f(context);
    }

    /**
     * Scans for a lock, opens it with the key and reports to the callback once.
     */
    public void a(final KeyStoreImpl key, final b_2 callback) {
        start(() -> key, new OpeningResultCallback() {
            @Override
            public void onSuccess(AuditTrail auditTrail) {
                if (AckCode.of(auditTrail.getResult()) == AckCode.AckStatus.ACCEPTED) {
                    callback.a(auditTrail);
                } else {
                    callback.a();
                }
            }

            @Override
            public void onFailure(BleError error) {
                callback.a(error);
            }
        }, null);
    }
}
