/*
 * Repairs a tenant's gateway Elasticsearch data once, when the apis mapping still holds
 * object-shaped parameter schemas or non-string response examples. initialize first looks for a
 * marker document; without it, JsonPath queries on the apis mapping decide whether a repair is
 * needed. The API walks then rewrite the stored definitions in place, using the static
 * reindexRequired flag to pick out the changed APIs. The index is then copied to a temporary index
 * without those APIs, dropped, recreated with the same settings and copied back. Finally the
 * corrected APIs are saved and the marker is written. date_detection is switched off on each index
 * the run keeps.
 */
package com.zallador.apigateway.is.init.handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Predicate;
import com.zallador.apigateway.api.model.PassmanSecret.SecretsStoreSetter;
import com.zallador.apigateway.api.model.rest.AbstractParameter;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.Response;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.openapi.parameter.MediaType;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.datastore.AnalyticsDataStoreClient;
import com.zallador.apigateway.core.datastore.ElasticSearchUtils;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.init.MigrationInitializer;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The Class ESMappingInitializer used to reset the object schema mappings to string
 */
public class ESMappingInitializer implements Initializer, MigrationInitializer {

	/**
	 * MessageFormat pattern filled with the tenant id, so a tenant "default" gives
	 * "gateway_default"; per-type names append "_" plus the type, as in "gateway_default_apis".
	 */
	private static final String GATEWAY_INDEX = "gateway_{0}";
	/**
	 * Mapping update sent to each ES_TYPE so that dynamic mapping stops turning date-like strings
	 * into date fields.
	 */
	private static final String DATE_DETECTION_FALSE_PAY_LOAD = "{\"date_detection\":false}";
	/**
	 * Id of the marker document in the internalSettings type whose "processed" value of "yes"
	 * means the repair has already run.
	 */
	private static final String INCORRECT_OBJECT_SCHEMA = "incorrectObjectSchema";

	/**
	 * Static flag shared by every instance: each API walk clears it, and handleExampleInResponse
	 * or handleSchemaInRequest sets it when they change something.
	 */
	private static boolean reindexRequired = false;

