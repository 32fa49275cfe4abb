/*
 * Hands out one cached manager per advertisement kind: a non-BLUEnet advertisement gets the shared
 * LegacyDeviceManager, anything else, null included, the shared ProtocolSession. putIfAbsent keeps
 * the first instance, so the context and service of later calls are not used and only the
 * advertisement is updated through setAdvertisement.
 */
package app.ble.gatt;

import android.content.Context;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import java.util.concurrent.ConcurrentHashMap;

public class ManagerFactory
{
	private enum AdvertisementKind
	{
		LEGACY, BLUENET
	}

	private static ConcurrentHashMap<AdvertisementKind, Connection> managers = new ConcurrentHashMap<>();

	public static Connection create(Context context, JustinBleService service, Peripheral advertisement)
	{
		Logger log = LoggerFactory.getLogger(ManagerFactory.class);
		Connection manager;
		if (advertisement != null && !advertisement.isBluenet())
		{
			log.debug("Legacy advertisement");
			managers.putIfAbsent(AdvertisementKind.LEGACY, new LegacyDeviceManager(context, service, advertisement));
			manager = managers.get(AdvertisementKind.LEGACY);
		}
		else
		{
			log.debug("BLUEnet advertisement");
			managers.putIfAbsent(AdvertisementKind.BLUENET, new ProtocolSession(context, service, advertisement));
			manager = managers.get(AdvertisementKind.BLUENET);
		}
		manager.setAdvertisement(advertisement);
		return manager;

	}
}
