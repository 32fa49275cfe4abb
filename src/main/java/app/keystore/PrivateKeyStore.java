package app.keystore;

/**
 * Interface to store private keys by key identifier
 */
public interface PrivateKeyStore {
    /**
     * Stores the given private key and the associated keyId
     *
     * @param key   the private key
     * @param keyId the identifier of the private key
     */
    void storePrivateKey(String key, String keyId);

    /**
     * Returns the private key stored for the given keyId
     *
     * @param keyId the key identifier
     * @return the private key stored for the key identifier
     */
    String getPrivateKey(String keyId);
}
