// Replacement (stubs/) for the crypto library that the product bundles under the names c.f.a.a.
package c.f.a.a;

/**
 * Replacement for the bundled crypto library's key pair; callers only need the private key.
 */
public final class EcKeyPair {

    private final e_2 privateKey;

    EcKeyPair(e_2 privateKey) {
        this.privateKey = privateKey;
    }

    /** Returns the private key. */
    public e_2 a() {
        return privateKey;
    }
}
