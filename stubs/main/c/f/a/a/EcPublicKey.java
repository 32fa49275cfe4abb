// Replacement (stubs/) for the crypto library that the product bundles under the package c.f.a.a.
package c.f.a.a;

import java.security.PublicKey;

/**
 * Replacement for the bundled crypto library's public key value.
 */
public final class EcPublicKey {

    private final PublicKey key;

    EcPublicKey(PublicKey key) {
        this.key = key;
    }

    /** Returns the X.509 (SubjectPublicKeyInfo) DER encoding of the key. */
    public byte[] getValue() {
        return key.getEncoded();
    }

    PublicKey key() {
        return key;
    }
}
