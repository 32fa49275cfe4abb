package app.keyexchange.impl.keystore;

/**
 * The KeyCipher interface outlines the required methods for performing encryption/decryption
 * of string data with keys kept in the KeyStore.
 */
public interface KeyCipher {
   /**
    * Decrypt string data using a key with a configured cipher.
    * The cipher is specified with the implementation of the class.
    *
    * @param data   The data to decrypt
    * @param keyRef The reference name for the key to use for decryption. Will be used to construct a new key pair if it is not found in KeyStore.
    * @return the decrypted result
    */
   String decrypt(String data, String keyRef);

   /**
    * Encrypt string data using a key with a configured cipher.
    * The cipher is specified with the implementation of the class.
    *
    * @param data   The data to encrypt
    * @param keyRef The reference name for the key to use for encryption. Will be used to construct a new key pair if it is not found in KeyStore.
    * @return the encrypted result
    */
   String encrypt(String data, String keyRef);
}
