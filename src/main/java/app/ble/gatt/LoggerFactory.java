/*
 * Both overloads return a new NullLogger on every call; the class overload first resolves the
 * class to a name.
 */
package app.ble.gatt;

public class LoggerFactory {

    public static Logger getLogger(final Class<?> clazz) {
        return getLogger(ClassNameResolver.resolve(clazz));
    }

    public static Logger getLogger(final String name) {
        return new NullLogger();
    }
}
