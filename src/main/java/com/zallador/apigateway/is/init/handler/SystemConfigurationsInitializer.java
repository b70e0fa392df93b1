/*
 * Walks the resource tree under the package configuration path and seeds the data store at
 * startup: files in a "pipeline" folder become ingest pipelines, files in a "_scripts" folder
 * become stored scripts, and every other file becomes a document in the tenant's gateway index,
 * typed by its parent folder name and keyed by the file name before its first dot. Assets already
 * present are left as they are, so a rerun only adds what is missing. After seeding, the cache
 * configuration is patched and the configuration manager reloads it. Per-file failures are logged
 * and skipped; only an exception escaping the whole run is rethrown.
 */
package com.zallador.apigateway.is.init.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.datastore.AnalyticsDataStoreClient;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.datastore.GatewayDataStoreClient;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class is responsible for pipeline and system default configurations creation into data store.
 *
 */
public class SystemConfigurationsInitializer implements Initializer {

	/**
	 * Injected through the setter rather than autowired; handles every read and write except the
	 * optional copies sent to the analytics store.
	 */
	private ElasticsearchClient esClient;
	private static final String BEAN_CONFIG_PATH = BeanConfigUtil.getInstance().getPackageConfigPath();
	/**
	 * {0} is filled with the tenant ID by MessageFormat, so tenant abc gives gateway_abc here and
	 * gateway_abc_log below.
	 */
	private static final String GATEWAY_INDEX = "gateway_{0}";
	private static final String GATEWAY_LOG_INDEX = "gateway_{0}_log";
	/**
	 * Resolved once at class load; this is the root directory that initialize scans.
	 */
	private static final String SYSTEM_CONFIG_PATH = BEAN_CONFIG_PATH + "/resources/systemConfigurations/";
	/**
	 * May be null; every use checks for null before asking whether the analytics store is in use.
	 */
	@Autowired
	private AnalyticsDataStoreClient analyticsDataStoreClient;

	@Autowired
	TenantInfoProvider tenantInfoProvider;


