/*
 * Publishes lifecycle events for this gateway's start and shutdown through EventPublisher. The
 * start-up event is queued on the publisher's own thread. The shutdown event is sent on the
 * caller's thread, and any runtime failure is logged rather than thrown. Both events carry the
 * local host's canonical name as the gateway id.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.apigateway.api.model.event.LifecycleEvent;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Publishes the start and the shutdown of this gateway as lifecycle events.
 */
public final class LifeCycleEventPublisher {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(LifeCycleEventPublisher.class,
            ILoggerProvider.LoggingFacility.MEN_EVENTS);

    public static final String STARTING_UP = "STARTING_UP";

    public static final String SHUTTING_DOWN = "SHUTTING_DOWN";

    private LifeCycleEventPublisher() {
    }

    public static void startingUp() {
        // Returns at once and ignores the Future. Any failure while storing the event is logged
        // inside publishEventAsync.
        EventPublisher.inst().publishEventAsync(create(STARTING_UP));
    }

    /**
     * Published on the caller's thread, so that it is stored before the gateway stops.
     */
    public static void shuttingDown() {
        try {
            EventPublisher.inst().publishEvent(create(SHUTTING_DOWN));
        } catch (RuntimeException e) {
            LOG_RES.logger().error("0206.0002", e.getMessage());
        }
    }

    private static LifecycleEvent create(String status) {
        LifecycleEvent event = new LifecycleEvent();
        event.setEventType(EventType.Lifecycle.name());
        event.setGatewayId(hostName());
        event.setGatewayStatus(status);
        event.setCreationDate(System.currentTimeMillis());
        return event;
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            // Falls back to "localhost" when the local host cannot be resolved, so the event is
            // still sent.
            return "localhost";
        }
    }
}
