/*
 * Forwards each of the platform's seven activity lifecycle callbacks to the
 * ActivityLifecycleListener given at construction, passing the activity and bundle through
 * unchanged. Destroyed, paused and resumed go to the listener's onActivityDestroy, onActivityPause
 * and onActivityResume; the other four keep their names.
 */
package app.ble.gatt;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class ActivityCallbacksAdapter implements Application.ActivityLifecycleCallbacks {

    private ActivityLifecycleListener listener;

    /**
     * The listener is stored as given and called on every callback with no null check, so it must
     * not be null.
     */
    public ActivityCallbacksAdapter(ActivityLifecycleListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        this.listener.onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        this.listener.onActivityDestroy(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this.listener.onActivityPause(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.listener.onActivityResume(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        this.listener.onActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.listener.onActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.listener.onActivityStopped(activity);
    }
}
