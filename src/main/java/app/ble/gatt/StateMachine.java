package app.ble.gatt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Moves each attached context along the transitions built by {@link StateFactory}. An event runs
 * the exit callback and then the event's callback in the current state, and the enter callback
 * once the context is in the new state; one callback per state or event, a later registration
 * replaces the earlier one.
 * Transitions run through the executor, on the calling thread unless one is set.
 */
public class StateMachine<C extends EventSink>
{
	private final State initialState;
	private final List<Transition> transitions;
	private final Map<State, Callback<? super C>> enterCallbacks = new HashMap<>();
	private final Map<State, Callback<? super C>> exitCallbacks = new HashMap<>();
	private final Map<Event, Callback<? super C>> eventCallbacks = new HashMap<>();
	private final ErrorListener<EventSink> errorListener = new ExecutionErrorLogger();
	private TransitionListener<? super C> logger;
	private Executor executor = Runnable::run;

	StateMachine(State initialState, List<Transition> transitions)
	{
		this.initialState = initialState;
		this.transitions = transitions;
	}

	/**
	 * Attaches the context in the initial state.
	 */
	public void addListener(C context)
	{
		// Always resets, so a context attached again starts over from the initial state.
		start(true, context);
	}

	/**
	 * Attaches the context; reset puts it back in the initial state.
	 */
	public void start(boolean reset, C context)
	{
		context.setStateMachine(this);
		// A context never started has a null state and gets the initial one even without reset.
		if (reset || context.getState() == null)
		{
			context.setState(initialState);
		}
		context.markStarted();
	}

	/**
	 * @throws TransitionException if the context's state has no transition for the event
	 */
	public void fire(Event event, C context)
	{
		// The check uses the state at call time, so a missing transition throws in the caller, not
		// on the executor.
		if (find(context.getState(), event) == null)
		{
			throw new TransitionException("No transition from " + context.getState() + " on " + event);
		}
		// With a queuing executor this may run later, after other events, so apply looks the
		// transition up again.
		executor.execute(() -> apply(event, context));
	}

	/**
	 * Fires the event if the context's state has a transition for it.
	 *
	 * @return whether the event was fired
	 */
	public boolean tryFire(Event event, C context)
	{
		if (find(context.getState(), event) == null)
		{
			return false;
		}
		// fire checks again; nothing runs in between, so this check and fire's agree.
		fire(event, context);
		return true;
	}

	public void onEnter(State state, Callback<? super C> callback)
	{
		enterCallbacks.put(state, callback);
	}

	public void onExit(State state, Callback<? super C> callback)
	{
		exitCallbacks.put(state, callback);
	}

	public void onEvent(Event event, Callback<? super C> callback)
	{
		eventCallbacks.put(event, callback);
	}

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void setLogger(TransitionListener<? super C> logger)
	{
		this.logger = logger;
	}

	private Transition find(State state, Event event)
	{
		for (Transition transition : transitions)
		{
			// Compared by identity, so a lookup needs the same Event and State instances; the
			// first match in build order wins.
			if (transition.getEvent() == event && transition.getStateFrom() == state)
			{
				return transition;
			}
		}
		return null;
	}

	/**
	 * A queued event whose transition no longer starts from the context's state is dropped.
	 */
	private void apply(Event event, C context)
	{
		State from = context.getState();
		Transition transition = find(from, event);
		if (transition == null)
		{
			return;
		}
		// Set before any callback runs, so the event is on the context during all three.
		context.setEvent(event);
		// Exit and event callbacks still see the old state; the logger and the enter callback see
		// the new one.
		run(exitCallbacks.get(from), from, event, context);
		run(eventCallbacks.get(event), from, event, context);
		context.setState(transition.getStateTo());
		if (logger != null)
		{
			logger.onTransition(event, from, transition.getStateTo(), context);
		}
		// With the default executor, an event fired from any of these callbacks runs at once,
		// nested inside this one.
		run(enterCallbacks.get(transition.getStateTo()), transition.getStateTo(), event, context);
	}

	private void run(Callback<? super C> callback, State state, Event event, C context)
	{
		if (callback == null)
		{
			return;
		}
		try
		{
			callback.handle(context);
		}
		catch (RuntimeException e)
		{
			// A failing callback is only reported; the state still changes and the remaining
			// callbacks still run.
			errorListener.onError(new ExecutionInfo(state, event, context, e), context);
		}
	}
}
