/*
 * Contract for processors that transform one asset object and report the asset type they handle.
 * Implementers share one Jackson mapper and a logger bound to the gateway commons facility.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

public interface IResponseProcessor {

	ObjectMapper MAPPER = new ObjectMapper();
	
	PGLoggingResources LOG_RES = new PGLoggingResources(IResponseProcessor.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	Object processAsset(Object object);
	SearchFactory.TYPES assetType();
}
