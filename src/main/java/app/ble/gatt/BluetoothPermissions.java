package app.ble.gatt;

import android.content.Context;
import android.os.Build;

/**
 * Decides whether runtime permission checks apply.
 */
public class BluetoothPermissions {
	
	/**
	 * Checks whether runtime permissions apply: the application targets API 23 or later
	 * and the device runs Marshmallow or later.
	 * @param context the context
	 * @return <code>true</code> if both conditions hold
	 */
	public static boolean usesRuntimePermissions(Context context) {
		// Both must be true: the app targets API 23 or higher and the device runs it.
		return targetsAndroidMarshmallow(context) && CompatUtils.isMarshmallowOrLater();
	}
	
	public static boolean targetsAndroidMarshmallow(Context context) {
		return context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M;
	}
}
