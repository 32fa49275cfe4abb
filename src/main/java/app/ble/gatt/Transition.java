/*
 * Describes one edge of the state machine: the event, the source state, the target state and an
 * internal flag. Each constructed Transition is added to a per-thread list that drainPending hands
 * over and clears, so a builder can collect every transition created on that thread. chain sets
 * the source of each given transition to this one's target, which is how the nested chains in
 * LegacyDeviceManager.onSetupStates form paths. Equality and hash use only the event and the
 * source, so two edges leaving the same state on the same event compare equal.
 */
package app.ble.gatt;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a <em>transition</em> from a state to another through the triggering
 * of an {@link Event}.
 * <p>
 * Every created instance is collected per thread until {@link #drainPending()}
 * is called.
 */
public final class Transition
{
	private static ThreadLocal<List<Transition>> pending = new ThreadLocal<>();

	private Event event;
	private State stateFrom;
	private State stateTo;
	private boolean internal;

	protected Transition(Event event, State stateTo, boolean internal)
	{
		this.event 		= event;
		this.stateTo 	= stateTo;
		this.internal 	= internal;
		register(this);
	}

	/**
	 * Returns null when nothing has been registered on this thread since the last drain.
	 */
	protected static List<Transition> drainPending()
	{
		List<Transition> todo = pending.get();
		pending.remove();
		return todo;
	}

	private static void register(Transition holder)
	{
		List<Transition> todoList = pending.get();
		if (todoList == null)
		{
			todoList = new ArrayList<>();
			pending.set(todoList);
		}
		todoList.add(holder);
	}

	protected Event getEvent()
	{
		return event;
	}

	protected State getStateFrom()
	{
		return stateFrom;
	}

	public Transition chain(Transition... others)
	{
		for (Transition child : others)
		{
			child.setStateFrom(stateTo);
		}
		return this;
	}

	protected void setStateFrom(State state)
	{
		this.stateFrom = state;
	}

	protected boolean isInternal()
	{
		return internal;
	}

	protected State getStateTo()
	{
		return stateTo;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null || Transition.class != obj.getClass())
			return false;
		final Transition other = (Transition) obj;
		if (!event.equals(other.event))
			return false;
		if (!stateFrom.equals(other.stateFrom))
			return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return event.hashCode() * 31 + stateFrom.hashCode();
	}

	@Override
	public String toString()
	{
		return "Transition{" +
				"event=" + event +
				", stateFrom=" + stateFrom +
				", stateTo=" + stateTo +
				'}';
	}
}
