package app.ble.gatt;

/**
 * A callback failure of a {@link StateMachine}: the state, event and context it happened in, with
 * the failure as its cause.
 */
public class ExecutionInfo extends Exception
{
	private final State state;
	private final Event event;
	private final EventSink context;

	ExecutionInfo(State state, Event event, EventSink context, Throwable cause)
	{
		super(cause);
		this.state = state;
		this.event = event;
		this.context = context;
	}

	public State getState()
	{
		return state;
	}

	public Event getEvent()
	{
		return event;
	}

	public EventSink getContext()
	{
		return context;
	}
}
