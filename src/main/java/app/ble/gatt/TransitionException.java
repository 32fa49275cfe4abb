package app.ble.gatt;

/**
 * Thrown when an event is fired in a state that has no transition for it.
 */
public class TransitionException extends LogicViolationException
{
	/**
	 * Unchecked, since fire throws it without declaring it.
	 */
	public TransitionException(String message)
	{
		super(message);
	}
}
