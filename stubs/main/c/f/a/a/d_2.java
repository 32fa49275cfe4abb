// Replacement (stubs/) for the crypto library that the product bundles under the names c.f.a.a.
package c.f.a.a;

/**
 * Replacement for the bundled crypto library's curve choice; only P-256 is supported.
 */
public enum d_2 {
    /** The curve "secp256r1" (NIST P-256). */
    EC_SECP256R1
}
