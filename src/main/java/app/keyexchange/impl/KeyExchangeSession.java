/*
 * Implements the client on one private EC key that is stored under an alias, and checks incoming
 * keys against a fixed API public key. The constructor creates and stores the private key if none
 * exists yet, then imports the API key. sendMkey takes a Base64 payload, splits it into signature
 * and ciphertext, and verifies the ciphertext against the API key. It then decrypts the ciphertext
 * with the stored private key, turns the result into hex to build a KeyStoreImpl, and passes that
 * to the BLE transport. getPublicKey derives its answer from the same stored private key, so the
 * value stays the same for an alias.
 */
package app.keyexchange.impl;

import android.util.Base64;

import app.keyexchange.KeyExchangeCallback;
import app.keyexchange.KeyExchangeClient;
import app.keyexchange.error.ErrorCode;
import app.keyexchange.error.SdkException;
import app.keystore.PrivateKeyStore;
import app.ble.key.KeyStoreImpl;

import c.f.a.a.Crypto;
import c.f.a.a.EcPrivateKey;
import c.f.a.a.EcPublicKey;

import com.saltosystems.justinmobile.sdk.ble.BleKeyTransport;

import java.util.LinkedList;
import java.util.List;

public class KeyExchangeSession implements KeyExchangeClient {

   private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

   private Crypto crypto;
   private BleKeyTransport transport;
   private PrivateKeyStore keyStorage;
   private String keyAlias;
   private EcPublicKey apiKey;

   public KeyExchangeSession(Crypto crypto,
                             BleKeyTransport transport,
                             PrivateKeyStore keyStorage,
                             String apiPublicKey,
                             String keyAlias)
           throws SdkException {
      this.crypto = crypto;
      this.transport = transport;
      this.keyStorage = keyStorage;
      this.keyAlias = keyAlias;

      // The key is generated only when the alias has nothing stored. It is saved before the API
      // key is checked, so it stays stored even if the constructor then throws.
      if (this.keyStorage.getPrivateKey(this.keyAlias) == null) {
         byte[] encodedPrivKey = this.crypto.generateKeyPair().getPrivateKey().getValue();
         String encodedKey = Base64.encodeToString(encodedPrivKey, Base64.DEFAULT);

         this.keyStorage.storePrivateKey(encodedKey, this.keyAlias);
      }

      if (apiPublicKey == null || apiPublicKey.isEmpty()) {
         throw new SdkException(ErrorCode.EMPTY_API_PUBLIC_KEY);
      } else {
         try {
            // Bad Base64 or a key that won't import both end up in the catch below and are
            // reported as an invalid API key.
            final byte[] value = decodeBase64(apiPublicKey);
            this.apiKey = this.crypto.importPublicKey(value);
         } catch (Exception e) {
            throw new SdkException(ErrorCode.INVALID_API_PUBLIC_KEY);
         }
      }
   }

   private EcPrivateKey loadPrivateKey() throws SdkException {
      // select private key
      final String encodedKey = keyStorage.getPrivateKey(keyAlias);
      // A missing entry and an empty entry raise different codes, so callers can tell them apart.
      if (encodedKey == null) {
         throw new SdkException(ErrorCode.PRIVATE_KEY_IS_NULL_ERROR);
      } else if (encodedKey.isEmpty()) {
         throw new SdkException(ErrorCode.PRIVATE_KEY_IS_EMPTY_ERROR);
      }
      // decode private key
      final byte[] privateKey = Base64.decode(encodedKey.getBytes(), Base64.DEFAULT);
      try {
         return this.crypto.importPrivateKey(privateKey);
      } catch (Exception e1) {
         throw new SdkException(ErrorCode.INVALID_PRIVATE_KEY_ERROR);
      }
   }

