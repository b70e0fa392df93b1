/*
 * Checks that a portal event handed to the handler's pool runs with the invoke state's user of the
 * thread that submitted it. runAs sets a user on the current thread, submits an event whose
 * getEventType records the user seen while it runs, waits for it, and clears the thread's state.
 * The test repeats one user five times and then switches to another, so a pooled thread that kept
 * the earlier user would report the wrong name.
 */
package com.zallador.apigateway.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.zallador.apigateway.model.events.EventType;
import com.zallador.apigateway.model.events.PortalEvent;

/** Portal events run on the pool as the user who submitted them. */
class PortalEventHandlerTest {

    /** Submits an event as the user and returns the user it ran as. */
    private static String runAs(String name) throws Exception {
        // A one-element array, because the anonymous event can only write to an effectively final
        // local through a holder.
        String[] ranAs = new String[1];
        InvokeState state = InvokeState.create();
        state.setUser(new User(name));
        InvokeState.setCurrentState(state);
        try {
            PortalEventHandler.getInstance().handle(new PortalEvent() {
                @Override
                public EventType getEventType() {
                    // getEventType is called by the handler while the event runs, so this records
                    // the user on the pool thread, not on the caller.
                    ranAs[0] = InvokeState.getCurrentState().getUser().getName();
                    return EventType.RENEW_ACCESS_TOKEN;
                }
            }).get();
        } finally {
            // Clears the current thread's state so the next call starts with only the user it
            // sets.
            InvokeState.setCurrentState(null);
        }
        return ranAs[0];
    }

    @Test
    void eachEventRunsAsItsOwnSubmitter() throws Exception {
        for (int i = 0; i < 5; i++) {
            assertEquals("provider1", runAs("provider1"));
        }
        assertEquals("provider2", runAs("provider2"));
    }
}
