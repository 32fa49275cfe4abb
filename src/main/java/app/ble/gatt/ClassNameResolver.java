package app.ble.gatt;

/**
 * Gives the name that loggers and tags use for a class.
 */
public class ClassNameResolver
{
	public static String resolve(Class<?> clazz)
	{
		return clazz.getSimpleName();
	}
}
