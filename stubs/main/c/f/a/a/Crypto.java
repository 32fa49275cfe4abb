// Replacement (stubs/) for the crypto library that the product bundles under the package c.f.a.a.
package c.f.a.a;

/**
 * Replacement for the bundled crypto library's API: EC P-256 keys, ECDSA verification and
 * ECIES decryption.
 */
public interface Crypto {

    /** Generates a new EC P-256 key pair. */
    EcKeyPair generateKeyPair();

    /** Imports a public key from X.509 (SubjectPublicKeyInfo) DER bytes. */
    EcPublicKey importPublicKey(byte[] publicKey);

    /** Imports a private key from PKCS#8 DER bytes. */
    EcPrivateKey importPrivateKey(byte[] privateKey);

    /** Derives the public key that belongs to the private key. */
    EcPublicKey derivePublicKey(EcPrivateKey privateKey);

    /** Verifies a DER-encoded SHA256withECDSA signature over data; false if wrong or malformed. */
    boolean verify(byte[] data, byte[] signature, EcPublicKey publicKey);

    /**
     * Decrypts data laid out as [ephemeral public key, X.509 DER, 91 bytes] [12-byte IV]
     * [AES-256/GCM ciphertext with 128-bit tag], the AES key being SHA-256 of the ECDH secret.
     */
    byte[] decrypt(byte[] data, EcPrivateKey privateKey) throws Exception;
}
