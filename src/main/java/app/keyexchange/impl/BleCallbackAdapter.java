package app.keyexchange.impl;

import app.keyexchange.KeyExchangeCallback;
import app.keyexchange.error.SdkException;

import com.saltosystems.justinmobile.sdk.ble.b_2;

import app.ble.model.error.BleError;
import app.ble.sdk.model.AuditTrail;

/**
 * BLE callback adapter that wraps a custom callback.
 */
public class BleCallbackAdapter implements b_2 {

   private KeyExchangeCallback callback;

   public BleCallbackAdapter(KeyExchangeCallback callback) {
      this.callback = callback;
   }

   /**
    * Maps the BLE layer's general failure to onFailure.
    */
   @Override
   public void a() {
      callback.onFailure();
   }

   @Override
   public void a(BleError bleError) {
      callback.onError(new SdkException(bleError));
   }

   /**
    * The result object is not forwarded; callers only learn that delivery succeeded.
    */
   @Override
   public void a(AuditTrail result) {
      callback.onSuccess();
   }
}
