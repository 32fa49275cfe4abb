/*
 * Logger that discards every message and throwable. It suits places where a non-null logger is
 * needed but no output is wanted.
 */
package app.ble.gatt;

/**
 * Implement the interface and do nothing.
 *
 *
 */
public class NullLogger implements Logger {

    @Override
    public void error(String text) {

    }

    @Override
    public void errorWithCause(String text, Throwable throwable) {

    }

    @Override
    public void warn(String text) {

    }

    @Override
    public void warnWithCause(String text, Throwable throwable) {

    }

    @Override
    public void info(String text) {

    }

    @Override
    public void debug(String text) {

    }
}
