/*
 * Sends one API portal event to every registered portal gateway, starting a separate daemon
 * SenderThread for each. The gateway list comes from the "portalGatewayManager" bean on every
 * send, and send returns without waiting for any thread. setPortalEventManager must be called
 * before sending. Each thread passes itself to sendEvent, where its tryWithCredentials flag can be
 * read.
 */
package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.pg.common.IPortalEventManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Collection;

/**
 * Sends API portal events to every portal this gateway is registered with, each on its own
 * thread.
 */
public class APIPortalEventSender {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(APIPortalEventSender.class,
            ILoggerProvider.LoggingFacility.MEN_EVENTS);

    private static final int UNAUTHORIZED = 401;

    private IPortalEventManager portalEventManager;

    public void setPortalEventManager(IPortalEventManager portalEventManager) {
        this.portalEventManager = portalEventManager;
    }

    public IPortalEventManager getPortalEventManager() {
        return portalEventManager;
    }

    public void send(APIPortalEvent event) throws Exception {
        // Looked up on each call, so gateways added or removed apply from the next event on.
        IPortalGatewayManager manager = (IPortalGatewayManager) BeanConfigUtil.getInstance().getBean("portalGatewayManager");
        Collection<PortalGateway> gateways = manager.getAllPortalGateways();
        // A null collection sends nothing, and an empty one starts no threads.
        if (gateways == null) {
            return;
        }
        for (PortalGateway gateway : gateways) {
            new SenderThread(event, gateway).start();
        }
    }

    /**
     * Sends one event to one portal. A request the portal refuses as unauthorized is sent once
     * more with the stored credentials.
     */
    public class SenderThread extends Thread {
        private final APIPortalEvent event;
        private final PortalGateway portalGateway;
        private volatile boolean tryWithCredentials;
        private volatile int statusCode;

        public SenderThread(APIPortalEvent event, PortalGateway portalGateway) {
            // Daemon threads do not keep the JVM running, so an event still in flight can be lost
            // when the process exits.
            super("apiportal-event-sender");
            setDaemon(true);
            this.event = event;
            this.portalGateway = portalGateway;
        }

        public boolean isTryWithCredentials() {
            return tryWithCredentials;
        }

        public void setTryWithCredentials(boolean tryWithCredentials) {
            this.tryWithCredentials = tryWithCredentials;
        }

        public int getStatusCode() {
            return statusCode;
        }

        @Override
        public void run() {
            try {
                statusCode = portalEventManager.sendEvent(event, portalGateway, this);
                // On a 401 the flag is raised and the event is sent once more. A second 401 is
                // kept in statusCode with no further try. If the flag was already set before run,
                // no retry happens.
                if (statusCode == UNAUTHORIZED && !tryWithCredentials) {
                    tryWithCredentials = true;
                    statusCode = portalEventManager.sendEvent(event, portalGateway, this);
                }
            } catch (Exception e) {
                // Any failure, including one on the retry, is only logged with the portal id;
                // nothing escapes the thread.
                LOG_RES.logger().error("0206.0003", portalGateway.getId(), e.getMessage());
            }
        }
    }
}
