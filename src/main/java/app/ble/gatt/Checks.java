package app.ble.gatt;

public class Checks {
    /**
     * @throws IllegalArgumentException if the value is null
     */
    public static <T> T check(T value) {
        if (value == null) {
            throw new IllegalArgumentException("Missing value");
        }
        return value;
    }
}
