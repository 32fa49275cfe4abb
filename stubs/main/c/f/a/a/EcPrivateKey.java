// Replacement (stubs/) for the crypto library that the product bundles under the package c.f.a.a.
package c.f.a.a;

import java.security.PrivateKey;

/**
 * Replacement for the bundled crypto library's private key value.
 */
public final class EcPrivateKey {

    private final PrivateKey key;

    EcPrivateKey(PrivateKey key) {
        this.key = key;
    }

    /** Returns the PKCS#8 DER encoding of the key. */
    public byte[] getValue() {
        return key.getEncoded();
    }

    PrivateKey key() {
        return key;
    }
}
