package app.ble.gatt;

/**
 * Builds a {@link StateMachine}: {@code on(event).to(state)} makes a {@link Transition}, chained
 * children start from their parent's target state, and {@link #build} starts the roots from the
 * initial state given to {@link #from}.
 */
public class StateFactory
{
	private final State initialState;

	private StateFactory(State initialState)
	{
		this.initialState = initialState;
	}

	public static StateFactory from(State initialState)
	{
		return new StateFactory(initialState);
	}

	/**
	 * Static, so a transition can be written before any factory exists; it has no source state
	 * until chain or build sets one.
	 */
	public static Target on(Event event)
	{
		return new Target(event);
	}

	/**
	 * Takes every transition built on this thread since the last build, so the roots and all their
	 * children belong to the new machine.
	 */
	public <C extends EventSink> StateMachine<C> build(Transition... roots)
	{
		for (Transition root : roots)
		{
			// Only roots get the initial state here; chained children already got their parent's
			// target state when chain ran.
			root.setStateFrom(initialState);
		}
		return new StateMachine<>(initialState, Transition.drainPending());
	}

	/**
	 * The event of a transition whose target state is still to be given.
	 */
	public static final class Target
	{
		private final Event event;

		Target(Event event)
		{
			this.event = event;
		}

		public Transition to(State state)
		{
			// Transitions made here are never internal.
			return new Transition(event, state, false);
		}
	}
}
