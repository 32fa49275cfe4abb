/*
 * Declares the seven activity lifecycle callbacks that ActivityCallbacksAdapter forwards from the
 * platform, with resume, pause and destroy under shortened names.
 */
package app.ble.gatt;

import android.app.Activity;
import android.os.Bundle;

public interface ActivityLifecycleListener {

    void onActivityResume(Activity activity);

    void onActivityCreated(Activity activity, Bundle savedInstanceState);

    void onActivityDestroy(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityPause(Activity activity);

    void onActivitySaveInstanceState(Activity activity, Bundle outState);

    void onActivityStopped(Activity activity);
}
