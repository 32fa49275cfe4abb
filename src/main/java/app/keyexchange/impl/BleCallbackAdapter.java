package app.keyexchange.impl;

import app.keyexchange.KeyExchangeCallback;
import app.keyexchange.error.SdkException;

import com.saltosystems.justinmobile.sdk.ble.OpeningOutcomeCallback;

import app.ble.model.error.BleError;
import app.ble.sdk.model.AuditTrail;

/**
 * BLE callback adapter that wraps a custom callback.
 */
public class BleCallbackAdapter implements OpeningOutcomeCallback {

   private KeyExchangeCallback callback;

   public BleCallbackAdapter(KeyExchangeCallback callback) {
      this.callback = callback;
   }

   /**
    * Maps a key that the lock rejected to onFailure.
    */
   @Override
   public void onRejected() {
      callback.onFailure();
   }

   @Override
   public void onError(BleError bleError) {
      callback.onError(new SdkException(bleError));
   }

   /**
    * The result object is not forwarded; callers only learn that delivery succeeded.
    */
   @Override
   public void onAccepted(AuditTrail result) {
      callback.onSuccess();
   }
}
