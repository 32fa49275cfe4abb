// Stand-in (stubs/) for the outside key server.
package app.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the outside key server: holds the API key pair and issues signed, encrypted MKEYs.
 */
public final class KeyServer {

    private static final byte[] MARKER = "VIRGIL-DATA-SIGNATURE".getBytes(StandardCharsets.US_ASCII);

    private final SecureRandom random = new SecureRandom();
    private final KeyPair apiKeyPair;

    public KeyServer() {
        apiKeyPair = generateEcKeyPair();
    }

    /**
     * The attribute table of a key (see AttributeCodec): 01 a checksum of the key number, 02 the
     * 16-byte key number (protected), 03 the 8-byte IDD and 0B an empty audit, both readable and
     * writable.
     */
    public static byte[] keyTable(byte[] keyNumber, byte[] idd) {
        try {
            byte[] checksum = MessageDigest.getInstance("SHA-256").digest(keyNumber);
            ByteArrayOutputStream table = new ByteArrayOutputStream();
            table.write(new byte[] {(byte) 0xC1, 3, 0x04, checksum[0], checksum[1], (byte) 0xC2, (byte) (keyNumber.length + 1), (byte) 0x80});
            table.write(keyNumber);
            table.write(new byte[] {(byte) 0xC3, 9, 0x0C});
            table.write(idd);
            table.write(new byte[] {(byte) 0xCB, 1, 0x0C});
            return table.toByteArray();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns the API public key, X.509 DER, in Base64. */
    public String getApiPublicKey() {
        return Base64.getEncoder().encodeToString(apiKeyPair.getPublic().getEncoded());
    }

    /** Encrypts keyData to the client's public key, signs it and returns the Base64 payload. */
    public String issueMkey(String clientPublicKeyBase64, byte[] keyData) {
        try {
            byte[] clientKeyBytes = Base64.getMimeDecoder().decode(clientPublicKeyBase64);
            PublicKey clientKey = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(clientKeyBytes));
            byte[] encrypted;
            byte[] signature;
            do {
                encrypted = encrypt(keyData, clientKey);
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(apiKeyPair.getPrivate());
                signer.update(encrypted);
                signature = signer.sign();
            } while (contains(signature, MARKER) || contains(encrypted, MARKER));
            byte[] payload = new byte[signature.length + MARKER.length + encrypted.length];
            System.arraycopy(signature, 0, payload, 0, signature.length);
            System.arraycopy(MARKER, 0, payload, signature.length, MARKER.length);
            System.arraycopy(encrypted, 0, payload, signature.length + MARKER.length, encrypted.length);
            return Base64.getEncoder().encodeToString(payload);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] encrypt(byte[] plain, PublicKey recipient) throws GeneralSecurityException {
        KeyPair ephemeral = generateEcKeyPair();
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(ephemeral.getPrivate());
        agreement.doPhase(recipient, true);
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
        byte[] ephemeralKey = ephemeral.getPublic().getEncoded();
        byte[] ciphertext = cipher.doFinal(plain);
        byte[] out = new byte[ephemeralKey.length + iv.length + ciphertext.length];
        System.arraycopy(ephemeralKey, 0, out, 0, ephemeralKey.length);
        System.arraycopy(iv, 0, out, ephemeralKey.length, iv.length);
        System.arraycopy(ciphertext, 0, out, ephemeralKey.length + iv.length, ciphertext.length);
        return out;
    }

    private static KeyPair generateEcKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean contains(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
