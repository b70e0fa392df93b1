/*
 * Turns a gateway-format JSON API definition into a typed BaseGatewayAPI. parse reads the JSON
 * into a map and derives the type with findType. For REST it rewrites the schema entries under
 * "definitions" and "components.schemas" into string-backed models, then converts the map to API.
 * newObject creates the matching subclass, and the inherited getAsAPI fills it. Schema handling
 * and, depending on the URL version, model conversion follow; a native endpoint is then required
 * for every type except "graphql".
 */
package com.zallador.apigateway.core.importer.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.API;
import com.zallador.apigateway.api.model.Endpoint;
import com.zallador.apigateway.api.model.rest.Model;
import com.zallador.apigateway.api.model.rest.openapi.schema.GatewaySchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.Schema;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.api.apis.GraphQLGatewayAPI;
import com.zallador.apigateway.core.api.apis.ODataGatewayAPI;
import com.zallador.apigateway.core.api.apis.RESTGatewayAPI;
import com.zallador.apigateway.core.api.apis.SOAPGatewayAPI;
import com.zallador.apigateway.core.api.apis.WebsocketGatewayAPI;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GatewayImporter extends AbstractAPIImporter {

	private static LogUtils log = new LogUtils(GatewayImporter.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	private static final PGLogger logger = log.getLogger();

	/**
	 * @see com.zallador.apigateway.core.importer.Importer#parse(com.zallador.apigateway.core.importer.ImporterContext)
	 */
	@Override
	public BaseGatewayAPI parse(ImporterContext importerContext) throws Exception {
		logger.debugString(() -> importerContext.getOperation() + " API Definition from importerContext");
		String apiDef = importerContext.getApiDefinition();
		ObjectMapper mapper = new ObjectMapper();
		// Lets the later convertValue into API ignore keys that API has no property for, instead
		// of failing.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		Map<String, Object> mapDef = mapper.readValue(apiDef, Map.class);
		// The type is derived from the untouched map, before any schema rewriting.
		String type = findType(mapDef.keySet(), mapDef);
		logger.debugString(() -> "Type of API " + type);
		if ("rest".equalsIgnoreCase(type)) {
			addTypeToStringSchemas(mapDef, mapper);
			addTypeToComponentSchemas(mapDef, mapper);
		}
		// An explicit "type" is kept as given; otherwise the inferred lowercase type is added so
		// the converted API carries it.
		if (!mapDef.containsKey("type")) {
			mapDef.put("type", type);
		}

		API apiDefinition = mapper.convertValue(mapDef, API.class);

		BaseGatewayAPI api = newObject(type);
		getAsAPI(importerContext, apiDefinition, api);

		api.handleSchemas();

		String urlVersion = importerContext.getUrlVersion();
		// A null version or "10.3" keeps the model as is; any other value, e.g. "10.5", triggers
		// conversion.
		if (urlVersion != null && !urlVersion.equals("10.3")) {
			api.convertToNewModel();
		}

		Set<Endpoint> endpoint = api.getNativeEndpoint();
		// findType only returns lowercase names, so this exact comparison exempts all GraphQL
		// inputs.
		if (!"graphql".equals(type) && (endpoint == null || endpoint.isEmpty())) {
			log.logAndThrowException("0001.0011", new Object[] { "Native endpoint URL", "request body" }, "info",
					"badRequest");
		}
		// e.g. "rest" is stored as "REST".
		api.setType(type.toUpperCase());
		logger.debugString("Gateway API object is created");
		// A serialization failure yields fallback text instead of failing the parse.
		logger.traceString(() -> {
			try {
				return mapper.writeValueAsString(api);
			} catch (JsonProcessingException e) {
				return "Error while serializing the API " + api.getId();
			}
		});
		return api;
	}

	/**
	 * Each "definitions" entry is turned into a string and then into a Model. Entries that are
	 * neither String nor Map keep their original value. Results are collected separately and
	 * merged afterwards, so the map is not changed while iterating.
	 */
	private void addTypeToStringSchemas(Map<String, Object> mapDef, ObjectMapper mapper) throws IOException {
		if (mapDef.get("definitions") == null)
			return;
		final String typeValue = "StringSchemaModel";
		Map<String, Object> definitions = (Map<String, Object>) mapDef.get("definitions");
		Map<String, Model> stringSchemas = new HashMap<>();
		for (Map.Entry<String, Object> definition : definitions.entrySet()) {
			String schema = getStringFromDefinition(mapper, definition.getValue(), typeValue);
			if (schema == null)
				continue;
			Model model = CommonUtils.convertStringToModel(schema, logger);
			stringSchemas.put(definition.getKey(), model);
		}
		definitions.putAll(stringSchemas);
	}

	/**
	 * A String is returned as is. A Map whose "type" equals typeValue yields its "schema" field,
	 * e.g. {"type":"StringSchemaModel","schema":"…"} gives the inner text. Any other Map is
	 * serialized to JSON, and any other value gives null.
	 */
	private String getStringFromDefinition(ObjectMapper mapper, Object value, String typeValue)
			throws JsonProcessingException {
		String schema = null;
		if (value instanceof String) {
			schema = (String) value;
        } else if (value instanceof Map) {
            String type = (String) ((Map) value).get("type");
            if (typeValue.equals(type)) {
                schema = (String) ((Map) value).get("schema");
            } else {
                schema = mapper.writeValueAsString(value);
            }
            logger.debugString("Storing schema as string");
            logger.traceString(schema);
        }
		return schema;
	}
	
	/**
	 * "components.schemas" is replaced wholesale, so entries that are neither String nor Map are
	 * dropped rather than kept. A "gateway"-typed entry is unwrapped to its stored schema string.
	 */
	private void addTypeToComponentSchemas(Map<String, Object> mapDef, ObjectMapper mapper) throws IOException {
		Map<String, Object> components = (Map<String, Object>) mapDef.get("components");
		if (components == null)
			return;
		Map<String, Object> schemas = (Map<String, Object>) components.get("schemas");
		if (schemas == null)
			return;

		Map<String, Schema> stringSchemas = new HashMap<>();
		for (Map.Entry<String, Object> definition : schemas.entrySet()) {
			String schema = getStringFromDefinition(mapper, definition.getValue(), "gateway");
			if (schema == null)
				continue;
			logger.debugString(() -> "Converting schema to gateway schema to store xml schema");
			stringSchemas.put(definition.getKey(), new GatewaySchema(schema));
		}
		components.put("schemas", stringSchemas);
	}

	/**
	 * A "wsdl" key wins over any "type" value. Other types are matched case-insensitively, and
	 * anything else, including a missing type or "REST", becomes "rest".
	 */
	private String findType(Set<String> keys, Map<String, Object> mapDef) {
		Object type = mapDef.get("type");
		if (keys.contains("wsdl")) {
			return "soap";
		} else if (type != null && "websocket".equalsIgnoreCase((String) type)) {
			return "websocket";
		} else if (type != null && "odata".equalsIgnoreCase((String) type)) {
			return "odata";
		} else if (type != null && "graphql".equalsIgnoreCase((String) type)) {
			return "graphql";
		} else {
			return "rest";
		}
	}

	/**
	 * Unrecognized types fall back to RESTGatewayAPI, mirroring findType's default.
	 */
	private BaseGatewayAPI newObject(String type) {
		if ("soap".equalsIgnoreCase(type)) {
			return new SOAPGatewayAPI();
		} else if ("websocket".equalsIgnoreCase(type)) {
			return new WebsocketGatewayAPI();
		} else if ("odata".equalsIgnoreCase(type)) {
			return new ODataGatewayAPI();
		} else if ("graphql".equalsIgnoreCase(type)) {
			return new GraphQLGatewayAPI();
		} else {
			return new RESTGatewayAPI();
		}
	}
}
