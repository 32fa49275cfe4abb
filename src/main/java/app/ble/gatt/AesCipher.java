package app.ble.gatt;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a 16-byte key and IV.
 */
public class AesCipher {
    public enum Mode {
        CBC
    }

    public enum Padding {
        NoPadding
    }

    /**
     * All zeroes.
     */
    public static byte[] defaultIv() {
        return new byte[16];
    }

    /**
     * Without padding, so the data must be whole blocks.
     */
    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv, Mode mode) {
        return encrypt(data, key, iv, mode, Padding.NoPadding);
    }

    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv, Mode mode, Padding padding) {
        return run(Cipher.ENCRYPT_MODE, data, key, iv, mode, padding);
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv, Mode mode, Padding padding) {
        return run(Cipher.DECRYPT_MODE, data, key, iv, mode, padding);
    }

    private static byte[] run(int opmode, byte[] data, byte[] key, byte[] iv, Mode mode, Padding padding) {
        try {
            Cipher cipher = Cipher.getInstance("AES/" + mode + "/" + padding);
            cipher.init(opmode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
