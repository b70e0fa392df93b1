package com.zallador.pg.pgmen.events;

import com.zallador.apigateway.api.model.Event;
import com.zallador.apigateway.core.datastore.repo.GatewayAuditlogRepository;

/**
 * Stores the events of the gateway (transactions, metrics, lifecycle, errors, audit log).
 */
public interface IEventPersistenceHandler {

    void save(Event event);

    GatewayAuditlogRepository getGatewayAuditlogRepository();
}