   /**
    * Splits the raw payload at the signature marker into the signature and the encrypted data.
    */
   private static List<byte[]> splitPayload(byte[] rawPayload) {
      final List<byte[]> payload = new LinkedList<>();

      // Latin-1 maps each byte to exactly one char and back, so binary data survives the round
      // trip through String unchanged.
      String normalizedData = new String(rawPayload, Compat.latin1Charset());
      String normalizedSignature = new String(Compat.signatureData, Compat.latin1Charset());

      // The layout is signature, marker, then encrypted key. String.split drops trailing empty
      // pieces, so a payload with nothing after the marker yields one part and is rejected by the
      // caller.
      String[] payloadArray = normalizedData.split(normalizedSignature);

      // a missing part is left out, so the caller's size check rejects the payload
      for (int i = 0; i < 2 && i < payloadArray.length; i++) {
         payload.add(payloadArray[i].getBytes(Compat.latin1Charset()));
      }

      return payload;
   }

   private byte[] decodeBase64(String base64) {
      return Base64.decode(base64, Base64.DEFAULT);
   }

   private String toHex(byte[] plainBytes) {
      final StringBuilder builder = new StringBuilder(2 * plainBytes.length);
      // Each byte widens to a sign-extended int, so both nibbles are masked. For example, byte
      // 0xAB gives 'A' then 'B'.
      for (int i : plainBytes) {
         builder.append(HEX_DIGITS[(i >>> 4) & 0x0F]);
         builder.append(HEX_DIGITS[i & 0x0F]);
      }
      return builder.toString();
   }

   @Override
   public void sendMkey(String mkey, KeyExchangeCallback callback) throws SdkException {
      // verify the signature of the mkey
      final byte[] receivedKey;
      try {
         // Only Base64 failures surface here as IllegalArgumentException. SdkExceptions thrown
         // inside this block pass through the catch unchanged.
         List<byte[]> payload = splitPayload(decodeBase64(mkey));
         if (payload.size() < 2) {
            throw new SdkException(ErrorCode.INVALID_BASE64_MKEY);
         }
         byte[] signature = payload.get(0);
         receivedKey = payload.get(1);
         // The signature covers the encrypted bytes. It is checked before the private key is
         // loaded, so unsigned payloads never reach storage or decryption.
         if (!this.crypto.verify(receivedKey, signature, this.apiKey)) {
            throw new SdkException(ErrorCode.INVALID_BASE64_MKEY);
         }
      } catch (IllegalArgumentException e1) {
         throw new SdkException(ErrorCode.INVALID_BASE64_MKEY);
      }

      // load the private key from secure storage
      final EcPrivateKey privateKey = loadPrivateKey();

      // decrypt the MKEY
      final byte[] plainBytes;
      try {
         plainBytes = this.crypto.decrypt(receivedKey, privateKey);
      } catch (Exception e1) {
         throw new SdkException(ErrorCode.DECRYPT_FAILED_ERROR);
      }
      // KeyStoreImpl is built from an uppercase hex string of the decrypted bytes, not from the
      // raw bytes.
      final String plainText = toHex(plainBytes);

      // recreate MKEY object
      final KeyStoreImpl keyStore;
      try {
         keyStore = new KeyStoreImpl(plainText);
      } catch (Exception e) {
         throw new SdkException(ErrorCode.INVALID_MKEY_ERROR);
      }

      if (!keyStore.isValid()) {
         throw new SdkException(ErrorCode.INVALID_MKEY_ERROR);
      }

      try {
         // Only a synchronous exception from open maps to GENERIC_ERROR. The lock's outcome
         // arrives later through BleCallbackAdapter.
         transport.open(keyStore, new BleCallbackAdapter(callback));
      } catch (Exception e) {
         throw new SdkException(ErrorCode.GENERIC_ERROR);
      }
   }

   @Override
   public String getPublicKey() throws SdkException {
      EcPrivateKey privateKey = loadPrivateKey();

      byte[] encodedKey = this.crypto.derivePublicKey(privateKey).getValue();
      return Base64.encodeToString(encodedKey, Base64.DEFAULT);
   }
}
