/*
 * Builds a websocket gateway API model from the JSON definition text held in the importer context.
 * The text is parsed, converted to the API model with unknown properties ignored, copied onto a
 * new WebsocketGatewayAPI by the inherited getAsAPI, and given the websocket service type. An
 * import with no native endpoint is rejected as a bad request.
 */
package com.zallador.apigateway.core.importer.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.API;
import com.zallador.apigateway.api.model.Endpoint;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.core.api.apis.WebsocketGatewayAPI;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Map;
import java.util.Set;

public class WebsocketImporter extends AbstractAPIImporter {
	private static LogUtils log = new LogUtils(WebsocketImporter.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	private static final PGLogger logger = log.getLogger();
	
	@Override
	public WebsocketGatewayAPI parse(ImporterContext importerContext) throws Exception {
		logger.debugString("Creating API Definition from importerContext");
		String apiDef = importerContext.getApiDefinition();
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Parses to a generic map first, then convertValue maps it onto API with the same lenient
		// mapper, so fields that API does not declare are dropped instead of failing the import.
		Map<String, Object> mapDef = mapper.readValue(apiDef, Map.class);
		API apiDefinition = mapper.convertValue(mapDef, API.class);
		WebsocketGatewayAPI api = new WebsocketGatewayAPI();
		getAsAPI(importerContext, apiDefinition, api);
		api.setType(ServiceType.WEBSOCKET.name());
		// Read after getAsAPI has filled the object, so this checks the endpoints copied from the
		// definition; checking earlier would always see an empty value.
		Set<Endpoint> endpoint = api.getNativeEndpoint();
		if (endpoint ==null || endpoint.isEmpty()) {
			// Both a null set and an empty set lead here, with message 0001.0011 naming the native
			// url and the request body.
			log.logAndThrowException("0001.0011",new Object[]{"native url","request body"},"info","badRequest");
		}
		logger.debugString("Creating API Definition from importerContext is done");
		return api;
	}

}
