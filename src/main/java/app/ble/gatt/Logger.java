/*
 * Logging interface with plain and cause-taking variants of error and warn, plus info and debug.
 */
package app.ble.gatt;

public interface Logger {

    public void error(String msg);
    public void errorWithCause(String msg, Throwable throwable);
    public void warn(String msg);
    public void warnWithCause(String msg, Throwable throwable);
    public void info(String msg);
    public void debug(String msg);

}
