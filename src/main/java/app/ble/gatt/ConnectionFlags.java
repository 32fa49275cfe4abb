/*
 * Holds two flags, connected and running, in AtomicBoolean fields so threads see each other's
 * updates. Both flags start false, and every setter call logs the new value at debug level.
 */
package app.ble.gatt;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectionFlags {

    private Logger log = LoggerFactory.getLogger(ConnectionFlags.class);
    private AtomicBoolean connected = new AtomicBoolean();
    private AtomicBoolean running = new AtomicBoolean();

    public void setConnected(boolean connected) {
        log.debug("SetConnected: " + connected);
        this.connected.set(connected);
    }

    public boolean isConnected() {
        return connected.get();
    }

    public void setRunning(boolean value) {
        log.debug("SetRunning: " + value);
        this.running.set(value);
    }

    public boolean isRunning() {
        return running.get();
    }
}
