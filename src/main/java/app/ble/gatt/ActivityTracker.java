package app.ble.gatt;

import android.app.Application;

class ActivityTracker {
    /**
     * Has the listener told of every activity lifecycle change of the application.
     */
    static void register(Application application, ActivityLifecycleListener listener) {
        application.registerActivityLifecycleCallbacks(new ActivityCallbacksAdapter(listener));
    }
}
