package app.keyexchange;

import app.keyexchange.error.SdkException;

/**
 * A KeyExchangeCallback provides notifications about successes or failures during key transfer to a Justin device.
 */
public interface KeyExchangeCallback {

   /**
    * Called upon a successful MKEY delivery.
    */
   void onSuccess();

   /**
    * Called upon an error condition during the key transfer procedure.
    *
    * @param exception An SdkException providing more information as to when the error occurred.
    */
   void onError(SdkException exception);

   /**
    * Called on a general failure during the key transfer.
    */
   void onFailure();
}