	private static final PGLoggingResources logRes = new PGLoggingResources(SystemConfigurationsInitializer.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	/**
	 * @param esClient the esClient to set
	 */
	public void setEsClient(ElasticsearchClient esClient) {
		this.esClient = esClient;
	}

	public void setAnalyticsDataStoreClient(AnalyticsDataStoreClient analyticsDataStoreClient) {
		this.analyticsDataStoreClient = analyticsDataStoreClient;
	}

	@Override
	public void initialize() {
		try {
			// Create pipelines, scripts and system documents
			validatedAndCreateAssets(new File(SYSTEM_CONFIG_PATH).listFiles());
			// Reads the configurations/cache document, which a file named cache.* in a
			// configurations folder would have seeded in the previous step.
			updateCacheStatisticsToFalse();

		} catch (Exception e) {
			logRes.logger().error("0300.0132", new Object[] { SystemConfigurationsInitializer.class.getSimpleName(), e.getMessage() }, e);
			// Wrapping in a RuntimeException lets the failure reach whatever runs the
			// initializers, after it has been logged.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Update cache statistics to false on existing cache.
	 */
	private void updateCacheStatisticsToFalse() {
        try {
            // A missing document or missing gatewayCacheConfigList throws here; the catch below
            // logs it and nothing is written.
            Configuration configuration = esClient.getDocument(getGatewayIndexForTenant(), "configurations", "cache", Configuration.class);
            ArrayList<LinkedHashMap> cacheConfigList =  (ArrayList)configuration.getProperties().get("gatewayCacheConfigList");

            Iterator<LinkedHashMap> iterator = cacheConfigList.iterator();
            boolean updatedConfiguration = false;
            while (iterator.hasNext()) {
                LinkedHashMap resultMap = iterator.next();
                String cacheName = (String)resultMap.get("cacheName");
                // Only the first ALIASCache entry is considered: the loop breaks even when that
                // entry already has a value, so later matching entries are never touched.
                if (cacheName.startsWith("ALIASCache")) {
                    // An explicit true or false is kept; only an absent value is defaulted.
                    if (resultMap.get("collectStatistics") == null) {
                        resultMap.put("collectStatistics", false);
                        updatedConfiguration = true;
                    }
                    break;
                }
            }
            if (updatedConfiguration) {
                ObjectMapper objectMapper = new ObjectMapper();
                esClient.updateDocument(getGatewayIndexForTenant(), "configurations", "cache", objectMapper.writeValueAsString(configuration), true);
                ConfigurationManager configurationManager = (ConfigurationManager)BeanConfigUtil.getInstance().getBean("configManager");
                // Reloads the in-memory configuration so the written change takes effect without a
                // restart.
                configurationManager.readConfigs();
            }
        } catch (Exception e) {
            logRes.logger().errorStackTrace(e.getMessage(), e);
        }
    }

	private void validatedAndCreateAssets(File[] files) {
		// listFiles returns null when the path is not a directory or cannot be read, so seeding is
		// skipped without an error.
		if (files == null) {
			return;
		}

		for (File file : files) {
			if (file.isDirectory()) {
				// Depth-first recursion; only the immediate parent folder name decides how a file
				// is treated.
				validatedAndCreateAssets(file.listFiles());
			} else {
				// Pipelines are created only if the data store reports a major version
				if (file.getParentFile().getName().equals("pipeline")) {
					try {
						// The log index goes to the analytics store when it is enabled, otherwise
						// to the main store.
						GatewayDataStoreClient gatewayDataStoreClient =
								(analyticsDataStoreClient != null && analyticsDataStoreClient.isUseAnalyticsDataStoreClient()) ? analyticsDataStoreClient : esClient;
						// Check if Gateway_{tenant}_log index exists
						if(!gatewayDataStoreClient.indexExists(getGatewayLogIndexForTenant())) {
							gatewayDataStoreClient.createIndex(getGatewayLogIndexForTenant(), null, null);
						}
						if(!CollectionUtils.eitherNullOrEmpty(esClient.getESMajorVersion())){
							// The pipeline ID is the file name before its first dot, so geo.json
							// gives /_ingest/pipeline/geo; a name with no dot throws and is logged
							// by the catch below.
							String pipelineURL = "/_ingest/pipeline/"+file.getName().substring(0, file.getName().indexOf('.'));
							String pipelineContent = getFileContent(file);
							if (pipelineContent == null) {
								continue;
							}
							if (!esClient.documentExists(pipelineURL, "get")) {
								esClient.createDocument(pipelineURL, pipelineContent, "put");
							}
							// When the analytics store is in use, each pipeline is also created
							// there if it is missing, independently of the main store.
							if(analyticsDataStoreClient!=null && analyticsDataStoreClient.isUseAnalyticsDataStoreClient()
									&& !analyticsDataStoreClient.documentExists(pipelineURL, "get")){
								analyticsDataStoreClient.createDocument(pipelineURL, pipelineContent, "put");
							}
						} else {
							// Leaves this recursive call, so the remaining files in this folder
							// are skipped while the parent folders continue their loops.
							return;
						}

					} catch (Exception e) {
						logRes.logger().error("0300.9999", new Object[] { "Error while creating pipeline - " + file.getName() }, e);
					}
				} else if (file.getParentFile().getName().equals("_scripts")) {
					addScriptsToDataStore(file);
				} else {
					createDocument(file, file.getParentFile().getName(), file.getName().substring(0, file.getName().indexOf('.')));
				}
			}

		}
	}

	private void addScriptsToDataStore(File file) {

		try {
			// Scripts follow the same rule as pipelines: without a reported major version nothing
			// is added.
			if(CollectionUtils.eitherNullOrEmpty(esClient.getESMajorVersion())){
				return;
			}
			String scriptContext = file.getParentFile().getName();
			String scriptName = file.getName().substring(0, file.getName().indexOf('.'));
			String fileContent = getFileContent(file);
			if (fileContent == null) {
				return;
			}

			//getting lang field value from scripts
			ObjectMapper mapper = new ObjectMapper();
			JsonNode node = mapper.readTree(fileContent);
			String lang = node.at("/script/lang").textValue();

			// The existence check includes the language, so lang x and file s.json check
			// /_scripts/x/s, while the creation below posts to /_scripts/s.
			String checkScriptURL = "/" + scriptContext + "/" + lang + "/" + scriptName;
			boolean documentExists = esClient.documentExists(checkScriptURL, "get");
			if (documentExists) {
				logRes.logger().debugString(() -> "Document - " + scriptName + "[ " + checkScriptURL + "] " + " exists.");

			} else {
				logRes.logger().debugString(() -> "Document - " + scriptName + "[ " + checkScriptURL + "] " + " not exists. Adding the script to data store");
				esClient.createDocument("/" + scriptContext + "/" + scriptName, fileContent, "post");
			}
		} catch (Exception ex) {
			logRes.logger().error("0300.9999", new Object[] { "Error while adding scripts to data store - " + file.getName() }, ex);
		}

	}

	/**
	 * type is the parent folder name and name is the file name before its first dot.
	 */
	private void createDocument(File file, String type, String name) {
		if (!isDocumentExists(type, name)) {
			String content = getFileContent(file);
			if (content == null) {
				return;
			}
			try {
				esClient.createDocument(getGatewayIndexForTenant(), type, name, content, true);
			} catch (Exception e) {
				logRes.logger().error("0300.9999", new Object[] { "Error while creating system policy - " + name }, e);
			}
		} else {
			logRes.logger().info("0300.0133", new Object[] { name, type, getGatewayIndexForTenant() });
		}
	}


	private boolean isDocumentExists(String type, String name) {
		try {
			// Looks in a per-type index: tenant t and folder Policy give gateway_t_policy, with
			// document type _doc.
			return esClient.documentExists(getGatewayIndexForTenant() + '_' + type.toLowerCase(), "_doc", name);
		} catch (IOException e) {
			logRes.logger().errorStackTrace(e.getMessage(), e);
			// A failed check counts as absent, so creation is still attempted.
			return false;
		}
	}

	private String getGatewayIndexForTenant() {
		return MessageFormat.format(GATEWAY_INDEX, tenantInfoProvider.getTenantId());
	}

	private String getGatewayLogIndexForTenant() {
		return MessageFormat.format(GATEWAY_LOG_INDEX, tenantInfoProvider.getTenantId());
	}

	private String getFileContent(File file) {
		try {
			// This overload reads with the platform default charset.
			return FileUtils.readFileToString(file);
		} catch (IOException e) {
			logRes.logger().errorStackTrace(e.getMessage(), e);
		}
		// Callers receive null when the file can't be read and skip that file.
		return null;
	}
}
