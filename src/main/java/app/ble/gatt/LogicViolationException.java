package app.ble.gatt;

/**
 * Unchecked. Thrown when an event breaks the logic of a {@link StateMachine}.
 */
public class LogicViolationException extends RuntimeException
{
	public LogicViolationException(String message)
	{
		super(message);
	}
}
