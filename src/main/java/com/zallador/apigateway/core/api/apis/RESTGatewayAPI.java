/*
 * Converts a REST API definition between two model shapes, checks that it has something enabled to
 * expose, creates or carries over mocked responses, and binds the generic lifecycle operations to
 * this type. convertToNewModel builds servers, components and API-level parameters from the legacy
 * uri, responses and definitions fields. convertToOldModel goes the other way, deriving host, base
 * path and schemes from the uris and definitions from the components. Both methods change the
 * RestAPI from getApiDefinition in place. Mock generation resolves schema references once per call
 * into a map that every path and operation then shares.
 */
package com.zallador.apigateway.core.api.apis;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.mock.MockedResponse;
import com.zallador.apigateway.api.model.rest.Model;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.Response;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.openapi.Components;
import com.zallador.apigateway.api.model.rest.openapi.Server;
import com.zallador.apigateway.api.model.rest.openapi.schema.Schema;
import com.zallador.apigateway.core.api.operations.BaseAPIOperations;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.pg.common.GatewayAPISchemaResolver;
import com.zallador.pg.common.ModelConversionUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Representation of a RestAPI
 */

public class RESTGatewayAPI extends BaseGatewayAPI<RESTGatewayAPI>{

	/**
	 * Expects servers and paths to be non-null, since both are used without a null check.
	 */
	@Override
	public void convertToNewModel() {
		logger.debugString("Converting to new model for REST API");
		RestAPI apiDefinition = (RestAPI) getApiDefinition();
		List<Server> servers = apiDefinition.getServers();
		apiDefinition.setParameters(ModelConversionUtils.
				convertToNewAPILevelParametersMap(apiDefinition.getParameter(null), logger));
		// Servers are built from the uris only when none exist, one server per uri, so an existing
		// server list is kept unchanged.
		if(servers.isEmpty()){
			Set<String> uris = apiDefinition.getUri();
			logger.debugString("Converting server uris");
			uris.forEach(uri ->apiDefinition.addServer(new Server().url(uri)));
		}

		// Components are derived only when absent, so an API that already has components keeps
		// them and its definitions are not turned into schemas here.
		if(apiDefinition.getComponents() == null) {
			logger.debugString("Converting global responses to components");
			Map<String, Response> componentResponses = ModelConversionUtils.
					convertResponses(apiDefinition.getResponses(), logger, null);
			logger.debugString("Converting global schemas to components");
			Map<String, Schema> schemas = convertSchemas(apiDefinition);

			// With no schemas and an empty, non-null response map, no components are set. A null
			// response map still sets components, and the new components then hold null responses.
			if(!schemas.isEmpty() || componentResponses==null || !componentResponses.isEmpty()) {
				Components components = new Components();
				components.setSchemas(schemas);
				components.setResponses(componentResponses);
				apiDefinition.setComponents(components);
			}
		}
		Map<String, Path> paths = apiDefinition.getPaths();

		// Each Path is converted in place, and setPaths then stores the same map back.
		for (Entry<String, Path> entries : paths.entrySet()) {
			logger.debugString(() -> "Converting to new path for : " + entries.getKey());
			convertToNewPath(entries.getValue());
		}
		apiDefinition.setPaths(paths);
		// Definitions are cleared because their content now lives in the component schemas.
		apiDefinition.setDefinitions(null);
	}



	/**
	 * Returns early when there is no definition, no components or no paths. Servers and components
	 * are cleared only when every step runs, so a partial return leaves both models' fields
	 * present.
	 */
	@Override
	public RESTGatewayAPI convertToOldModel() {
		logger.debugString("Converting to old model");
		RestAPI apiDefinition = (RestAPI) getApiDefinition();
		if(apiDefinition==null) {
			return this;
		}
		Set<String> uris = apiDefinition.getUri();
		if(uris!=null && !uris.isEmpty()){
			try {
				logger.debugString("Converting native server uris");
				URL url = new URL(uris.iterator().next());
				apiDefinition.setHost(url.getHost());
				apiDefinition.setBasePath(url.getPath());

				// Every uri adds its protocol as a scheme. A malformed uri ends the loop with the
				// schemes added so far and is only logged.
				for (String each: uris){
					apiDefinition.addScheme(new URL(each).getProtocol());
				}
			} catch (MalformedURLException e) {
				logger.debugString(e.getMessage());
			}
		}

		Components components = apiDefinition.getComponents();
		if(components == null) {
			return this;
		}
		logger.debugString("Converting to reusable schemas");
		// Runs before the paths check, so definitions are filled even when there are no paths.
		ModelConversionUtils.setDefinitions(apiDefinition);
		Map<String, Path> paths = apiDefinition.getPaths();
		if(paths == null) {
			return this;
		}

		for (Entry<String, Path> entries : paths.entrySet()) {
			logger.debugString(() -> "Converting to old path for : " + entries.getKey());
			convertToOldPath(entries.getValue(), components);
		}
		apiDefinition.setPaths(paths);
		apiDefinition.setComponents(null);
		apiDefinition.setServers(null);
		return this;
	}

