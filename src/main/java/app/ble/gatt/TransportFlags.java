/*
 * Keeps one on/off flag per transport type in a static map shared across the process. The map is
 * created lazily, using double-checked locking on the class, the first time setEnabled or
 * isEnabled runs. A type that was never set reads as disabled, and each setEnabled call overwrites
 * the previous value for that type.
 */
package app.ble.gatt;

import java.util.HashMap;
import java.util.Map;

public class TransportFlags {
    public static enum TransportType {
        None,
        HCE,
        BLE
    }
    private static volatile TransportFlags instance = null;
    private static Map<TransportFlags.TransportType, Boolean> flags = null;

    private TransportFlags() {
        flags = new HashMap<>();
    }

    private static void ensureInitialized() {
        if (instance == null) {
            synchronized (TransportFlags.class) {
                if (instance == null) {
                    instance = new TransportFlags();
                    flags = new HashMap<TransportFlags.TransportType, Boolean>();
                }
            }
        }
    }

    public static void setEnabled(TransportFlags.TransportType type, boolean enabled) {
        ensureInitialized();
        flags.put(type, enabled);
    }

    public static boolean isEnabled(TransportFlags.TransportType type) {
        ensureInitialized();
        return flags.containsKey(type) ? flags.get(type) : false;
    }

}
