package app.ble.gatt;

import android.app.Activity;

/**
 * Activity lifecycle listener that resumes and pauses the scanner and unbinds
 * {@link BleConnectionManager#serviceConnection} when the {@link Activity} is destroyed.
 */
class ActivityLifecycleBinder extends ActivityLifecycleAdapter
{

	final BleConnectionManager owner;


	/**
	 * Internal constructor
	 */
	ActivityLifecycleBinder(BleConnectionManager owner)
	{
		this.owner = owner;
	}


	@Override
	public void onActivityResume(Activity activity)
	{
		// The scanner may be absent, so resume and pause are skipped when it is null.
		if (owner.scanner != null)
			owner.scanner.resume();
	}


	@Override
	public void onActivityDestroy(Activity activity)
	{
		// Unbinding does not trigger onServiceDisconnected, so the service reference is cleared
		// here as well.
		owner.context.unbindService(owner.serviceConnection);
		owner.bleService = null;
	}


	@Override
	public void onActivityPause(Activity activity)
	{
		if (owner.scanner != null)
			owner.scanner.pause();
	}
}
