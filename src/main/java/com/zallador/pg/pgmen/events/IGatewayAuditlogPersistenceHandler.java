/*
 * Declares the store that GatewayEventSender uses for audit log events.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.apigateway.api.model.Event;

/**
 * Stores audit log events.
 */
public interface IGatewayAuditlogPersistenceHandler {

    void saveGatewayAuditlogData(Event event);
}
