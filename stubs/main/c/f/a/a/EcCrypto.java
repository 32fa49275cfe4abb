// Replacement (stubs/) for the crypto library that the product bundles under the package c.f.a.a.
package c.f.a.a;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Replacement for the bundled crypto library's implementation: hands everything on to
 * java.security and javax.crypto.
 */
public class EcCrypto implements Crypto {

    private static final String CURVE = "secp256r1";
    private static final int EPHEMERAL_KEY_LENGTH = 91;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    public EcCrypto(Curve curve) {
        if (curve != Curve.EC_SECP256R1) {
            throw new IllegalArgumentException("unsupported curve: " + curve);
        }
    }

    @Override
    public EcKeyPair generateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec(CURVE));
            return new EcKeyPair(new EcPrivateKey(generator.generateKeyPair().getPrivate()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public EcPublicKey importPublicKey(byte[] publicKey) {
        try {
            return new EcPublicKey(keyFactory().generatePublic(new X509EncodedKeySpec(publicKey)));
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException("invalid public key", e);
        }
    }

    @Override
    public EcPrivateKey importPrivateKey(byte[] privateKey) {
        try {
            return new EcPrivateKey(keyFactory().generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException("invalid private key", e);
        }
    }

    @Override
    public EcPublicKey derivePublicKey(EcPrivateKey privateKey) {
        ECPrivateKey key = (ECPrivateKey) privateKey.key();
        ECParameterSpec params = key.getParams();
        ECPoint q = multiply(params.getGenerator(), key.getS(), params);
        try {
            return new EcPublicKey(keyFactory().generatePublic(new ECPublicKeySpec(q, params)));
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException("invalid private key", e);
        }
    }

    @Override
    public boolean verify(byte[] data, byte[] signature, EcPublicKey publicKey) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey.key());
            verifier.update(data);
            return verifier.verify(signature);
        } catch (SignatureException e) {
            return false;
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException("invalid public key", e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] decrypt(byte[] data, EcPrivateKey privateKey) throws Exception {
        int header = EPHEMERAL_KEY_LENGTH + IV_LENGTH;
        if (data.length < header) {
            throw new IllegalArgumentException("data too short");
        }
        PublicKey ephemeral = keyFactory().generatePublic(
                new X509EncodedKeySpec(Arrays.copyOfRange(data, 0, EPHEMERAL_KEY_LENGTH)));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey.key());
        agreement.doPhase(ephemeral, true);
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                new GCMParameterSpec(TAG_BITS, data, EPHEMERAL_KEY_LENGTH, IV_LENGTH));
        return cipher.doFinal(data, header, data.length - header);
    }

    private static KeyFactory keyFactory() {
        try {
            return KeyFactory.getInstance("EC");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Computes k·g by double-and-add in affine coordinates (not constant time). */
    private static ECPoint multiply(ECPoint g, BigInteger k, ECParameterSpec params) {
        BigInteger p = ((ECFieldFp) params.getCurve().getField()).getP();
        BigInteger a = params.getCurve().getA();
        ECPoint result = ECPoint.POINT_INFINITY;
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            result = add(result, result, p, a);
            if (k.testBit(i)) {
                result = add(result, g, p, a);
            }
        }
        return result;
    }

    private static ECPoint add(ECPoint u, ECPoint v, BigInteger p, BigInteger a) {
        if (u == ECPoint.POINT_INFINITY) {
            return v;
        }
        if (v == ECPoint.POINT_INFINITY) {
            return u;
        }
        BigInteger x1 = u.getAffineX();
        BigInteger y1 = u.getAffineY();
        BigInteger x2 = v.getAffineX();
        BigInteger y2 = v.getAffineY();
        BigInteger slope;
        if (x1.equals(x2)) {
            if (!y1.equals(y2) || y1.signum() == 0) {
                return ECPoint.POINT_INFINITY;
            }
            slope = x1.pow(2).multiply(BigInteger.valueOf(3)).add(a)
                    .multiply(y1.shiftLeft(1).modInverse(p)).mod(p);
        } else {
            slope = y2.subtract(y1).multiply(x2.subtract(x1).modInverse(p)).mod(p);
        }
        BigInteger x3 = slope.pow(2).subtract(x1).subtract(x2).mod(p);
        BigInteger y3 = slope.multiply(x1.subtract(x3)).subtract(y1).mod(p);
        return new ECPoint(x3, y3);
    }
}
