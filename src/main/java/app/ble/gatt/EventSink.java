package app.ble.gatt;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Context of a {@link StateMachine}: holds the current {@link State} and passes
 * {@link Event}s to the state machine.
 * 
 * @see StateMachine
 */
public class EventSink implements Serializable {

	/**
	 * Tag derived from the class.
	 */
	private static final String TAG = ClassNameResolver.resolve(EventSink.class);

	/**
	 * Counter shared by all instances, used to build contextId.
	 */
	private static final AtomicLong idCounter = new AtomicLong(1L);

	private final AtomicBoolean started	= new AtomicBoolean(false);
	private final CountDownLatch startLatch	= new CountDownLatch(1);
	/**
	 * An id such as "7:VersionResponse", built from the counter and the runtime class name, stays
	 * fixed for the life of the instance.
	 */
	private final String contextId = nextId() + ":" + getClass().getSimpleName();

	private StateMachine stateMachine;
	private State state;
	private Event event;

	protected long nextId() {
		return idCounter.getAndIncrement();
	}

	/**
	 * Returns the current state of this instance.
	 */
	public State getState() {
		return state;
	}
	/**
	 * Sets the state machine for this context.
	 * 
	 * @param stateMachine
	 *            The state machine to set
	 * @see StateMachine
	 */
	protected void setStateMachine(StateMachine<? extends EventSink> stateMachine)
	{
		this.stateMachine = stateMachine;
	}
	/**
	 * Passes the specified {@link Event} to the state machine.
	 * 
	 * @param event
	 *            The event to handle.
	 * @throws LogicViolationException
	 *             If handling the event fails.
	 */
	public void dispatch(Event event) throws LogicViolationException
	{
		stateMachine.fire(event, this);
	}
	/**
	 * Sets the current state.
	 * 
	 * @param state The current {@link State} to set.
	 */
	public void setState(State state)
	{
		this.state = state;
	}

	/**
	 * Returns <code>true</code> once {@link #markStarted()} has been called.
	 * 
	 * @see #markStarted()
	 * @return A boolean indicating the status of this event context
	 */
	public boolean isStarted()
	{
		return started.get();
	}
	
	public boolean tryDispatch(Event event)
	{
		return stateMachine.tryFire(event, this);
	}

	/**
	 * Marks the state machine of this instance as started.
	 * 
	 * @see StateMachine
	 */
	protected void markStarted()
	{
		started.set(true);
		startLatch.countDown();
	}

	void setEvent(Event event)
	{
		this.event = event;
	}

	/**
	 * Returns the event of the last transition.
	 */
	public Event getEvent()
	{
		return event;
	}

	/**
	 * Two instances are equal only if they share the same class and contextId. Their state and
	 * event play no part.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EventSink other = (EventSink) obj;
		if (!this.contextId.equals(other.contextId))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		return this.contextId.hashCode();
	}

	@Override
	public String toString() {
		return contextId;
	}
}
