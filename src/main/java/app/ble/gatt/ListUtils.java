package app.ble.gatt;

import java.util.List;

public class ListUtils {
    /**
     * Same elements in the same order.
     */
    public static boolean equal(List<?> first, List<?> second) {
        return first.equals(second);
    }
}
