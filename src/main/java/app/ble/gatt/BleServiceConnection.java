package app.ble.gatt;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

/**
 * ServiceConnection that keeps the owner's reference to the bound service.
 */
class BleServiceConnection implements ServiceConnection
{

	final BleConnectionManager owner;


	/**
	 * Internal constructor
	 */
	BleServiceConnection(BleConnectionManager owner)
	{
		this.owner = owner;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
	{
		// The binder must be a JustinBleService.ServiceBinder or the cast throws. The reference is
		// kept even when initialize fails, which is only logged.
		owner.bleService = ((JustinBleService.ServiceBinder) service).getService();

		// Initialize Bluetooth through the service
		if (!owner.bleService.initialize())
			owner.logger.error("Unable to initialize Bluetooth");
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0)
	{
		// Drops the stale reference when the service connection is lost.
		owner.bleService = null;
	}
}
