package app.keyexchange;

import android.content.Context;

import c.f.a.a.Crypto;
import c.f.a.a.Curve;
import c.f.a.a.EcCrypto;

import app.keyexchange.impl.KeyExchangeSession;
import app.keyexchange.impl.Logger;
import app.keyexchange.impl.keystore.KeystoreCipher;
import app.keystore.SharedPrefKeyStore;

import com.saltosystems.justinmobile.sdk.ble.BleKeyTransport;

/**
 * Creates KeyExchangeClient instances.
 */
public final class ClientFactory {

   /**
    * Tag passed to Logger.log when creating a client fails.
    */
   private static final String TAG = "a";

   /**
    * @param appContext Application Context
    * @param apiPubKey  The Justin API Public Key to verify the received mkey
    * @param keyAlias   Alias for the created key to allow for multiple sessions
    * @return A KeyExchangeClient instance, or null if it could not be created
    */
   public static KeyExchangeClient create(Context appContext, String apiPubKey, String keyAlias) {
      // Any exception from transport, keystore, crypto or session setup is logged and turned into
      // a null return, so callers must check for null.
      try {
         // retrieve BLE transport from SDK
         BleKeyTransport transport = BleKeyTransport.create(appContext);

         // use custom PrivateKeyStore with Android KeyStore-backed cipher
         KeystoreCipher keyCipher = new KeystoreCipher(appContext);
         SharedPrefKeyStore privateKeyStore = new SharedPrefKeyStore(appContext, keyCipher);

         // create crypto interface with EC secp256r1 keys
         Crypto crypto = new EcCrypto(Curve.EC_SECP256R1);

         // pass everything to KeyExchangeSession instance
         return new KeyExchangeSession(crypto, transport, privateKeyStore, apiPubKey, keyAlias);
      } catch (Exception e) {
         // The session constructor's SdkException, such as an empty or invalid API public key, is
         // also caught here and only logged.
         Logger.log(TAG, e);
         return null;
      }
   }

}
