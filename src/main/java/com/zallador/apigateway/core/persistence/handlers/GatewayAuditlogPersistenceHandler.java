/*
 * Writes audit log events to a single GatewayAuditlogRepository set through the setter, using
 * index rather than softIndex. If no repository has been set, the event is skipped without error.
 */
package com.zallador.apigateway.core.persistence.handlers;

import com.zallador.apigateway.api.model.Event;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;
import com.zallador.apigateway.core.datastore.repo.GatewayAuditlogRepository;
import com.zallador.pg.pgmen.events.IGatewayAuditlogPersistenceHandler;

public class GatewayAuditlogPersistenceHandler implements IGatewayAuditlogPersistenceHandler{

	private GatewayAuditlogRepository gatewayAuditlogRepository;

	public GatewayAuditlogRepository getGatewayAuditlogRepository() {
		return gatewayAuditlogRepository;
	}

	public void setGatewayAuditlogRepository(GatewayAuditlogRepository gatewayAuditlogRepository) {
		this.gatewayAuditlogRepository = gatewayAuditlogRepository;
	}

	public void saveGatewayAuditlogData(Event event) {
		GatewayElasticsearchRepository repository = getGatewayAuditlogRepository();
		if (repository != null) {
			repository.index(event);
		}
	}
	
}
