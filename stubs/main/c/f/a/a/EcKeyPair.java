// Replacement (stubs/) for the crypto library that the product bundles under the package c.f.a.a.
package c.f.a.a;

/**
 * Replacement for the bundled crypto library's key pair; callers only need the private key.
 */
public final class EcKeyPair {

    private final EcPrivateKey privateKey;

    EcKeyPair(EcPrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /** Returns the private key. */
    public EcPrivateKey getPrivateKey() {
        return privateKey;
    }
}
