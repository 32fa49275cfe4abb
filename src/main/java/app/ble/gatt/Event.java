package app.ble.gatt;

/**
 * An event that moves a {@link StateMachine} along a {@link Transition}; enums implement it.
 */
public interface Event
{
	/**
	 * Returns the name of this event.
	 */
	String name();
}
