/*
 * Immutable pair for methods that yield two values; both fields are set once, in the constructor.
 */
package app.ble.gatt;

/**
 * Two values returned together.
 */
public class Tuple<A, B>
{
	private final A first;
	private final B second;

	public Tuple(A first, B second)
	{
		this.first = first;
		this.second = second;
	}

	public A first()
	{
		return first;
	}

	public B second()
	{
		return second;
	}
}
