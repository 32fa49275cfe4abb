package app.ble.gatt;

public class BitUtils {
    /**
     * @param bit the bit index, 0 being the lowest
     */
    public static boolean isBitSet(byte value, int bit) {
        return (value & (1 << bit)) != 0;
    }
}
