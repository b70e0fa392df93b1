/*
 * Binds one invocation event to each thread, so code on that thread can read it without passing it
 * along.
 */
package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;

/**
 * Keeps the invocation event of the request the current thread works on.
 */
public final class ServiceInvokeEventHolder {

    private static final ThreadLocal<ServiceInvokeEvent> CURRENT = new ThreadLocal<>();

    private ServiceInvokeEventHolder() {
    }

    public static ServiceInvokeEvent getCurrentServiceInvokeEvent() {
        return CURRENT.get();
    }

    public static void setCurrentServiceInvokeEvent(ServiceInvokeEvent event) {
        CURRENT.set(event);
    }

    /**
     * Clears this thread's value, since a reused thread otherwise still sees the previous event.
     */
    public static void removeCurrentServiceInvokeEvent() {
        CURRENT.remove();
    }
}
