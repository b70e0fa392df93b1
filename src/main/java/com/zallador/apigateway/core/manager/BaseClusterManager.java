/*
 * Keeps BaseManager's notification and CRUD behaviour but takes persistence handlers from
 * ClusterPersistenceHandlerFactory instead of the bean-configured factory.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.persistence.handlers.cluster.ClusterPersistenceHandlerFactory;
import com.zallador.apigateway.persistence.PersistenceHandler;

public class BaseClusterManager<V extends GatewayEntity> extends BaseManager<V> {

	public BaseClusterManager(NotifierType notifierType, GatewayEntityType entityType) {
		super(notifierType, entityType);
	}
	
	/**
	 * Inherited methods that go through getPersistenceHandler, including the notify callbacks, use
	 * this handler; getAllByQuery does not, since it calls the base factory directly.
	 */
	@Override
	public PersistenceHandler.GatewayPersistenceHandler<String, V> getPersistenceHandler() {
		return ClusterPersistenceHandlerFactory.getInstance().getPersistenceHandler(entityType);
	}

}