	/**
	 * Returns a new map that is never null. Definitions whose conversion yields null are dropped.
	 * The IOException is wrapped as unchecked because convertToNewModel declares no checked
	 * exceptions.
	 */
	private Map<String, Schema> convertSchemas(RestAPI apiDefinition) {
		Map<String, Schema> schemas = new HashMap<>();
		Map<String, Model> defintions;
		try {
			defintions = apiDefinition.getDefinitions();
		} catch(IOException e1) {
			throw new UncheckedIOException(e1);
		}
		if(defintions!=null) {
			defintions.forEach((key,value) -> {
				logger.debugString(() -> "Converting global schema to schema for : " + key);
				Schema schema = ModelConversionUtils.convertModelToSchema(value, logger);
				if(schema!=null) {
					schemas.put(key, schema);
				}
			});
		}

		return schemas;
	}

	/**
	 * Returns as soon as one enabled operation is found inside an enabled path, and otherwise
	 * throws through logAndThrowException. The message words depend on how far the checks got:
	 * with no definition they are operation and add, with a definition but no paths they are
	 * resources and add, and with paths but nothing enabled they are resources and expose.
	 */
	@Override
	public void checkIfOperationExists() throws Exception{
		String operation = "operation";
		String add = "add";
		if(this.getApiDefinition()!=null){
			operation = "resources";
			RestAPI apiDef = (RestAPI) this.getApiDefinition();
			Map<String, Path> paths = apiDef.getPaths();
			if(paths!=null && paths.size()>0){
				add = "expose";
				// Check if any of the resources are available
				for (Entry<String,Path> eachPath : paths.entrySet()){
					Path path = eachPath.getValue();
					if(path.getEnabled()){
						Map<String,Operation> operations = path.fetchOperationMap();
						for (Entry<String, Operation> eachOperation : operations.entrySet()){
							if(eachOperation.getValue().getEnabled()){
								return;
							}
						}
					}
				}
			}
		}
		log.logAndThrowException("0001.0111", new Object[] {operation,this.getApiName(),add,operation}, "error", "badRequest");
	}

	@Override
	public void generateDefaultMockedResponses() throws Exception{
		logger.debugString("Generating mocked response");
		RestAPI apiDef = (RestAPI) this.getApiDefinition();
		Map<String, Path> paths = apiDef.getPaths();
		if(paths!=null && !paths.isEmpty()){
			List<String> produces = apiDef.getProduces();
			if(produces == null){
				produces = new ArrayList<>();
			}
			// Definitions are filled before schema references are mapped and cleared again at the
			// end.
			ModelConversionUtils.setDefinitions(apiDef);
			Map<String, JsonNode> schemaMap = GatewayAPISchemaResolver.mapSchemaReferences(apiDef, true);
			for (Entry<String, Path> eachPath : paths.entrySet()){
				Path path = eachPath.getValue();
				if(path == null) {
					continue;
				}
				String key = eachPath.getKey();
				logger.debugString(() -> "Generating mocked response for the path"+key);
				String displayName = path.getDisplayName();
				// A null or whitespace-only display name is replaced by the path key.
				if(displayName==null||displayName.trim().isEmpty()){
					path.setDisplayName(key);
				}
				generateMockedResponse(produces, path, apiDef, schemaMap);
			}
			apiDef.setPaths(paths);
			apiDef.setDefinitions(null);
		}
	}

	@Override
	public void retainDefaultMockedResponses(RESTGatewayAPI oldApi) throws Exception {
		logger.debugString("Retaining mocked response");
		RestAPI apiDef = (RestAPI) oldApi.getApiDefinition();
		Map<String, Path> paths = apiDef.getPaths();
		if(paths==null || paths.isEmpty()) {
			return;
		}
		RestAPI currentApiDef = (RestAPI) this.getApiDefinition();
		Map<String, Path> currentPaths = currentApiDef.getPaths();
		if(currentPaths==null || currentPaths.isEmpty()) {
			return;
		}
		List<String> produces = currentApiDef.getProduces();
		if(produces == null){
			produces = new ArrayList<>();
		}
		ModelConversionUtils.setDefinitions(apiDef);
		Map<String, JsonNode> schemaMap = GatewayAPISchemaResolver.mapSchemaReferences(apiDef, true);
		for (Entry<String, Path> eachPath : currentPaths.entrySet()){
			Path path = eachPath.getValue();
			Path oldPath = paths.get(eachPath.getKey());
			if(path == null) {
				continue;
			}
			if(oldPath==null) {
				String key = eachPath.getKey();
				logger.debugString("Generating mocked response for the path"+key);
				// Only a null display name is replaced here, unlike
				// generateDefaultMockedResponses, which also replaces blank names.
				if(path.getDisplayName()==null){
					path.setDisplayName(key);
				}
				generateMockedResponse(produces, path, currentApiDef, schemaMap);
			} else {
				logger.debugString("Retaining mocked response for the path"+eachPath.getKey());
				retainMockedResponse(path, oldPath, produces, currentApiDef, schemaMap);
			}
		}
		// Clears definitions only on the old API's definition.
		apiDef.setDefinitions(null);
	}

