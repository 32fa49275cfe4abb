// Replacement (stubs/) for the crypto library that the product bundles under the names c.f.a.a.
package c.f.a.a;

/**
 * Replacement for the bundled crypto library's API: EC P-256 keys, ECDSA verification and
 * ECIES decryption.
 */
public interface a_2 {

    /** Generates a new EC P-256 key pair. */
    EcKeyPair a();

    /** Imports a public key from X.509 (SubjectPublicKeyInfo) DER bytes. */
    f b(byte[] publicKey);

    /** Imports a private key from PKCS#8 DER bytes. */
    e_2 a(byte[] privateKey);

    /** Derives the public key that belongs to the private key. */
    f a(e_2 privateKey);

    /** Verifies a DER-encoded SHA256withECDSA signature over data; false if wrong or malformed. */
    boolean a(byte[] data, byte[] signature, f publicKey);

    /**
     * Decrypts data laid out as [ephemeral public key, X.509 DER, 91 bytes] [12-byte IV]
     * [AES-256/GCM ciphertext with 128-bit tag], the AES key being SHA-256 of the ECDH secret.
     */
    byte[] a(byte[] data, e_2 privateKey) throws Exception;
}
