package com.zallador.pg.pgmen.events;

import com.zallador.apigateway.api.model.Event;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.gateway.GatewayEventSender;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Hands events to the gateway event sender, on the caller's thread or on the publisher's own
 * thread.
 */
public class EventPublisher {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(EventPublisher.class,
            ILoggerProvider.LoggingFacility.MEN_EVENTS);

    /** Bean name of the gateway event sender. */
    public static final String SENDER_BEAN = "GatewayEventSender";

    private static final EventPublisher INSTANCE = new EventPublisher();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pgmen-event-publisher");
        t.setDaemon(true);
        return t;
    });

    protected EventPublisher() {
    }

    public static EventPublisher inst() {
        return INSTANCE;
    }

    public void publishEvent(Event event) {
        getSender().send(event);
    }

    /**
     * Queues the event; a failure to store it is logged.
     */
    public Future<?> publishEventAsync(Event event) {
        return executor.submit(() -> {
            try {
                publishEvent(event);
            } catch (RuntimeException e) {
                LOG_RES.logger().error("0206.0001", e.getMessage());
                LOG_RES.logger().debugStackTrace("0206.0001", e);
            }
        });
    }

    private GatewayEventSender getSender() {
        return (GatewayEventSender) BeanConfigUtil.getInstance().getBean(SENDER_BEAN);
    }
}
