// Replacement (stubs/) for the crypto library that the product bundles under the package c.f.a.a.
package c.f.a.a;

/**
 * Replacement for the bundled crypto library's curve choice; only P-256 is supported.
 */
public enum Curve {
    /** The curve "secp256r1" (NIST P-256). */
    EC_SECP256R1
}
