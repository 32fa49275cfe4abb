/*
 * Checks that an event with no transition is refused and that callbacks run in a fixed order, with
 * events fired inside a callback queued.
 */
package app.ble.gatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StateMachineTest {
    enum S implements State { A, B, C }

    enum E implements Event { go, next, back }

    private final List<String> calls = new ArrayList<>();
    private final EventSink context = new EventSink();

    /**
     * A goes to B on go, B to C on next, and C back to A on back; no other transitions are
     * defined.
     */
    private StateMachine<EventSink> build() {
        StateMachine<EventSink> machine = StateFactory.from(S.A).build(
                StateFactory.on(E.go).to(S.B).chain(
                        StateFactory.on(E.next).to(S.C).chain(StateFactory.on(E.back).to(S.A))));
        machine.addListener(context);
        return machine;
    }

    @Test
    public void eventWithoutTransitionIsRefused() {
        StateMachine<EventSink> machine = build();
        // From A, tryFire only returns false, while dispatch through the context throws and leaves
        // the state at A.
        assertFalse(machine.tryFire(E.next, context));
        try {
            context.dispatch(E.back);
            fail();
        } catch (TransitionException expected) {
            assertEquals(S.A, context.getState());
        }
    }

    @Test
    public void callbacksRunInOrderAndEventsFiredInsideThemAreQueued() {
        StateMachine<EventSink> machine = build();
        machine.setExecutor(new TraceListener());
        machine.onExit(S.A, c -> calls.add("exit " + c.getState()));
        machine.onEvent(E.go, c -> calls.add("event " + c.getState()));
        // The second enter callback registered for B replaces this one, so "replaced" never
        // reaches calls.
        machine.onEnter(S.B, c -> calls.add("replaced"));
        machine.onEnter(S.B, c -> {
            // next is queued rather than run at once: the line below still sees B, and C is
            // entered only after this callback returns.
            c.dispatch(E.next);
            calls.add("enter " + c.getState());
        });
        machine.onEnter(S.C, c -> {
            calls.add("enter " + c.getState());
            // The exception does not escape dispatch, and the machine stays at C, which is why the
            // later back returns to A.
            throw new IllegalStateException("a failing callback");
        });
        context.dispatch(E.go);
        context.dispatch(E.back);
        assertEquals(Arrays.asList("exit A", "event A", "enter B", "enter C"), calls);
        assertEquals(S.A, context.getState());
    }
}
