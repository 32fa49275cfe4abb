package app.keyexchange.impl.keystore;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import app.keyexchange.impl.Compat;
import app.keyexchange.impl.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

/**
 * A basic implementation for using a KeyStore-protected cipher for encryption/decryption.
 */
public class KeystoreCipher implements KeyCipher {

   // Constants
   private static final String logTag = "a";

   // Members
   private Context context;
   /**
    * Shared between encrypt and decrypt and re-initialized on every call, so concurrent use of one
    * instance is not supported.
    */
   private Cipher cipher;
   private KeyStore keyStore;

   /**
    * Either field may end up null if loading the keystore or creating the cipher fails; the
    * constructor does not throw.
    */
   public KeystoreCipher(Context context) {
      this.context = context;
      this.keyStore = loadKeyStore();
      this.cipher = createCipher(this.keyStore);
   }

   /**
    * ensureKeyPair checks the KeyStore for a key pair with 'alias' and creates one if it doesn't exist.
    *
    * @param alias The Alias to check the KeyStore for
    * @return the same string, or null if the key pair could not be checked or created
    */
   @TargetApi(Build.VERSION_CODES.KITKAT)
   private String ensureKeyPair(String alias) {
      try {
         // Create new key if needed
         if (!this.keyStore.containsAlias(alias)) {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // Certificate validity is fixed at 50 years from creation, so the generated key does
            // not expire while in use.
            end.add(Calendar.YEAR, 50);

            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this.context)
                    .setAlias(alias)
                    .setSubject(new X500Principal("CN=Example Lock Keys Ltd., O=Android Authority, C=NL"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();

            // Generating inside the "AndroidKeyStore" provider keeps the private key in the
            // platform keystore instead of exporting it.
            KeyPairGenerator gen = KeyPairGenerator.getInstance(Compat.rsaAlgorithm(), "AndroidKeyStore");
            gen.initialize(spec);
            gen.generateKeyPair();
         }
         return alias;
      } catch (Exception e) {
         Logger.log(logTag, e);
         return null;
      }
   }

   /**
    * loadKeyStore gets a reference to the AndroidKeyStore store, loads it into memory, and returns a reference to it
    *
    * @return the loaded KeyStore instance, or null on failure
    */
   private KeyStore loadKeyStore() {
      try {
         KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
         // The Android keystore takes no stream or password; load(null, null) only initializes it.
         androidKeyStore.load(null, null);
         return androidKeyStore;
      } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
         Log.e("Error", e.getLocalizedMessage());
      }

      return null;
   }

   /**
    * createCipher creates an RSA/ECB/PKCS1Padding cipher initialized for decryption with the default private key.
    *
    * @param keyStore the KeyStore instance to pull the private key from
    * @return the initialized Cipher, or null on failure
    */
   private Cipher createCipher(KeyStore keyStore) {
      String transformationString = "RSA/ECB/PKCS1Padding";

      try {
         Cipher cipher = Cipher.getInstance(transformationString);
         // The cipher is first initialized with the key under this fixed alias, creating the key
         // pair if needed; encrypt and decrypt re-initialize it for their own alias.
         cipher.init(Cipher.DECRYPT_MODE, keyStore.getKey(this.ensureKeyPair("com.myclay.sdk.privatekey"), null));

         return cipher;
      } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
         Log.e(logTag, "Error when obtaining a cipher >> " + e.getLocalizedMessage());
      } catch (InvalidKeyException e) {
         Log.e(logTag, "Invalid Key Exception");
      } catch (KeyStoreException e) {
         Log.e(logTag, "KeyStoreException");
      } catch (UnrecoverableEntryException e) {
         Log.e(logTag, "UnrecoverableEntryException");
      } catch (NullPointerException e) {
         Log.e(logTag, "NullPointerException");
      } catch (Exception e) {
         Log.e(logTag, e.getClass().getSimpleName());
      }

      return null;
   }

   /**
    * decrypt decrypts Base64-encoded data with the private key identified by 'keyAlias'.
    * On Android versions older than KitKat the data is returned unchanged.
    *
    * @param data     The encrypted data
    * @param keyAlias The alias in KeyStore to use for decryption
    * @return the decrypted data
    */
   @Override
   public String decrypt(String data, String keyAlias) {
      // Below KitKat the input is returned unchanged, so strings are stored and read back as
      // given.
      if (!Compat.VersionCheck.isKitKatOrNewer()) {
         return data;
      }

      try {
         // Get a handle to the decryption key, creating the key pair if it doesn't exist
         String alias = this.ensureKeyPair(keyAlias);
         // When the key cannot be obtained, the input is returned as is rather than null.
         if (alias == null) {
            Log.e(logTag, "Could not get/create key for alias " + keyAlias);

            return data;
         }

         PrivateKey privateKey = (PrivateKey) this.keyStore.getKey(alias, null);
         this.cipher.init(Cipher.DECRYPT_MODE, privateKey);

         // Check for and decrypt data
         ByteArrayInputStream bin = new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT));
         CipherInputStream cipherInputStream = new CipherInputStream(
                 bin, this.cipher);

         // The plaintext length is unknown, so bytes are collected until the stream ends and then
         // copied into an array.
         ArrayList<Byte> values = new ArrayList<>();
         int nextByte;

         while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte) nextByte);
         }

         byte[] bytes = new byte[values.size()];
         for (int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i);
         }

         // Decoded as UTF-8 to mirror the UTF-8 encoding used in encrypt.
         return new String(bytes, 0, bytes.length, StandardCharsets.UTF_8);
      } catch (Exception e) {
         Logger.log(logTag, e);
         // Any failure while decrypting yields null, unlike the missing-key path, which returns
         // the input.
         return null;
      }
   }

   @Override
   public String encrypt(String data, String alias) {
      if (!Compat.VersionCheck.isKitKatOrNewer()) {
         return data;
      }

      try {
         String keyAlias = this.ensureKeyPair(alias);
         if (keyAlias == null) {
            Log.e(this.getClass().getSimpleName(), "Could not get/create key for alias " + alias);
            return data;
         }

         // Covers the case where createCipher failed in the constructor and left the cipher null.
         if (this.cipher == null) {
            this.cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
         }

         // Encryption needs only the public key, which is read from the alias's certificate.
         PublicKey publicKey = this.keyStore.getCertificate(keyAlias).getPublicKey();
         this.cipher.init(Cipher.ENCRYPT_MODE, publicKey);

         ByteArrayOutputStream bin = new ByteArrayOutputStream();
         CipherOutputStream cipherOutputStream = new CipherOutputStream(
                 bin, this.cipher);

         cipherOutputStream.write(data.getBytes(StandardCharsets.UTF_8));
         // Closing the stream flushes the final cipher block; without it the output would be
         // incomplete.
         cipherOutputStream.close();

         byte[] encryptedBytes = bin.toByteArray();

         return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
      } catch (Exception e) {
         Logger.log(logTag, e);
         return null;
      }
   }


}
