/*
 * Runs the submitted tasks one at a time, in submission order, on a single background thread.
 */
package app.ble.gatt;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SerialExecutor implements Executor {
    private Executor executor = Executors.newSingleThreadExecutor();

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
