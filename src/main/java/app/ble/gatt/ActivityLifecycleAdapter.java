/*
 * Gives empty bodies for the created, started, save-state and stopped callbacks, so a subclass
 * only has to implement resume, pause and destroy, which stay abstract.
 */
package app.ble.gatt;

import android.app.Activity;
import android.os.Bundle;

public abstract class ActivityLifecycleAdapter implements ActivityLifecycleListener {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }
}
