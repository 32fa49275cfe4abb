package app.keyexchange;

import app.keyexchange.error.SdkException;

/**
 * KeyExchangeClient is a high-level abstraction of the cryptographic and secure device communication operations involved in
 * securely transferring a key to a Justin device.
 */
public interface KeyExchangeClient {

   /**
    * Get the generated public key of your application.
    *
    * @return A base64-encoded String value that represents the generated public key.
    * @throws SdkException if the stored private key is missing or invalid
    */
   String getPublicKey() throws SdkException;

   /**
    * Sends an encrypted MKEY string to a lock. Before sending the key to the lock, the encrypted MKEY
    * needs to be decrypted by the KeyExchangeClient using the application's private key.
    *
    * @param mkey     The encrypted payload
    * @param callback The callback to use to notify any results from the key exchange
    */
   void sendMkey(String mkey, KeyExchangeCallback callback) throws SdkException;

}
