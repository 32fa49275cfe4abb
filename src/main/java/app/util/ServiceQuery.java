package app.util;

/**
 * A value that may be absent, such as the GATT services of a connection not yet discovered.
 */
public final class ServiceQuery<T> {
    private final T value;

    private ServiceQuery(T value) {
        this.value = value;
    }

    public static <T> ServiceQuery<T> of(T value) {
        // of(null) gives an absent value, and get then returns null rather than throwing.
        return new ServiceQuery<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        return value;
    }
}