	/** The global log resource object */
	private static final ILoggingResources logRes = ConfigProvider.getInstance()
			.getLoggingProvider().getLoggingResources(
					ESMappingInitializer.class,
					ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	/**
	 * Injected, but setEsClient can replace it.
	 */
	@Autowired
	private ElasticsearchClient elasticsearchClient;

	private AnalyticsDataStoreClient analyticsDataStoreClient;

	/**
	 * Supplies the tenant id for every index name; setTenantInfo can replace it.
	 */
	@Autowired
	private TenantInfoProvider tenantInfoProvider;

	/** types of ES mappings that are used to set date_detection as false */
	enum ES_TYPE {
		/**
		 * Each constant's name is appended to the gateway index name to reach the per-type mapping
		 * that setDateDetection updates.
		 */
		policyactions, apis
	}

	/**
	 * Repairs the apis mapping if it still holds object schemas or non-string
	 * examples. Steps: 1. check if the schemas are already processed 2. find
	 * the affected APIs 3. create a temporary index with the current settings
	 * and set its mappings 4. delete the affected APIs and reindex the current
	 * index into the temporary index 5. delete the current index and create it
	 * again 6. set the mappings and reindex the temporary index back 7. save
	 * the affected APIs again, delete the temporary index and mark the schemas
	 * as processed
	 */
	@Override
	public void initialize() throws RuntimeException {

			String currentIndexName = getGatewayIndexForTenant();
			// Once the marker exists, only date detection is applied and no mapping is inspected
			// again.
			boolean schemasProcessedAlready = isSchemasProcessedAlready(currentIndexName);
			if (schemasProcessedAlready) {
				setIndexMappings(currentIndexName);
				return;
			}
			logRes.logger().debugString(() -> "Incorrect object schema not yet parsed");
			boolean affectedAPIsDeleted = false;
			try {

				// The wildcards span path, method and schema levels, so JsonPath returns an array
				// of every parameter schema's schema mapping. With checkType true, a schema mapped
				// with any type other than string also counts as affected.
				String schemaMappingQuery = "properties.apiDefinition.properties.*.properties.*.properties.*.properties.parameters.properties.schema.properties.*.properties.schema";
				boolean affectedMappingFound = isSchemaMappingAffected(currentIndexName, schemaMappingQuery, true);
				boolean affectedExampleFound = isExampleMappingAffected(currentIndexName);

				// Neither query found anything wrong, so the index is kept as it is.
				if (!affectedMappingFound && !affectedExampleFound) {
					setIndexMappings(currentIndexName);
					return;

				}
				// The walks below change every loaded API object in place, but only those that set
				// reindexRequired are collected.
				APIManager mgr = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
				List<BaseGatewayAPI> affectedAPIs = new ArrayList<>();
				Collection<BaseGatewayAPI> allGatewayAPIs = mgr.getPersistenceHandler()
						.getAllByQuery(GatewayQueryHelper.buildGetAllQuery());

				if (affectedMappingFound) {
					getAffectedAPIs(affectedAPIs, allGatewayAPIs);
				}

				if (affectedExampleFound) {
					getExampleAffectedAPIs(affectedAPIs, allGatewayAPIs);
				}

				// The mapping has the bad shape but no stored API changed, so there is nothing to
				// reindex.
				if (affectedAPIs.isEmpty()) {
					setIndexMappings(currentIndexName);
					return;
				}

				logRes.logger().debugString(() -> "Found an incorrect object schema in the ES mapping");
				affectedAPIs.forEach(api -> logRes.logger().debugString(() -> "Affected APIs : " + api.getId()));

				String newIndexName = createTempIndexName();
				// provided_name, creation_date, uuid and version.created are values Elasticsearch
				// generates itself, so they are removed before the settings are reused to create
				// an index.
				Map<String, Object> oldIndexSettings = ElasticSearchUtils.getIndexSettings(elasticsearchClient, currentIndexName);		((HashMap<?, ?>) oldIndexSettings.get("index")).remove("provided_name");
				((HashMap<?, ?>) oldIndexSettings.get("index")).remove("creation_date");
				((HashMap<?, ?>) oldIndexSettings.get("index")).remove("uuid");
				((HashMap<?, ?>) ((HashMap<?, ?>) oldIndexSettings.get("index")).get("version")).remove("created");

				// One mapper serves both the index settings and the API documents written on the
				// fallback path.
				ObjectMapper mapper = new ObjectMapper();
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

				ElasticSearchUtils.createIndex(elasticsearchClient, newIndexName,
						mapper.writeValueAsString(oldIndexSettings));
				logRes.logger().debugString(() -> "Index created with name : " + newIndexName);

				// Date detection is set on the empty temporary index before any documents are
				// copied into it.
				setIndexMappings(newIndexName);
				logRes.logger().debugString(() -> "Initial mappings created for index : " + newIndexName);

				// From this point a failure is treated as fatal, because the affected APIs may
				// already be gone from the live index.
				affectedAPIsDeleted = true;
				// Removing the affected APIs first means the reindex copies only the untouched
				// documents; the corrected objects are saved again at the end.
				deleteAffectedAPIs(affectedAPIs);
				logRes.logger().debugString(() -> "Deleted the affectedAPIs");

				ElasticSearchUtils.reindex(elasticsearchClient, currentIndexName, newIndexName);
				logRes.logger().debugString(() -> "Reindex completed from " + currentIndexName + " to " + newIndexName);

				ElasticSearchUtils.deleteIndex(elasticsearchClient, currentIndexName);

				// Polls once a second, up to 60 counted sleeps, until the deleted index no longer
				// exists.
				int napMillis = 1000;
				int counter = 0;
				do {
					try {
						Thread.sleep(napMillis);
						counter++;
					} catch (InterruptedException ie) {
						logRes.logger().debugString(ie::getMessage);
					}
					logRes.logger().debugString(() -> "Waiting for the delete index to complete");
				} while (ElasticSearchUtils.checkIndexAlreadyExists(elasticsearchClient, currentIndexName)
						&& counter < 60);

				if (ElasticSearchUtils.checkIndexAlreadyExists(elasticsearchClient, currentIndexName)) {
					logRes.logger().debugString(() -> "Unable to delete the index");
					// The data then exists only in the temporary index, and no marker is written.
					// The affected APIs are written there too, as the repository writes them; a
					// failed write ends in the outer catch. A later start picks the next free
					// temporary name.
					for (BaseGatewayAPI api : affectedAPIs) {
						// Each API is serialized inside a SecretsStoreSetter scope on the masked
						// store, and that scope closes after each write.
						try (SecretsStoreSetter secretsStoreSetter = new SecretsStoreSetter(PassmanStore.maskedStore)) {
							elasticsearchClient.createDocument(newIndexName, "apis", api.getId(), mapper.writeValueAsString(api), true);
						}
					}
					return;
				}
				logRes.logger().debugString(() -> "Deleted the index " + currentIndexName);

				// Recreated with the same settings taken from the old index.
				ElasticSearchUtils.createIndex(elasticsearchClient, currentIndexName,
						mapper.writeValueAsString(oldIndexSettings));
				logRes.logger().debugString(() -> "Index created with name : " + currentIndexName);

				// Mappings must be set before the reindex back, or documents would be copied under
				// dynamic date detection.
				setIndexMappings(currentIndexName);

				ElasticSearchUtils.reindex(elasticsearchClient, newIndexName, currentIndexName);

				logRes.logger().debugString(() -> "Initial mappings created for index : " + currentIndexName);
				logRes.logger().debugString(() -> "Reindex completed from " + newIndexName + " to " + currentIndexName);

				try {
					// An AtomicBoolean is used because the lambda cannot assign a local variable;
					// every API is attempted before the failure is raised.
					AtomicBoolean saveFailed = new AtomicBoolean();
					affectedAPIs.forEach(api -> {
						try {
							mgr.getPersistenceHandler().saveEntity(api.getEntityId(), api);
						} catch (Exception se) {
							logRes.logger().error("0300.9999", new Object[]{"Not able to save API - " + api.getId()}, se);
							saveFailed.set(true);
						}
					});
					if (saveFailed.get()) {
						// Thrown before the temporary index is deleted and before the marker is
						// written, so a later start repeats the whole repair.
						throw new IllegalStateException("Not all affected APIs could be saved");
					}
					logRes.logger().debugString(() -> "All affected APIs created");

					ElasticSearchUtils.deleteIndex(elasticsearchClient, newIndexName);
					logRes.logger().debugString(() -> "Deleted the index " + newIndexName);
					// The marker is written only after all saves succeed and the temporary index
					// is gone.
					createDummySchemaProcessedType(currentIndexName);
					logRes.logger().debugString(() -> "Create a new type "
							+ "internalSettings" + " with id "
							+ INCORRECT_OBJECT_SCHEMA + " with document key 'processed' and value 'yes' to indicate that incorrect object schema is processed");

				} catch (Exception e) {
					logRes.logger().debugString(e::getMessage);
					// Passed on to the outer catch, which turns it into a RuntimeException because
					// affectedAPIsDeleted is already true.
					throw e;
				}
			} catch (Exception e) {
				// Any failure stops the run at whatever step it reached. Once the affected APIs
				// are being deleted it is logged as an error and rethrown; before that only at
				// debug level.
				if (affectedAPIsDeleted) {
					logRes.logger().error("0300.9999", new Object[]{"Exception during repairing the affected schema in apis mapping"}, e);
					throw new RuntimeException("Exception during repairing the affected schema in apis mapping", e);
				}
				// The method then returns normally, and date detection is not set on this path.
				logRes.logger()
						.debugString(() -> "Exception during repairing the affected schema in apis mapping" + e.getMessage());
			}
	}

	@Override
	public void setEsClient(ElasticsearchClient esClient) {
		// Replaces the client used by every Elasticsearch call in this class.
		this.elasticsearchClient= esClient;

	}

	public void setAnalyticsDataStoreClient(AnalyticsDataStoreClient analyticsDSClient) {
		this.analyticsDataStoreClient = analyticsDSClient;

	}

	@Override
	public void setTenantInfo(TenantInfoProvider tenantInfo) {
		this.tenantInfoProvider = tenantInfo;
	}

	/**
	 * Reads the mapping of "<index>_apis", serializes its "apis" entry and runs the JsonPath
	 * query. For each matched element, a map that has "properties" means the value is mapped as an
	 * object and returns true. When checkType is set, a JSONObject whose type is not "string" also
	 * returns true, so {"type":"long"} counts for schemas but not for examples. An unreadable
	 * mapping or any failure during the check gives false.
	 */
	private boolean isSchemaMappingAffected(String currentIndexName, String query, boolean checkType)
			throws IOException {
		Map<String, Object> apiMapping = null;
		try {
			apiMapping = elasticsearchClient
					.getMappings(currentIndexName + "_" + "apis");
		} catch (Exception ex) {
			logRes.logger().info("0300.0177",
					new Object[]{" Error while getting mappings for type " + "apis"
							+ ". Message - " + ex.getMessage()});
		}
		if (apiMapping != null && apiMapping.containsKey("apis")) {
			try {
				ObjectMapper mapper = new ObjectMapper();
				String mappingStr = mapper.writeValueAsString(apiMapping.get("apis"));

				Object object = JsonPath.read(mappingStr, query, (Predicate) null);

				if (object == null) {
					return false;
				}
				JSONArray schemaMappings = (JSONArray) object;
				for (Object schema : schemaMappings) {
					// json-smart's JSONObject is a HashMap rather than a LinkedHashMap, so this
					// branch handles the other map form, and such maps are checked only for
					// "properties".
					if (schema instanceof LinkedHashMap) {
						if (((LinkedHashMap<?, ?>) schema).containsKey("properties")) {
							return true;
						}
						continue;
					}
					// Any element that is neither map type fails this cast, and the catch below
					// turns that into false.
					JSONObject schemaObject = (JSONObject) schema;
					if (schemaObject.containsKey("properties")) {
						return true;
					}
					if (checkType && !"string".equals(schemaObject.get("type"))) {
						return true;
					}
				}
			} catch (Exception e) {

				logRes.logger().debugString(e::getMessage);
				return false;
			}
		}
		return false;
	}

	private boolean isExampleMappingAffected(String currentIndexName) throws IOException

	{
		// Reaches each response media type's example mapping; checkType is false, so only an
		// example mapped as an object counts.
		String exampleMappingQuery = "properties.apiDefinition.properties.paths.properties.*.properties.*.properties.responses.properties.*.properties.content.properties.*.properties.example";
		return isSchemaMappingAffected(currentIndexName, exampleMappingQuery, false);
	}

	/**
	 * Adds each API whose example walk changed at least one example to the shared list.
	 */
	private void getExampleAffectedAPIs(List<BaseGatewayAPI> affectedAPIs, Collection<BaseGatewayAPI> allGatewayAPIs) {
		allGatewayAPIs.forEach(api -> {
			reindexRequired = false;
			handleExample(api);
			if (reindexRequired) {
				affectedAPIs.add(api);
			}
		});
	}

	/**
	 * Only REST APIs are walked; SOAP and other APIs never set the flag here.
	 */
	private void handleExample(BaseGatewayAPI api) {
		if (api.isRestAPI()) {
			RestAPI apiDef = (RestAPI) api.getApiDefinition();
			Map<String, Path> paths = apiDef.getPaths();
			if (paths == null) {
				return;
			}
			for (Map.Entry<String, Path> pathEntries : paths.entrySet()) {
				Path path = updateExampleInPath(pathEntries.getValue());
				pathEntries.setValue(path);
			}
			apiDef.setPaths(paths);

		}
	}

	/**
	 * Adds each API whose parameter schemas were rewritten to the shared list.
	 */
	private void getAffectedAPIs(List<BaseGatewayAPI> affectedAPIs, Collection<BaseGatewayAPI> allGatewayAPIs) {
		allGatewayAPIs.forEach(api -> {
			reindexRequired = false;
			handleSchemas(api);
			if (reindexRequired) {
				affectedAPIs.add(api);
			}
		});
	}

	/**
	 * Deletes each API from the live gateway index and then waits, up to 60 one-second polls,
	 * until it is no longer found. A failed delete is only warned about, and the wait still runs.
	 * Because every API sleeps at least once, five APIs take at least five seconds.
	 */
	private void deleteAffectedAPIs(List<BaseGatewayAPI> affectedAPIs) {
		affectedAPIs.forEach(api -> {
			logRes.logger().debugString(() -> {
				try {
					return new ObjectMapper()
							.writeValueAsString(api);
				} catch (JsonProcessingException e1) {
					return e1.getMessage();
				}
			});
			try {
				elasticsearchClient.deleteDocument(getGatewayIndexForTenant(),
						"apis", api.getId(),
						true);
			} catch (IOException e) {
				logRes.logger().warn("0300.9999", new Object[]{"Not able to delete API - " + api.getId()
						+ ". Message - " + e.getMessage()}, e);
			}

			// wait until the deleted API is no longer found
			int napMillis = 1000;
			int counter = 0;
			// If documentExists throws, apiExists keeps its previous value, so the loop continues
			// only if the API was seen before.
			boolean apiExists = false;
			do {
				try {
					Thread.sleep(napMillis);
					counter++;
				} catch (InterruptedException ie) {
					logRes.logger().debugString(ie::getMessage);
				}
				logRes.logger().debugString(() -> "Nap ended after " + napMillis + " millis");

				try {
				apiExists = elasticsearchClient.documentExists(getGatewayIndexForTenant(),
						"apis", api.getId());
				} catch (IOException e) {
					logRes.logger().debugString(e::getMessage);
				}

			} while (apiExists && counter < 60);

		});
	}

	/**
	 * Returns the first name of the form dummy_index_N that is not taken, counting from 1; if
	 * dummy_index_1 and dummy_index_2 exist, the result is dummy_index_3.
	 */
	private String createTempIndexName() {
		String dummyIndex = "dummy_index_";
		int i = 1;
		while (ElasticSearchUtils.checkIndexAlreadyExists(elasticsearchClient, dummyIndex + i)) {
			i++;
		}
		dummyIndex = dummyIndex + i;
		return dummyIndex;
	}

	/**
	 * Currently applies only the date detection change.
	 */
	private void setIndexMappings(String indexName) {
		setDateDetection(indexName);

	}

	/**
	 * Rewrites parameter schemas in place. REST APIs have their path map rebuilt, while SOAP APIs
	 * have each operation's REST-enabled path updated directly, so the returned Path is not needed
	 * there.
	 */
	private void handleSchemas(BaseGatewayAPI api) {

		if (api.isRestAPI()) {
			RestAPI apiDef = (RestAPI) api.getApiDefinition();
			Map<String, Path> paths = apiDef.getPaths();
			if (paths == null) {
				return;
			}
			for (Map.Entry<String, Path> pathEntries : paths.entrySet()) {
				Path path = updatePath(pathEntries.getValue());
				pathEntries.setValue(path);
			}
			apiDef.setPaths(paths);

		} else if (api.isSoapAPI()) {
			SOAPAPI apiDef = (SOAPAPI) api.getApiDefinition();
			Set<SOAPOperation> operations = apiDef.getOperationsInfo();
			if (operations == null) {
				return;
			}
			operations.forEach(operation -> {
				updatePath(operation.getRestEnabledPath());
			});
		}

	}

	/**
	 * Converts the examples of every operation on the path; a null path or operation map is
	 * returned unchanged.
	 */
	private Path updateExampleInPath(Path path) {
		if (path == null) {
			return null;
		}

		Map<String, Operation> operations = path.fetchOperationMap();
		if (operations == null) {
			return path;
		}

		for (Map.Entry<String, Operation> operationEntries : operations.entrySet()) {
			Operation operation = operationEntries.getValue();
			handleExampleInResponse(operation);
			operationEntries.setValue(operation);
		}
		return path;

	}

	/**
	 * Runs handleSchemaInRequest on every operation of the path; a null path or operation map is
	 * returned unchanged.
	 */
	private Path updatePath(Path path) {
		if (path == null) {
			return null;
		}

		Map<String, Operation> operations = path.fetchOperationMap();
		if (operations == null) {
			return path;
		}

		for (Map.Entry<String, Operation> operationEntries : operations.entrySet()) {
			Operation operation = operationEntries.getValue();
			handleSchemaInRequest(operation);
			operationEntries.setValue(operation);
		}
		return path;
	}

	/**
	 * An operation whose responses cannot be read is skipped. Otherwise each non-null media type's
	 * example is rewritten, and the responses are set back on the operation.
	 */
	private void handleExampleInResponse(Operation operation) {
		Map<String, Response> responses = null;
		try {
			responses = operation.getResponses();
		} catch (IOException e) {
			return;
		}

		for (Map.Entry<String, Response> response : responses.entrySet()) {

			Response responseValue = response.getValue();

			if (responseValue == null) {
				continue;
			}
			Map<String, MediaType> responseValueContent = responseValue.getContent();
			if (responseValueContent == null) {
				continue;
			}
			for (Map.Entry<String, MediaType> mediaTypeEntry : responseValueContent.entrySet()) {

				MediaType mediaTypeEntryValue = mediaTypeEntry.getValue();
				if (mediaTypeEntryValue == null) {
					continue;
				}

				Object example = mediaTypeEntryValue.getExample();
				// Null and string examples are already in the stored form. Any other value, such
				// as a map {"id":1} or a number, is converted to a string and marks the API as
				// changed.
				if (example == null || example instanceof String) {
					continue;
				}

				mediaTypeEntryValue.setExample(CommonUtils.convertObjectToString(example));
				reindexRequired = true;

				mediaTypeEntry.setValue(mediaTypeEntryValue);

			}

			response.setValue(responseValue);

		}
		operation.setResponses(responses);

	}

	/**
	 * getParameters returns the operation's parameters and sets isSchemaAsMap when a schema was
	 * held as a map. The returned list is written back even when the flag stays false, but only
	 * the flag marks the API as affected.
	 */
	private void handleSchemaInRequest(Operation operation) {
		AtomicBoolean isSchemaAsMap = new AtomicBoolean();
		List<AbstractParameter> parameters = com.zallador.apigateway.api.util.CommonUtils.getParameters(null,
				operation.getParameters(), isSchemaAsMap);

		if (parameters == null || parameters.isEmpty()) {
			return;
		}

		if (isSchemaAsMap.get()) {
			reindexRequired = true;
		}
		operation.setParameters(parameters);
	}

	/**
	 * Returns true only when the "<index>_internalsettings" alias exists and its marker document
	 * has "processed" equal to the string "yes"; a missing alias, a missing document or an
	 * IOException all give false.
	 */
	private boolean isSchemasProcessedAlready(String indexName) {
		if (!ElasticSearchUtils.checkAliasAlreadyExists(elasticsearchClient,
				indexName + "_" + "internalSettings".toLowerCase(Locale.ENGLISH))) {
			return false;
		}
		try {
			Map<String, Object> responseJson = elasticsearchClient.getDocument(indexName,
					"internalSettings", INCORRECT_OBJECT_SCHEMA,
					Map.class);
			if (responseJson == null) {
				return false;
			}
			Object processed = responseJson.get("processed");
			if (!"yes".equals(processed)) {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Creates the backing index with the internalsettings alias if the alias is missing, then
	 * writes the marker document {"processed":"yes"}.
	 */
	private void createDummySchemaProcessedType(String indexName) throws Exception {
		String aliasName = indexName + "_"
				+ "internalSettings".toLowerCase(Locale.ENGLISH);
		if (!ElasticSearchUtils.checkAliasAlreadyExists(elasticsearchClient, aliasName)) {
			String aliases = "{\"" + aliasName + "\" : {}}";

			elasticsearchClient.createIndex(ElasticSearchUtils.generateIndexName(aliasName, false), null,
				null, aliases);
		}

		String sourceJson = "{ \"processed\" : \"yes\" }";

		elasticsearchClient.createDocument(indexName,
				"internalSettings", INCORRECT_OBJECT_SCHEMA,
				sourceJson, true);

	}

	/**
	 * Updates "<index>_policyactions" and "<index>_apis" in enum order. A failure on one type is
	 * logged as an error, and the other type is still tried.
	 */
	private void setDateDetection(String indexName) {
		for (ES_TYPE type : ES_TYPE.values()) {
			String typeName = type.toString();

			try {
				elasticsearchClient.updateMappings(indexName + "_" + typeName,
						DATE_DETECTION_FALSE_PAY_LOAD);
			} catch (Exception e) {

				logRes.logger().error("0300.9999", new Object[]{"Error while setting the date detection as false for " + typeName}, e);
			}

		}

	}

	/**
	 * Reads the tenant id on every call, so the name follows whatever the tenant provider returns
	 * at that moment.
	 */
	private String getGatewayIndexForTenant() {
		return MessageFormat.format(GATEWAY_INDEX, tenantInfoProvider.getTenantId());
	}
}
