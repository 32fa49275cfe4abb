package app.ble.gatt;

/**
 * Hex text to bytes.
 */
public class HexUtil {

    /**
     * @throws IllegalArgumentException if the text is not hex with an even number of digits
     */
    public static byte[] decode(String hex) {
        if (!isHex(hex)) {
            throw new IllegalArgumentException("Not hex: " + hex);
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    public static boolean isHex(String text) {
        return text != null && text.length() % 2 == 0 && text.matches("[0-9a-fA-F]*");
    }

    /**
     * The first byte of the hex text.
     */
    public static Byte parseByte(String hex) {
        return decode(hex)[0];
    }
}
