/*
 * Declares sending an API portal event to a portal gateway through a sender thread, returning an
 * int result, and building the portal URL for an event on an external portal.
 */
package com.zallador.pg.common;

import com.zallador.apigateway.portalgateway.model.ExternalPortal;
import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.pg.pgmen.events.apiportal.APIPortalEvent;
import com.zallador.pg.pgmen.events.apiportal.APIPortalEventSender;

/**
 * Implemented by ISPortalEventManager.
 */
public interface IPortalEventManager {

    int sendEvent(APIPortalEvent event, PortalGateway portalGateway, APIPortalEventSender.SenderThread sender) throws Exception;

    String getAPIPortalUrl(ExternalPortal externalPortal, APIPortalEvent event);
}