	/**
	 * For each current operation, a new operation gets generated mocks. An old operation without
	 * mocks leaves the current one unchanged. Otherwise each current status code reuses the old
	 * mock for that code or gets a generated one. For example, old mocks for 200 and 404 with
	 * current responses 200 and 500 keep 200, generate 500 and drop 404.
	 */
	private void retainMockedResponse(Path path, Path oldPath, List<String> produces, RestAPI currentApiDef, Map<String,JsonNode> schemaMap) throws Exception{
		Map<String, Operation> oldOperationMap = oldPath.fetchOperationMap();
		for (Entry<String, Operation> eachOperation : path.fetchOperationMap().entrySet()){
			Operation operation = eachOperation.getValue();
			Operation oldOperation = oldOperationMap.get(eachOperation.getKey());
			if(oldOperation==null) {
				generateMockedResponseForOperation(produces, path, currentApiDef, eachOperation.getKey(), operation, schemaMap);
			} else {
				Map<String, MockedResponse> mockedResponses = oldOperation.getMockedResponses();
				// This skip also leaves the conditions-based responses uncopied.
				if(mockedResponses==null ||mockedResponses.isEmpty())continue;
				logger.debugString(()->"Retaining mocked response for operation "+eachOperation.getKey());
				for (Entry<String, Response> eachResponse : operation.getResponses().entrySet()){
					Response response = eachResponse.getValue();
					String statusCode = eachResponse.getKey();
					MockedResponse oldMockedResponse = mockedResponses.get(statusCode);
					if(oldMockedResponse==null) {
						oldMockedResponse = getMockedResponseForStatusCode(produces, path, currentApiDef, statusCode, operation, response, schemaMap);
					}
					operation.addMockedResponse(statusCode, oldMockedResponse);
				}
				// The old conditions-based list replaces the current one as a whole, without any
				// check per status code.
				operation.setMockedConditionsBasedCustomResponsesList(oldOperation.getMockedConditionsBasedCustomResponsesList());
			}
		}	
	}

	/**
	 * Makes a deep copy through a Jackson JSON round trip, so only state that Jackson writes and
	 * reads back survives.
	 */
	@Override
	public RESTGatewayAPI cloneAPI() throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		String apiString = mapper.writeValueAsString(this);
		return mapper.readValue(apiString, RESTGatewayAPI.class);
	}

	/**
	 * These nested classes bind the generic base operations to this API type.
	 */
	public static class RESTAPICreator extends BaseAPIOperations.BaseAPICreator<RESTGatewayAPI>{}

	public static class RESTAPIUpdator extends BaseAPIOperations.BaseAPIUpdator<RESTGatewayAPI>{
		public RESTAPIUpdator(RESTGatewayAPI api) {
			super(api);
		}
	}

	public static class RESTAPIDeletor extends BaseAPIOperations.BaseAPIDeletor<RESTGatewayAPI>{
		public RESTAPIDeletor(RESTGatewayAPI api) {
			super(api);
		}
	}

	public static class RESTAPIActivator extends BaseAPIOperations.BaseAPIActivator<RESTGatewayAPI>{
		public RESTAPIActivator(RESTGatewayAPI api) {
			super(api);
		}
	}

	public static class RESTAPIDeactivator extends BaseAPIOperations.BaseAPIDeactivator<RESTGatewayAPI>{
		public RESTAPIDeactivator(RESTGatewayAPI api) {
			super(api);
		}
	}

	public static class RESTAPIMockEnabler extends BaseAPIOperations.BaseAPIMockEnabler<RESTGatewayAPI>{
		public RESTAPIMockEnabler(RESTGatewayAPI api) {
			super(api);
		}

		/**
		 * Returns null without generating when the base step yields null. Default mocks are
		 * regenerated unless the context asks to retain them.
		 */
		@Override
		public RESTGatewayAPI execute(ImporterContext context) throws Exception {
			RESTGatewayAPI mockedApi = super.execute(context);
			if(mockedApi==null) return null;
			if(!context.isRetainDefaultMockResponse()){
				mockedApi.generateDefaultMockedResponses();
			}
			return mockedApi;
		}
	}

	public static class RESTAPIMockDisabler extends BaseAPIOperations.BaseAPIMockDisabler<RESTGatewayAPI>{
		public RESTAPIMockDisabler(RESTGatewayAPI api) {
			super(api);
		}
	} 
}
