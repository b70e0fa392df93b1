/*
 * Moves the gateway's Elasticsearch data into the destination tenant's indices. execute takes one
 * of two paths. When there is no source connection and no migration config, it picks a snapshot,
 * clears documents, restores the snapshot's gateway indices renamed to the destination tenant and
 * restores the default index as a restore_-prefixed copy. It then reindexes that copy into the
 * default index and deletes the copy. Otherwise it reindexes each selected source index over HTTP
 * from a remote cluster, sending analytics types to the analytics data store client when that
 * client is in use, waiting on async tasks and checking document counts. The injected typesMap and
 * index lists drive index and type selection, and reindexing the quota accumulator toggles a
 * migration-in-progress flag that is broadcast to the cluster through a notification sender which
 * also receives it.
 */
package com.zallador.apigateway.migration.handlers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.core.cluster.AbstractNotificationSender;
import com.zallador.apigateway.core.cluster.IClusterListener;
import com.zallador.apigateway.core.cluster.IClusterListenerProvider;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.datastore.AnalyticsDataStoreClient;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.datastore.ElasticsearchClientImpl;
import com.zallador.apigateway.core.exceptions.DataStoreException;
import com.zallador.apigateway.core.migration.transformation.APIGatewayVersionUtils;
import com.zallador.apigateway.is.init.handler.QuotaSurvivalInitializer;
import com.zallador.apigateway.migration.IndicesType;
import com.zallador.apigateway.migration.MigrationConfig;
import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.reports.StatusTracker;
import com.zallador.apigateway.migration.utils.MigrationProperties;
import com.zallador.apigateway.utility.dao.BackupAndRestoreFSRepository;
import com.zallador.apigateway.utility.initializer.APIGatewayUtilityStartup;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.pgmen.processors.QuotaSurvivalProcessor;
import com.zallador.pg.utils.CollectionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HostnameVerifier;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ResourceNotFoundException;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * This class handle the IS datastore(ElasticSearch) related migration
 * Takes care of the following things: 
 * 1. Restore the data / Reindex 
 */
public class ESDataStoreHandler extends Handler implements IClusterListenerProvider{

    /**
     * Suffix appended after a snapshot name in the restore messages built by restoreES.
     */
    private static final String FILE = " file";
    /**
     * Joined with a tenant name to form concrete index names; swapping "gateway_"+source tenant
     * for "gateway_"+destination tenant turns a source index into its destination, e.g.
     * gateway_a_log becomes gateway_b_log.
     */
    private static final String INDEX_PREFIX = "gateway_";
    /**
     * Template key as stored in typesMap; skipReindex compares the template recovered by reindex
     * against this and INDEX_GATEWAY.
     */
    private static final String INDEX_LICENSE = "gateway_{0}_license";
    private static final String INDEX_GATEWAY = "gateway_{0}";
    /**
     * Type names that skipReindex, handleTaskInfo and the quota hooks single out; comparisons in
     * skipReindex and handleTaskInfo are exact and case-sensitive.
     */
    private static final String TYPE_NOTIFICATION_CRITERIA = "notificationCriteria";
    private static final String TYPE_QUOTA_ACCUMULATOR = "quotaAccumulator";

	/**
	 * Types routed to the analytics data store client for reindex, task polling, refresh, alias
	 * and write-index calls, but only while that client reports it is in use; the type string must
	 * match one of these exactly.
	 */
	private static final List<String> analyticsDataTypeNames = Arrays.asList("errorevents", "lifecycleevents",
			"monitorevents", "performancemetrics", "policyviolationevents", "threatprotectionevents",
			"transactionalevents", "dashboard", "auditlogs", "log", "requestresponsetracespans", "mediatortracespan",
			"serverlogtracespans", "cachestatistics", "apiusagedetails", "licensemetrics", "monthlyaggregateddetails",
			"notificationcriteria", "notifications");

    static Logger logger = LogManager.getLogger(ESDataStoreHandler.class);

	private boolean handlerEnabled;

	/**
	 * Only stored and returned by this class; no method here reads it.
	 */
	private List<String> dependentFiles;

	/**
	 * Index template holding a "{0}" placeholder that is replaced by a tenant name; it is also the
	 * typesMap key whose types deleteTheData clears.
	 */
	private String gatewayDefaultIndex;

	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Entries may carry extra comma-separated data; replace keeps only the text before the first
	 * comma.
	 */
	private List<String> gatewayIndicesList;

	/**
	 * Core and runtime templates are picked by IndicesType in getIndicesMap, and deleteAllData
	 * clears documents from both.
	 */
	private List<String> coreIndicesList;

	private List<String> runtimeIndicesList;

    /**
     * Passed unchanged to every reIndex call on either client.
     */
    private Map<String, String> typesFields;

    /**
     * Keyed by index template with "{0}", valued by comma-separated type names. An absent key
     * makes the index be handled as one untyped index, and the number of types across all entries
     * sets the progress step size in reindex.
     */
    private Map<String, String> typesMap;

	public String getGatewayDefaultIndex() {
		return gatewayDefaultIndex;
	}

	public void setGatewayDefaultIndex(String gatewayDefaultIndex) {
		this.gatewayDefaultIndex = gatewayDefaultIndex;
    }

    public List<String> getGatewayIndicesList() {
		return gatewayIndicesList;
	}

	public void setGatewayIndicesList(List<String> gatewayIndicesList) {
		this.gatewayIndicesList = gatewayIndicesList;
    }

	public void setCoreIndicesList(List<String> coreIndicesList) {
		this.coreIndicesList = coreIndicesList;
	}

	public void setRuntimeIndicesList(List<String> runtimeIndicesList) {
		this.runtimeIndicesList = runtimeIndicesList;
	}

    public Map<String, String> getTypesFields() {
        return typesFields;
    }

    public void setTypesFields(Map<String, String> typesFields) {
        this.typesFields = typesFields;
    }

    public Map<String, String> getTypesMap() {
        return typesMap;
    }

    public void setTypesMap(Map<String, String> typesMap) {
        this.typesMap = typesMap;
    }

    @Override
    public boolean isHandlerEnabled() {
		return handlerEnabled;
	}
	
	/**
	 * Runs only on the two paths that clear destination data, and always before the deletion.
	 */
	private void runMigrationInitializer(MigrationContext ctx) throws Exception {
		MigrationHandlersUtil.runInitializers(ctx);
    }

    @Override
	public void setHandlerEnabled(boolean handlerEnabled) {
		this.handlerEnabled = handlerEnabled;
	}

    
	/**
	 * Both paths report through status; the restore path also moves the progress bar by fixed
	 * amounts, while the remote path spreads the bar's remaining range over the types.
	 */
	@Override
	public void execute(StatusTracker status, MigrationContext context) throws Exception {

        // The snapshot restore path applies only when the source connection property is null or
        // blank and no migration config is set; any other combination reindexes from a remote
        // source.
        if ((context.getSourceConnectionProperty() == null || context.getSourceConnectionProperty().trim().length() == 0) 
				&& context.getMigrationConfig() == null) {

            // An absent or blank snapshot name ends the step as failed before any data is deleted.
            String snapName = getSnapName(context);
            if(snapName == null || snapName.trim().length() == 0){
				status.addConsoleLog("Not able to find the backup to restore datastore.");
				status.setSuccess(false);
				status.setCauseOfFailure("Not able to find the backup to restore datastore.");
                return;
            }
		
			runMigrationInitializer(context);
			
			// Clear all the data from ES before restore
			deleteTheData(context);
			// Progress is advanced 5 after clearing and 60 after the restore; the reindex that
			// follows does not step the bar.
			status.getBar().stepBy(5);

			// Restore from snapshot
            restoreES(context, status, snapName);
			status.getBar().stepBy(60);

			// Reindexing after restore
			if(status.isSuccess()){
                // status.isSuccess() is set by restoreES, so reindexing runs only when the final
                // restore response was ACCEPTED or SUCCESS.
                status.addConsoleLog("Starting the reindexing process.");

                // Target comes first: the tenant's default index receives documents from the
                // restore_ copy made by restoreSnapshot.
                reindex(context, status,
						getDestGatewayIndex(context), getRestoreDestGatewayIndex(context));

				// After this block the restore_ copy is deleted even when the restore failed;
				// deleteTheIndex only logs a failure, so a missing copy does not fail the step.
				status.addConsoleLog("Reindexing process is completed");
			}

			// DELETE the restore index
			deleteTheIndex(status, context, getRestoreDestGatewayIndex(context));
		} else {			
			// With a migration config, initializers are not run and existing destination data is
			// kept, so reindexed documents are written over what is already there.
			if (context.getMigrationConfig() == null) {
				runMigrationInitializer(context);

                deleteTheData(context);
                status.getBar().stepBy(5);		
			}
			
			// Reindexes every index selected by getIndicesMap from the remote source.
			reindex(context, status);
		}	
    }

	/**
	 * Failures are logged and swallowed, so callers such as deleteAllIndices continue with the
	 * next index; the console message appears only on success.
	 */
	private void deleteTheIndex(StatusTracker status, MigrationContext ctx, String indexName) {
		try{
            logger.info("Deleting index - " + indexName);
			ctx.getEsClient().deleteIndex(indexName);
            status.addConsoleLog("Deleted index - " + indexName);
            logger.info("Deleted index - " + indexName);
        }catch(Exception e){
            logger.error("Deleting the index failed. - " + indexName, e);
        }
	}

	/**
	 * Deletes the documents, not the index, for each type listed under the default template in the
	 * tenant's default index. Each type is lowercased (e.g. accessProfiles becomes
	 * accessprofiles), and a failure on one type is logged without stopping the others.
	 */
	public void deleteTheData(MigrationContext ctx) {
		String types = typesMap.get(getGatewayDefaultIndex());
		for (String type: types.split(",")) {
			try {
				// The rendered match_all query is wrapped under a "query" key to form a
				// delete-by-query body.
				ctx.getEsClient().deleteDocuments(getDestGatewayIndex(ctx), type.toLowerCase(), String.format("{\"query\" : %s }", QueryBuilders.matchAllQuery().toString()));
			} catch (DataStoreException | ResourceNotFoundException | IOException e) {
				logger.error("Error occurred while deleting the data: ", e);
			}
		}		
    }

    /**
     * Core and runtime templates are merged in a HashSet, so a template in both lists is cleared
     * once and the order is not defined; indices themselves are kept.
     */
    public void deleteAllData(StatusTracker status, MigrationContext ctx) {
		Set<String> indicesList = new HashSet<>();
		indicesList.addAll(coreIndicesList);
		indicesList.addAll(runtimeIndicesList);
		indicesList.forEach(indexName -> {
			deleteData(ctx, indexName);
		});

        status.addConsoleLog("Cleared all the data");
    }

	/**
	 * indexName must still hold "{0}": it is resolved for the destination tenant but looked up in
	 * typesMap as the raw template.
	 */
	private void deleteData(MigrationContext ctx, String indexName) {
		String destGatewayIndex = getDestGatewayIndex(ctx, indexName);		
		String errorMsg = "Error occurred while deleting the data: ";
		String queryPayload = String.format("{\"query\" : %s }", QueryBuilders.matchAllQuery().toString());
		String types = typesMap.get(indexName);
        if (types == null) {
            /**
             * If the types are not available, we will pass null to
             * delete all the documents from the specific index.
             */
            try {
                // A null type widens the delete to every document in the resolved index.
                ctx.getEsClient().deleteDocuments(destGatewayIndex, null, queryPayload);
            } catch (DataStoreException | ResourceNotFoundException | IOException e) {
                logger.error(errorMsg, e);
            }
        } else {
            for (String type : types.split(",")) {
                try {
                    ctx.getEsClient().deleteDocuments(destGatewayIndex, type.toLowerCase(), queryPayload);
                } catch (DataStoreException | ResourceNotFoundException | IOException e) {
                    logger.error(errorMsg, e);
                }
            }
        }
    }
    
	/**
	 * Maps the response of the default-index restore to the tracker: ACCEPTED or SUCCESS marks
	 * success, while a null response or any other status marks failure with a message.
	 */
	private void restoreES(MigrationContext ctx, StatusTracker status, String name) {
        if (name != null) {
			BackupAndRestoreFSRepository fsRepo = new BackupAndRestoreFSRepository();

			// The snapshot repository is named by the destination tenant id, and waitForCompletion
			// is passed as true.
			ElasticsearchClientImpl.RestoreResponse response = restoreSnapshot(ctx, status, fsRepo, ctx.getEsClient(), ctx.getTenantInfoProvider().getTenantId(), name, true);
            if (response != null && "ACCEPTED".equalsIgnoreCase(response.getStatus())) {
                status.addConsoleLog("Restore process initiated for "+name+ FILE);
                status.setSuccess(true);
                logger.info("Restore process initiated for "+name+ FILE);
            } else if(response != null && "SUCCESS".equalsIgnoreCase(response.getStatus())){
                status.addConsoleLog("Restore process completed successfully for "+name+ FILE);
                logger.info("Restore process completed successfully for "+name+ FILE);
                status.setSuccess(true);
            }else {
                String msg = "Unable to restore  "+name+FILE;
                status.addConsoleLog(msg);
                logger.info(msg);
                status.setSuccess(false);
                status.setCauseOfFailure(msg);
            }
        } else {
			status.setSuccess(false);
            String msg = "There is no valid snapshot";
			status.setCauseOfFailure(msg);
			status.addConsoleLog(msg);
		}
	}

    /**
     * Goes through the untyped path: type "" so the main ES client is used, with the global batch
     * size and no source credentials or URL.
     */
    private void reindex(MigrationContext ctx, StatusTracker statusTracker, String targetIndex, String currentIndex) throws Exception{
		processReindex(ctx, statusTracker, currentIndex, null, null, null, targetIndex,
				ctx.getMigrationProperties().getBatchSize());	
	}

	/**
	 * A response holding "task" means an async reindex: its status is polled until completed and
	 * then checked. Without it the reindex already ran, so only a refresh is needed. The built
	 * name is for logging only, e.g. target gateway_t1 with type apis gives gateway_t1_apis.
	 */
	private void checkForCompletion(MigrationContext ctx, StatusTracker statusTracker, String targetIndex, Map<String, Object> task, String type, ReindexStatus reindexStatus) throws Exception {
        String destIndexName = CollectionUtils.neitherNullNorEmpty(type)
                ? targetIndex + "_" + type
                : targetIndex;
		if(task.containsKey("task")){		
			String taskId = task.get("task").toString();			
			logger.debug("Checking status of reindex of " + destIndexName + " with task Id - " + taskId);
			Map<String, Object> taskInfo = null;
			if (ctx.getAnalyticsDSClient().isUseAnalyticsDataStoreClient() && analyticsDataTypeNames.contains(type)) {
            	taskInfo = ctx.getAnalyticsDSClient().getTaskStatus(taskId);
        	} else {
				taskInfo = ctx.getEsClient().getTaskStatus(taskId);
			}
			logger.trace("Task status - " + taskInfo);
			// String.valueOf turns a missing "completed" entry into "null", which parses as false,
			// so polling continues.
			boolean completed = Boolean.parseBoolean(String.valueOf(taskInfo.get("completed")));
			while(!completed){
				
				// The interval is re-read on each pass; an unparseable value falls back to 5000
				// ms. There is no cap on passes, so the loop ends only when the task reports
				// completed or a call throws.
				long millis = 5000L;//default value

				try{
					millis = Long.parseLong(ctx.getMigrationProperties().getReindexStatusCheckSleepInterval());
				}catch(Exception ex){
					logger.info("Please specify valid value in migration.properties for " 
					+ "apigateway.migration.reindex.status.check.sleep.interval. Current value is - " 
					+ ctx.getMigrationProperties().getReindexStatusCheckSleepInterval());
				}
				
				Thread.sleep(millis);

				logger.debug("Checking status of reindex of " + destIndexName + " with task Id - " + taskId);
				if (ctx.getAnalyticsDSClient().isUseAnalyticsDataStoreClient() && analyticsDataTypeNames.contains(type)) {
					taskInfo = ctx.getAnalyticsDSClient().getTaskStatus(taskId);
				} else {
					taskInfo = ctx.getEsClient().getTaskStatus(taskId);
				}				
				logger.trace("Task status - " + taskInfo);
				completed = Boolean.parseBoolean(String.valueOf(taskInfo.get("completed")));
			}
			// Counts and errors are checked only after the task has finished.
			handleTaskInfo(ctx, taskInfo, targetIndex, statusTracker, type, reindexStatus);
		}	
		else{
			//Need to refresh the index as the reindexing is not done asynchronously
			if (ctx.getAnalyticsDSClient().isUseAnalyticsDataStoreClient() && analyticsDataTypeNames.contains(type)) {
				// Refreshes so the reindexed documents become visible to searches, using the same
				// client choice as the reindex.
				ctx.getAnalyticsDSClient().refreshIndex(targetIndex, type);
			} else {
				ctx.getEsClient().refreshIndex(targetIndex, type);
			}
		}
	}

	/**
	 * Round-trips the map through JSON so values can be read by JSON pointer. Missing paths give
	 * missing nodes whose text is "", so count comparisons then compare empty strings. Checks run
	 * in order: an error entry, then created versus total, then the quota accumulator's created or
	 * updated versus total, else success.
	 */
	private void handleTaskInfo(MigrationContext ctx, Map<String, Object> taskInfo, String index, StatusTracker statusTracker, String type, ReindexStatus reindexStatus) throws IOException {
		
		JsonNode node =  mapper.readTree(mapper.writeValueAsString(taskInfo));
		JsonNode total = node.at("/task/status/total");
		JsonNode created = node.at("/task/status/created");
		JsonNode updated = node.at("/task/status/updated");
		JsonNode deleted = node.at("/task/status/deleted");
        String destIndexName = CollectionUtils.neitherNullNorEmpty(type)
                ? index + "_" + type.trim()
                : index;
		logger.info("Reindex status of index - " + destIndexName);
		logger.info("Total number of assets to be reindex - " + total.asText());
		logger.info("Number of assets created during reindex - " + created.asText());
		logger.info("Number of assets updated during reindex - " + updated.asText());
		logger.info("Number of assets deleted during reindex - " + deleted.asText());		
		JsonNode error = node.at("/error");
		if(error!=null && !error.isMissingNode()){
			JsonNode errorType = error.at("/type");
			JsonNode errorReason = error.at("/reason");	
			logger.error(error.toString());		
			
			// A search-phase failure sets the reindex status directly and throws, without adding a
			// console log.
			if("search_phase_execution_exception".equalsIgnoreCase(errorType.asText())){
                String reason = "Reindexing of APIs failed";
                if (reindexStatus != null) {
                    reindexStatus.setReindexStatus("Failed. Reason - " + reason);
                }
                throw new ElasticsearchException(reason);
			}
			else{
				// The reason node's JSON text is searched, so the marker matches anywhere in the
				// reason. A missing source index is recorded but neither throws nor refreshes.
				if(errorReason.toString().contains("index_not_found_exception")){
					logger.trace("Source index not available. Hence reindex not completed");
					logger.info("Index not available in source elasticsearch");
                    if (reindexStatus != null) {
                        reindexStatus.setReindexStatus("Index not available in source elasticsearch");
                    }
                } else{
                    String reason = "Error while reindexing APIs. Error type - " 
                            + errorType.asText() + ", reason  " + errorReason.asText();
                    setStatusTrackerStatus(statusTracker, reindexStatus, reason);
                    throw new ElasticsearchException(reason);
                }
			}
        } else if(!"internalSettings".equals(type) 
                && !TYPE_QUOTA_ACCUMULATOR.equals(type)
                && !total.asText().equals(created.asText())){

			// All types but internalSettings and quotaAccumulator need created equal to total,
			// e.g. total 10 with created 7 fails here.
			String reason = "Error while reindexing APIs for index "+ index + ",type = " +
					type + ". Reason: No. of assets created is not same as total number of assets";
            setStatusTrackerStatus(statusTracker, reindexStatus, reason);
			throw new ElasticsearchException("Reindexing of APIs failed as no. of assets created is different "
					+ "than total number of assets for the index"+ index + ",type = " + type);
		} else if(TYPE_QUOTA_ACCUMULATOR.equals(type)
                && !total.asText().equals(created.asText()) && !total.asText().equals(updated.asText())) {
				
			// quotaAccumulator passes when either created or updated equals total, e.g. total 10,
			// created 0, updated 10 succeeds, since the destination may already hold those
			// documents.
			String reason = "Error while reindexing APIs for index "+ index + ",type = " +
					type + ". Reason: No. of assets created or updated is not same as total number of assets";
			setStatusTrackerStatus(statusTracker, reindexStatus, reason);
			throw new ElasticsearchException("Reindexing failed as no. of assets created or updated is different "
					+ "than total number of assets for the index"+ index + ",type = " + type);
        } else{
            // The success branch is the only one that refreshes after a finished task.
            logger.info("Reindexing completed for index - " + index + ", type = " + type);
            if (reindexStatus != null) {
                reindexStatus.setReindexStatus("Success");
            }
            statusTracker.addConsoleLog("Reindexing completed for index - " + index + ", type = " + type);
			if (ctx.getAnalyticsDSClient().isUseAnalyticsDataStoreClient() && analyticsDataTypeNames.contains(type)) {
				ctx.getAnalyticsDSClient().refreshIndex(index, type);
			} else {
				ctx.getEsClient().refreshIndex(index, type);
			}			
		}
    }
    
    /**
     * The console gets the bare reason, and the reindex status gets it behind a "Failed. Reason -
     * " prefix; a null reindexStatus is tolerated.
     */
    private void setStatusTrackerStatus(StatusTracker statusTracker, ReindexStatus reindexStatus, String reason) {
        statusTracker.addConsoleLog(reason);
        if (reindexStatus != null) {
            reindexStatus.setReindexStatus("Failed. Reason - " + reason);
        }
    }

	/**
	 * Walks the source-to-destination index map in insertion order, typed indices type by type,
	 * stepping the progress bar after each unit; an exception stops the remaining work but still
	 * logs the summary.
	 */
	private void reindex(MigrationContext ctx, StatusTracker statusTracker) throws Exception {
		MigrationProperties migrationProperties = ctx.getMigrationProperties();

		Map<String, String> indicesMap = getIndicesMap(ctx);
		Set<Map.Entry<String, String>> entries = indicesMap.entrySet();

		String srcAPIGatewayVersionStr = getSourceVersion(ctx);
		
		// Splits the bar's remaining range evenly over all types in typesMap, e.g. current 5, max
		// 100 and 19 types give (100-5)/19 = 5 per step; integer division can leave the bar short
		// of max.
		long currentStatus = statusTracker.getBar().getCurrent();
		int totalSteps = 0;			 
        for (Map.Entry<String, String> e : typesMap.entrySet()) {
            String types = e.getValue();
            if (types != null && types.trim().length() > 0) {
                String[] split = types.split(",");
                totalSteps += split.length;
            }
        }
		int steps = Math.toIntExact((statusTracker.getBar().getMax() - currentStatus)/totalSteps);

        /**
         * For API Gateway 10.5, the internal index will have separate index for each type
         * For API Gateway 10.1, all the internal types data lied under same index with document type as the type name  
         */
		boolean mapTypeToIndex = APIGatewayVersionUtils.fromString(srcAPIGatewayVersionStr)
				.compareTo(APIGatewayVersionUtils.fromString("10.5")) < 0;

		// mapTypeToIndex is true for sources older than 10.5 by APIGatewayVersionUtils ordering;
		// only typed indices use it, while untyped ones always pass true.
		try {
			for(Map.Entry<String, String> entry: entries){
				String sourceIndexName = entry.getKey();
				// Recovers the template from a source name, e.g. gateway_src_log with source
				// tenant src becomes gateway_{0}_log, used for the types lookup, skip rules and
				// batch size.
				String keyWithoutSrcName = sourceIndexName.replace(INDEX_PREFIX + migrationProperties.getSrcTenantName(), INDEX_GATEWAY);
				logger.info("Reindex started for index - " + sourceIndexName + " to index - " + entry.getValue());

                String types = typesMap.get(keyWithoutSrcName);

                if(types == null){  
                    reindexSingleIndex(ctx, statusTracker, migrationProperties, entry, sourceIndexName, keyWithoutSrcName,
                            true, "");
                    statusTracker.getBar().stepBy(steps);
                } else {
                    for(String type:types.split(",")){
                        // The skip rule is checked against the configured type name, before
                        // getSourceTypeName may rename it.
                        if (skipReindex(keyWithoutSrcName, type, ctx)) {
                            continue;
                        }
                        type = getSourceTypeName(ctx.getDestVersion(), type);
						// Start and completion hooks wrap each type; the finally ensures the quota
						// migration flag is cleared even when the reindex throws, and the
						// exception still propagates.
						onReindexStart(ctx, type);
						boolean reindexCompleted=false;
						try {
							reindexSingleIndex(ctx, statusTracker, migrationProperties, entry, sourceIndexName, keyWithoutSrcName,
									mapTypeToIndex, type);
							reindexCompleted=true;
						}
						finally {
							onReindexCompleted(ctx, type, reindexCompleted);
						}
						statusTracker.getBar().stepBy(steps);
                    }
                }
            }
		} finally {
			// Logs every recorded ReindexStatus, including partial results after a failure.
			logger.info("Reindex summary");
			ctx.getReindexStatusList().forEach(logger::info);
		}
	}

	/**
	 * Tries the typed internalSettings document first; "10.1" means that lookup got 404, so the
	 * per-type _internalsettings index layout is tried next. Each call makes one or two HTTP
	 * requests, and several methods here call it just to label log lines.
	 */
	private String getSourceVersion(MigrationContext ctx) throws IOException {
		String srcAPIGatewayVersionStr = getSourceAPIGatewayVersion(ctx, 
			ctx.getSourceURL() + "/" + INDEX_PREFIX + ctx.getSourceEsIndex() + "/internalSettings/apiGatewayVersion");

		if ("10.1".equals(srcAPIGatewayVersionStr)) {
			srcAPIGatewayVersionStr = getSourceAPIGatewayVersion(ctx, 
			ctx.getSourceURL() + "/" + INDEX_PREFIX + ctx.getSourceEsIndex() + "_internalsettings/_doc/apiGatewayVersion");
		}
		return srcAPIGatewayVersionStr;
	}

	/**
	 * A source name, with its type suffix if any, that is not an alias in the source is reindexed
	 * directly and recorded; aliases go to migrateAlias.
	 */
	private void reindexSingleIndex(MigrationContext ctx, StatusTracker statusTracker, MigrationProperties migrationProperties,
            Map.Entry<String, String> entry, String sourceIndexName, String keyWithoutSrcName, boolean mapTypeToSource,
            String type) throws Exception {

        if (!isAliasInSource(ctx, sourceIndexName, type)) {

            ReindexStatus reindexStatus = processReindex(ctx, statusTracker, mapTypeToSource, ctx.getSourceURL(),
                    ctx.getSourceESUserName(), ctx.getSourceESPasword(), sourceIndexName, type, entry.getValue(),
                    migrationProperties.getIndexBasedBatchSize(keyWithoutSrcName));
            String srcIndex = sourceIndexName;
            String destIndex = entry.getValue();
            if (type != null && type.trim().length() > 0) {
				// Status labels: with mapTypeToSource the source shows as "gateway_x [ apis ] ",
				// otherwise gateway_x_apis; the target alias is always name_type.
				srcIndex = mapTypeToSource ? srcIndex + " [ " + type.toLowerCase() + " ] "
						: srcIndex + "_" + type.toLowerCase();
				destIndex = entry.getValue() + "_" + type.toLowerCase();
            }
            reindexStatus.setSourceIndexName(srcIndex);
            reindexStatus.setTargetAliasName(destIndex);

			// The target index name is taken from the destination alias's write index, asked of
			// the same client that did the reindex.
			if (ctx.getAnalyticsDSClient().isUseAnalyticsDataStoreClient() && analyticsDataTypeNames.contains(type)) {
            	reindexStatus.setTargetIndexName(ctx.getAnalyticsDSClient().getWriteIndexForAlias(reindexStatus.getTargetAliasName()));
			} else {
				reindexStatus.setTargetIndexName(ctx.getEsClient().getWriteIndexForAlias(reindexStatus.getTargetAliasName()));
			}            
            reindexStatus.setWriteIndexInTarget(true);		

            ctx.addReindexStatus(reindexStatus);
            
        } else {
            migrateAlias(ctx, statusTracker, migrationProperties, entry, keyWithoutSrcName, type, sourceIndexName, mapTypeToSource);
        }
    }

    /**
     * Handles three cases: no backing index is skipped with only a log and no status; one backing
     * index is reindexed through the alias name; more are reindexed one by one in
     * migrateIndexOfAliases.
     */
    private void migrateAlias(MigrationContext ctx, StatusTracker statusTracker, MigrationProperties migrationProperties,
            Map.Entry<String, String> entry, String keyWithoutSrcName, String type, String sourceIndexName, boolean mapTypeToSource)
            throws Exception {

		String srcVersion = getSourceVersion(ctx);
        Map<String, ElasticsearchClientImpl.IndexAliases> aliasIndexMap = getAllIndexAssociatedToAlias(ctx, sourceIndexName, type);
        if (aliasIndexMap.isEmpty()) {
			logger.info("No index associated to the alias - " + sourceIndexName + " in source API gateway ("
				+ srcVersion + "). Hence skipping reindex for alias - " + sourceIndexName);            
        } else if (aliasIndexMap.size() <= 1) {
            logger.info("Migrating alias to alias directly as the source have only one index");
            ReindexStatus reindexStatus = processReindex(ctx, statusTracker, mapTypeToSource, ctx.getSourceURL(),
                    ctx.getSourceESUserName(), ctx.getSourceESPasword(), sourceIndexName, type, entry.getValue(),
                    migrationProperties.getIndexBasedBatchSize(keyWithoutSrcName + "_" + type.toLowerCase()));
            String srcIndex = sourceIndexName;
            String destIndex = entry.getValue();

            if (type.trim().length() > 0) {
                srcIndex = mapTypeToSource ? srcIndex + " [ " + type.toLowerCase() + " ] "
                        : srcIndex + "_" + type.toLowerCase();
                destIndex = entry.getValue() + "_" + type.toLowerCase();
            }
            reindexStatus.setSourceAliasName(srcIndex);
			reindexStatus.setTargetAliasName(destIndex);
			
			// With a single entry, its key is the real source index behind the alias.
			String srcIndexName = aliasIndexMap.entrySet().stream().findFirst().get().getKey();
			reindexStatus.setSourceIndexName(srcIndexName);

			if (ctx.getAnalyticsDSClient().isUseAnalyticsDataStoreClient() && analyticsDataTypeNames.contains(type)) {
            	reindexStatus.setTargetIndexName(ctx.getAnalyticsDSClient().getWriteIndexForAlias(reindexStatus.getTargetAliasName()));
			} else {
				reindexStatus.setTargetIndexName(ctx.getEsClient().getWriteIndexForAlias(reindexStatus.getTargetAliasName()));
			}
			reindexStatus.setWriteIndexInTarget(true);
			reindexStatus.setWriteIndexInSource(true);
			ctx.addReindexStatus(reindexStatus);
        } else {
            migrateIndexOfAliases(ctx, statusTracker, migrationProperties, entry, keyWithoutSrcName, aliasIndexMap, type);
        }
    }

    /**
     * Reindexes each backing index on its own and untyped, so the main ES client does the reindex.
     * It then points the destination alias at the new index with the write flag off, choosing the
     * client for that step by type.
     */
    private void migrateIndexOfAliases(MigrationContext ctx, StatusTracker statusTracker,
            MigrationProperties migrationProperties, Map.Entry<String, String> entry, String keyWithoutSrcName,
            Map<String, ElasticsearchClientImpl.IndexAliases> aliasIndexMap, String type) throws Exception {
		
        for (Map.Entry<String, ElasticsearchClientImpl.IndexAliases> e : aliasIndexMap.entrySet()) {
			String indexName = e.getKey();
			ElasticsearchClientImpl.IndexAliases aliasList = e.getValue();
			String sourceAlias = constructAliasName(entry.getKey(), type);
			logger.info("Source Alias name - " + sourceAlias);
            String destAlias = constructAliasName(entry.getValue(), type);
			logger.info("dest alias name - " + destAlias);
            // Keeps the rest of the name and swaps the tenant, e.g. gateway_src_events_1 becomes
            // gateway_dst_events_1 for tenants src and dst.
            String destIndexName = indexName.replace(INDEX_PREFIX + migrationProperties.getSrcTenantName(), INDEX_PREFIX + ctx.getTenantInfoProvider().getTenantId());
            logger.info("Reindexing source gateway index- " + indexName + " to target gateway index - " + destIndexName);
            ReindexStatus reindexStatus = processReindex(ctx, statusTracker, indexName, ctx.getSourceURL(),
                    ctx.getSourceESUserName(), ctx.getSourceESPasword(), destIndexName,
                    migrationProperties.getIndexBasedBatchSize(keyWithoutSrcName));

            try {
				reindexStatus.setSourceAliasName(sourceAlias);
				reindexStatus.setTargetAliasName(destAlias);
				reindexStatus.setSourceIndexName(indexName);
				reindexStatus.setTargetIndexName(destIndexName);
                reindexStatus.setWriteIndexInTarget(false);
                // The source write flag is copied from the alias metadata; if the alias entry is
                // absent, the exception is caught below and logged while the status is still
                // recorded.
                reindexStatus.setWriteIndexInSource(aliasList.getAliases().get(sourceAlias).isWriteIndex());

                try {
					if (ctx.getAnalyticsDSClient().isUseAnalyticsDataStoreClient()
							&& analyticsDataTypeNames.contains(type)) {
						ctx.getAnalyticsDSClient().createIndexAlias(destIndexName, destAlias, false);
					} else {
						ctx.getEsClient().createIndexAlias(destIndexName, destAlias, false);
					} 
                } catch (DataStoreException dx) {
                    // A 404 from alias creation is taken to mean no destination index was created
                    // for an empty source; other status codes leave the status unchanged.
                    if (dx.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                        reindexStatus.setReindexStatus("Index not created in target as the source index have 0 records");
                    }
                }
            } catch (Exception ex) {
                logger.error("Error while setting the status of reindex for index - " + indexName + " to "
						+ destIndexName + " message - " + ex.getMessage(), ex);
            }

            // Added whether or not the alias step succeeded.
            ctx.addReindexStatus(reindexStatus);
        }
    }

    /**
     * Reindex a particular index
     */
    private ReindexStatus processReindex(MigrationContext ctx, StatusTracker statusTracker, boolean mapTypeToIndex,
            String sourceURL, String sourceESUserName, String sourceESPasword, String sourceIndexName, String type,
			String destIndexName, String indexBasedBatchSize) throws Exception {
		// Creates the status, runs reIndex on the client chosen by type and lets
		// checkForCompletion fill in the outcome; callers set the index and alias names
		// afterwards.
		ReindexStatus reindexStatus = new ReindexStatus();
		if (ctx.getAnalyticsDSClient().isUseAnalyticsDataStoreClient() && analyticsDataTypeNames.contains(type)) {
			Map<String, Object> task = ctx.getAnalyticsDSClient().reIndex(sourceURL, sourceESUserName,
					sourceESPasword, sourceIndexName, type, mapTypeToIndex, typesFields,
					destIndexName, indexBasedBatchSize, true);
			checkForCompletion(ctx, statusTracker, destIndexName, task, type, reindexStatus);
		} else {
			Map<String, Object> task = ctx.getEsClient().reIndex(sourceURL, sourceESUserName,
					sourceESPasword, sourceIndexName, type, mapTypeToIndex, typesFields,
					destIndexName, indexBasedBatchSize, true);
			checkForCompletion(ctx, statusTracker, destIndexName, task, type, reindexStatus);
		}
		return reindexStatus;
    }

    private ReindexStatus processReindex(MigrationContext ctx, StatusTracker statusTracker, String sourceIndexName, String sourceURL,
            String sourceESUserName, String sourceESPasword, String destIndexName, String indexBasedBatchSize)
            throws Exception {

        // Untyped overload: type "" never matches the analytics list, so the main ES client is
        // always used, with mapTypeToIndex false.
        return processReindex(ctx, statusTracker, false, sourceURL, sourceESUserName, sourceESPasword, sourceIndexName, "",
                destIndexName, indexBasedBatchSize);
    }

    /**
     * Sends a HEAD to /_alias/name; only a 200 counts as an alias, so errors or connection
     * failures are logged and the index is treated as a plain index.
     */
    private boolean isAliasInSource(MigrationContext ctx, String indexName, String type) throws IOException {
		String srcVersion = getSourceVersion(ctx);
        String aliasName = constructAliasName(indexName, type);

		logger.info("Checking index - " + aliasName + " is an alias in source API gateway (" + srcVersion + ")");
        HttpHead headRequest = new HttpHead(ctx.getSourceURL() + "/_alias/" + aliasName);
        boolean isAlias = false;
        try (CloseableHttpClient httpClient = getSourceESClient(ctx);
                CloseableHttpResponse response = httpClient.execute(headRequest)) {
			logger.trace("Response status for checking index name is an alias - " +
					response.getStatusLine().getStatusCode() + ", " + response.getStatusLine().getReasonPhrase());
			isAlias = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
        } catch (Exception ex) {
			logger.error("Exception while checking index -" + aliasName + " is an alias in source API gateway(" + srcVersion + ")" +
					". Message - " + ex.getMessage(), ex);
		}
		logger.info("Index - " + aliasName + " is alias ? " + isAlias);
        return isAlias;
    }

    /**
     * For example, gateway_a_x with type Apis gives gateway_a_x_apis; a null or empty type leaves
     * the name unchanged.
     */
    private String constructAliasName(String indexName, String type) {
        return indexName + (CollectionUtils.neitherNullNorEmpty(type) ? "_" + type.toLowerCase() : "");
    }

	/**
	 * Gets the alias from the source and returns its backing indices keyed by index name. A
	 * non-200 response or an empty body yields an empty map, while request or parse errors are
	 * rethrown as IOException.
	 */
	private Map<String, ElasticsearchClientImpl.IndexAliases> getAllIndexAssociatedToAlias(MigrationContext ctx, String indexName, String type)
			throws IOException {
		String srcVersion = getSourceVersion(ctx);

        String aliasName = constructAliasName(indexName, type);

		logger.info("Getting the list of index for the alias -  " + aliasName
				+ " on source API Gateway (" + srcVersion + ")");
        HttpGet getRequest = new HttpGet(ctx.getSourceURL() + "/_alias/" + aliasName);
        try (CloseableHttpClient httpClient = getSourceESClient(ctx);
                CloseableHttpResponse response = httpClient.execute(getRequest)) {
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The get-alias response is an object keyed by index name, each value holding that
				// index's aliases with their write-index flags.
				Map<String, ElasticsearchClientImpl.IndexAliases> indexAliasesMap = mapper.readValue(response.getEntity().getContent(),
						new TypeReference<Map<String, ElasticsearchClientImpl.IndexAliases>>() {
				});

                if (indexAliasesMap != null && !indexAliasesMap.isEmpty()) {
                    logger.info("Number of index associated to alias - " + aliasName + " is " + indexAliasesMap.size());
                    return indexAliasesMap;
                } else {
					logger.info("No index associated to alias - " + aliasName);
				}
			} else {
				logger.info("Unexpected response received for the query for alias - " + aliasName);
				logger.info("Response status - " + response.getStatusLine().getStatusCode() + ", "
						+ response.getStatusLine().getReasonPhrase());
				logger.info("Response - " + IOUtils.toString(new InputStreamReader(
						response.getEntity().getContent(), StandardCharsets.UTF_8)));
			}
        } catch (Exception ex) {
			logger.error("Error while getting the list of indices for alias - " + aliasName
					+ " from source API gateway (" + srcVersion + ")" +". Message -" + ex.getMessage(), ex);
			throw new IOException("Error while getting the list of indices for alias - " + aliasName, ex);
		}

        return Collections.emptyMap();
    }

    /**
     * This is to determine if reindex need to be skipped for the type passed 
     * @param indexTemplate template of the index 
     * @param type type name
     * @return true -> skip reindex for that type, false -> no skip for that type
     */
    private boolean skipReindex(String indexTemplate, String type, MigrationContext ctx) {
		// Without a migration config nothing is skipped, so the restore-style full migration keeps
		// every type.
		MigrationConfig migrationConfig = ctx.getMigrationConfig();
		if (migrationConfig == null) {
			return false;
		}
        // License template: CORE keeps only notificationCriteria, while LOGSEVENTS and
        // ANALYTICSANDLOGS keep all but it. Gateway template: CORE drops quotaAccumulator and
        // those two keep only it. ALL and other templates skip nothing.
        if (indexTemplate.equals(INDEX_LICENSE)) {
            if (IndicesType.CORE == migrationConfig.getIndicesType()) {
                return !type.equals(TYPE_NOTIFICATION_CRITERIA);
            } else if (IndicesType.LOGSEVENTS == migrationConfig.getIndicesType()
                    || IndicesType.ANALYTICSANDLOGS == migrationConfig.getIndicesType()) {
                return type.equals(TYPE_NOTIFICATION_CRITERIA);
            }
        }
        if (indexTemplate.equals(INDEX_GATEWAY)) {
            if (IndicesType.CORE == migrationConfig.getIndicesType()) {
                return type.equals(TYPE_QUOTA_ACCUMULATOR);
            } else if (IndicesType.LOGSEVENTS == migrationConfig.getIndicesType()
                    || IndicesType.ANALYTICSANDLOGS == migrationConfig.getIndicesType()) {
                return !type.equals(TYPE_QUOTA_ACCUMULATOR);
            }
        }
        return false;
    }

	/**
	 * Gets the source and target dest gateway indices for migration
	 * 
	 * @param ctx migration context
	 * @return map of source and target dest gateway indices
	 */
	private Map<String, String> getIndicesMap(MigrationContext ctx) {
        // No config or ALL selects core then runtime indices; CORE and the two runtime types
        // select one list, and any other type leaves the map empty. Templates are filled with the
        // source tenant, e.g. gateway_{0}_log with source a and destination b maps gateway_a_log
        // to gateway_b_log.
        MigrationProperties migrationProperties = ctx.getMigrationProperties();
        MigrationConfig migrationConfig = ctx.getMigrationConfig();
        // Use LinkedHashSet to maintain the order of insertion
        Set<String> indicesList = new LinkedHashSet<>();
        if (migrationConfig == null || IndicesType.ALL == migrationConfig.getIndicesType()) {
            indicesList.addAll(getCoreGatewayIndices(migrationProperties.getSrcTenantName()));
            indicesList.addAll(getRuntimeGatewayIndices(migrationProperties.getSrcTenantName()));
		} else {
			IndicesType indicesType = migrationConfig.getIndicesType();
			if (IndicesType.CORE == indicesType) {
                indicesList.addAll(getCoreGatewayIndices(migrationProperties.getSrcTenantName()));
			} else if (IndicesType.LOGSEVENTS == indicesType
                    || IndicesType.ANALYTICSANDLOGS == indicesType) {
                indicesList.addAll(getRuntimeGatewayIndices(migrationProperties.getSrcTenantName()));
            }
        }

		/**
		 * Key - Source Gateway index
		 * Value - Destination Gateway index
		 */
        return indicesList.stream()
                .collect(
                        Collectors.toMap(String::toString, 
                                s -> s.replace(INDEX_PREFIX + migrationProperties.getSrcTenantName(),
                                        INDEX_PREFIX + ctx.getTenantInfoProvider().getTenantId()),
                        (u, v) -> {
                            // The set has already removed duplicates, so this merge function never
                            // runs; LinkedHashMap keeps the set's order for reindex.
                            throw new IllegalStateException(String.format("Duplicate key %s", u));
                        },
                        LinkedHashMap::new));
    }

    private String getSourceAPIGatewayVersion(MigrationContext ctx, String url) throws IOException {
        
        HttpGet request = new HttpGet(url);
        try (CloseableHttpClient httpClient = getSourceESClient(ctx);
                CloseableHttpResponse response = httpClient.execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    String resultStr = EntityUtils.toString(entity);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> result = new ObjectMapper().readValue(resultStr, Map.class);
                    Object source = result.get("_source");
                    if (source != null) {
                        String version = ((Map<String, String>) source).get("apiGWSystemVersion");
                        if (version != null) {
                            String[] versionArray = version.split("\\.");
                            /**
                             * Only the first two parts of the version are used.
                             * Eg 10.3
                             */
                            return versionArray[0] + "." + versionArray[1];
                        }
                    }
                }
            } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
                return "10.1";
            }
        }
        // Fallback when the version could not be determined
        return "10.5";
    }

    /**
     * Builds a new client per call that the caller closes. Credentials apply to any host only when
     * a user name is set, and hostname checks are done only when the context asks for them;
     * NoopHostnameVerifier accepts any host name.
     */
    private CloseableHttpClient getSourceESClient(MigrationContext ctx) throws IOException {
        CredentialsProvider provider = new BasicCredentialsProvider();
        String sourceESUserName = ctx.getSourceESUserName();
        if (sourceESUserName != null && !sourceESUserName.isEmpty()) {
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(sourceESUserName,
                    ctx.getSourceESPasword());
            provider.setCredentials(AuthScope.ANY, credentials);
        }
        HostnameVerifier hostnameVerifier = ctx.hasSourceHostNameVerifier() ? new DefaultHostnameVerifier()
                : new NoopHostnameVerifier();

        return HttpClientBuilder.create()
                .setDefaultCredentialsProvider(provider)
                .setSSLHostnameVerifier(hostnameVerifier)
                .build();
    }
	
	/**
	 * Get the source type name.
	 * For a 10.5 destination, accessprofiles maps to accessProfiles.
	 * 
	 * @param destVersion destination version
	 * @param type        type name
	 * @return type name
	 */
	private String getSourceTypeName(String destVersion, String type) {
		// Only the exact lowercase name accessprofiles is changed, and only when the destination
		// version starts with 10.5.
		if (destVersion != null && destVersion.startsWith("10.5") && type.equals("accessprofiles")) {
			return "accessProfiles";
		}
		return type;
	}

    /**
     * Resolves every gateway template for the destination tenant.
     */
    public List<String> getAllGatewayIndices(MigrationContext context) {
        String destTenantName = context.getTenantInfoProvider().getTenantId();
        return getAllGatewayIndices(destTenantName);
    }

    private List<String> getAllGatewayIndices(String destTenantName) {
        return replace(getGatewayIndicesList(), destTenantName);
    }

    private List<String> getCoreGatewayIndices(String destTenantName) {
        return replace(coreIndicesList, destTenantName);
    }

    private List<String> getRuntimeGatewayIndices(String destTenantName) {
        return replace(runtimeIndicesList, destTenantName);
    }

    /**
     * Collect keeps encounter order despite the parallel stream, so results follow the configured
     * list order.
     */
    private List<String> replace(List<String> indicesList, String destTenantName) {
		/**
		 * Line of content will be like this - gateway_{0}_transactionalevents,pipedTransactionEvent
		 */
        return indicesList.parallelStream().map(x -> x.split(",")[0].replace("{0}", destTenantName))
                .collect(Collectors.toList());
    }

    /**
     * Deletes every index from the main ES client's listing whose name starts with the tenant's
     * default index, e.g. gateway_t1 also matches gateway_t1_log. The host in the message is the
     * first configured host without its port, taken from ES hosts before analytics hosts.
     */
    public void deleteAllIndices(StatusTracker statusTracker, MigrationContext ctx) throws Exception {
		ElasticsearchClient esClient = ctx.getEsClient();
		List<String> hosts = new ArrayList<>(esClient.getEsConfiguration().getHosts());
		if (ctx.getAnalyticsDSClient().isUseAnalyticsDataStoreClient()) {
			AnalyticsDataStoreClient client = ctx.getAnalyticsDSClient();
			hosts.addAll(client.getAnalyticsDataStoreConfiguration().getHosts());
		}
        String host = "";
        if (hosts != null && !hosts.isEmpty()) {
            host = hosts.get(0).split(":")[0];
        }
        statusTracker.addConsoleLog(
                "Deleting all the indices for tenant - " + ctx.getDestESIndex() + " from host - " + host + ". ");

		String destGatewayIndex = getDestGatewayIndex(ctx);
		esClient.listAllIndices().stream().filter(x -> x.startsWith(destGatewayIndex))
				.forEach((index) -> {
                    statusTracker.addConsoleLog("Deleting all the indices - " + index);
					deleteTheIndex(statusTracker, ctx, index);
				});
    		
    }

    /**
     * Needs both the repository and snapshot to exist. Destination indices are closed first
     * because Elasticsearch restores only over closed indices. Each gateway index is then restored
     * under its destination name, and the default index is restored to the restore_ copy and
     * opened. Only the default-index response is returned, and a failure anywhere returns null.
     */
    private ElasticsearchClientImpl.RestoreResponse restoreSnapshot(MigrationContext context, StatusTracker statusTracker,
            BackupAndRestoreFSRepository fsRepo, ElasticsearchClient client, String repositoryName, String snapshotName, boolean waitForCompletion) {
		ElasticsearchClientImpl.RestoreResponse restoreSnapshotResponse = null;
		try {
			if (fsRepo.checkRepositoryExist(client, repositoryName) && fsRepo.checkSnapshotExist(client, repositoryName, snapshotName)) {
				Map<String, String> indices = getAllGatewayIndices(context.getMigrationProperties().getSrcTenantName())
                        .stream().collect(Collectors.toMap(String::toString,
                                s -> s.replace(context.getMigrationProperties().getSrcTenantName(), context.getTenantInfoProvider().getTenantId())));
				
				// close the indices before restore
				indices.values().forEach(index -> closeIndices(client, index));
				
				// An exception for one index is rethrown as IllegalStateException, which ends the
				// loop and reaches the outer catch, so later indices are not restored.
				indices.forEach((key, value) -> {
					ElasticsearchClientImpl.RestoreRequest restoreRequest = new ElasticsearchClientImpl.RestoreRequest();
					restoreRequest.setIndices(Arrays.asList(key));
					restoreRequest.setRenamePattern(key);
					restoreRequest.setRenameReplacement(value);
					restoreRequest.setIncludeGlobalState(false);
					ElasticsearchClientImpl.RestoreResponse restoreResponse = null;
					try {
                        restoreResponse = client.restoreSnapShot(repositoryName, snapshotName, restoreRequest, waitForCompletion);
					} catch (Exception e) {
						logger.error("Error while restoring index - " + key, e);
						throw new IllegalStateException("Error while restoring index - " + key, e);
					}
					if(restoreResponse != null){
						String status = restoreResponse.getStatus();
						if ("ACCEPTED".equalsIgnoreCase(status)) {
							statusTracker.addConsoleLog("Restore process initiated for indices - " + value);
							logger.info("Restore process initiated for indices - " + value);
						} else if ("SUCCESS".equalsIgnoreCase(status)) {
							statusTracker.addConsoleLog("Restore process success for indices - " + value);
							logger.info("Restore process success for indices - " + value);				
						} else {
							statusTracker.addConsoleLog("Unable to restore indices - " + value);
							logger.info("Unable to restore indices - " + value);
						}
					}
				});
				
				String srcGatewayTenant = getSourceGatewayTenantIndex(context);
				String destGatewayTenant = getRestoreDestGatewayIndex(context);
				ElasticsearchClientImpl.RestoreRequest request = new ElasticsearchClientImpl.RestoreRequest();
				request.setIndices(Arrays.asList(srcGatewayTenant));
				// Anchors the regex so only the exact default index is renamed, not other indices
				// sharing its prefix.
				request.setRenamePattern("^" + srcGatewayTenant + "$");
				request.setRenameReplacement(destGatewayTenant);
				request.setIncludeGlobalState(false);

                restoreSnapshotResponse = client.restoreSnapShot(repositoryName, snapshotName, request,
                        waitForCompletion);
				//open the newly created index
				fsRepo.openIndices(true, client, destGatewayTenant);
			} else {
				// Both existence checks are repeated only to log which one failed; the null
				// response makes restoreES report failure.
				if (!fsRepo.checkRepositoryExist(client, repositoryName))
					logger.info("\n\n Repository not exists unable to restore.");
				else if (!fsRepo.checkSnapshotExist(client, repositoryName, snapshotName)) {
					logger.info("\n\n Snapshot not exists unable to restore.");
				}
			}
		} catch (Exception ex) {
			logger.error("Error occurred: ", ex);
			return null;
		}
		return restoreSnapshotResponse;
	}

	/**
	 * Prefixes the gateway default index with restore_.
	 */
	private String getRestoreDestGatewayIndex(MigrationContext context) {
		// For a template such as gateway_{0} and tenant t1 this gives restore_gateway_t1.
		return "restore_" + getGatewayDefaultIndex().replace("{0}",
                context.getTenantInfoProvider().getTenantId());
    }

	public String getDestGatewayIndex(MigrationContext context) {
		return getDestGatewayIndex(context, getGatewayDefaultIndex());
    }

	/**
	 * Accepts any template containing "{0}" and fills in the destination tenant id.
	 */
	public String getDestGatewayIndex(MigrationContext context, String indexName) {
		return indexName.replace("{0}", context.getTenantInfoProvider().getTenantId());
    }
    
	/**
	 * Names the default index as the snapshot stores it, under the source tenant.
	 */
	private String getSourceGatewayTenantIndex(MigrationContext context) {
		return getGatewayDefaultIndex().replace("{0}",
                context.getMigrationProperties().getSrcTenantName());
    }

    /**
     * Errors, such as for an index not yet present, are swallowed and logged only in debug mode,
     * so the restore continues.
     */
    public void closeIndices(ElasticsearchClient client, String indexName) {
        try {
			client.closeIndex(new String[] { indexName });
        } catch (Exception e) {
            if (APIGatewayUtilityStartup.DEBUG) {
                logger.error("Error occurred: ", e);
            }
        }
		
    }
	
	/**
	 * An explicit backup name matched case-insensitively wins at once. Otherwise the snapshot with
	 * the latest end time is chosen, e.g. end times 100, 300 and 200 pick the second, and if none
	 * is above 0 the first listed is used. A lookup error or empty list returns null.
	 */
	private String getSnapName(MigrationContext context) {
		ArrayList<String> snapshotList = new ArrayList<>();
		List<ElasticsearchClientImpl.SnapShotInfo> snapshotInfo = null;
		try {
			snapshotInfo = context.getEsClient().getAllSnapShot(context.getTenantInfoProvider().getTenantId());
		} catch (Exception e) {
			logger.error("Not able to find the repository/snapshot ", e);
			return null;
		}
		if (snapshotInfo != null && !snapshotInfo.isEmpty()) {
			long createdTime= 0;
			String latestSnapShotName = null;
			for (ElasticsearchClientImpl.SnapShotInfo snapshot : snapshotInfo) {
				String name = snapshot.getSnapshot();
				if(context.getEdsBkpName() != null
				&& context.getEdsBkpName().equalsIgnoreCase(name)){
					return name;
				}

				if(createdTime < snapshot.getEnd_time_in_millis()){
					createdTime = snapshot.getEnd_time_in_millis();
					latestSnapShotName = name;
				}
				logger.info("Snapshot found: "+name);
				snapshotList.add(name);
			}
			
			return (latestSnapShotName == null) ? snapshotList.get(0) : latestSnapShotName; 
		}
		return null;
	}

	/**
	 * The condition matches onReindexStart, so every flag set there is cleared here. The quota is
	 * restored only after a successful reindex, but the flag is reset and broadcast either way.
	 */
	private void onReindexCompleted(MigrationContext ctx, String type, boolean success) {
		MigrationConfig mConfig = ctx.getMigrationConfig();
		if (TYPE_QUOTA_ACCUMULATOR.equalsIgnoreCase(type)
				&& (mConfig != null && mConfig.isOriginREST())
				&& (IndicesType.LOGSEVENTS == mConfig.getIndicesType()
				|| IndicesType.ANALYTICSANDLOGS == mConfig.getIndicesType()
				|| IndicesType.ALL == mConfig.getIndicesType())) {
			QuotaSurvivalInitializer quotaSurvivalInitializer = (QuotaSurvivalInitializer) BeanConfigUtil
					.getInstance().getBean("QuotaSurvivalInitializer");
			if (success)
				quotaSurvivalInitializer.restoreQuota();
			QuotaSurvivalProcessor.getInstance().setMigrationInProgress(false);
			sendClusterNotification(false);
    	}
	}

	/**
	 * Only for quotaAccumulator (case-insensitive), a REST-originated config and the LOGSEVENTS,
	 * ANALYTICSANDLOGS or ALL indices types; it sets the flag locally and on other nodes.
	 */
	private void onReindexStart(MigrationContext ctx, String type) {
		MigrationConfig mConfig = ctx.getMigrationConfig();
		if (TYPE_QUOTA_ACCUMULATOR.equalsIgnoreCase(type)
				&& (mConfig != null && mConfig.isOriginREST())
				&& (IndicesType.LOGSEVENTS == mConfig.getIndicesType()
				|| IndicesType.ANALYTICSANDLOGS == mConfig.getIndicesType()
				|| IndicesType.ALL == mConfig.getIndicesType())) {
			QuotaSurvivalProcessor.getInstance().setMigrationInProgress(true);
			sendClusterNotification(true);
		}
	}


	@Override
	public List<String> getDependentFiles() {
		return dependentFiles;
	}

	@Override
	public void setDependentFiles(List<String> dependentFiles) {
		this.dependentFiles = dependentFiles;
	}

	/**
	 * Copies files and subdirectories recursively, overwriting existing files in 1 KB chunks until
	 * read returns 0 or -1. Directory creation failures are only traced, since the directory may
	 * already exist.
	 */
	public void copyDirectory(File sourceLocation, File destLocation, StatusTracker status) throws IOException {
		if (!destLocation.getParentFile().mkdirs()) {
			logger.trace("Creating the parent directory failed: " + destLocation.getAbsolutePath());
		}
		if (sourceLocation.isDirectory()) {
			if (!destLocation.exists()) {
				if (!destLocation.mkdir()) {
					logger.trace("Creation of directory " + destLocation.getAbsolutePath() + " failed.");
				}
			}
			String[] children = sourceLocation.list();
			if (children != null && children.length > 0) {
				for (int i = 0; i < children.length; i++) {
					File destFile = new File(destLocation, children[i]);
					copyDirectory(new File(sourceLocation, children[i]), destFile, status);
				}
			}
		} else {
			String srcName = sourceLocation.getName();
			try (InputStream in = new FileInputStream(sourceLocation); OutputStream out = new FileOutputStream(destLocation, false)) {
				logger.trace("Copied: " + destLocation + File.separator + srcName);
				byte[] buf = new byte[1024];
				int len;
				do {
					len = in.read(buf);
					if (len > 0) {
						out.write(buf, 0, len);
					}
				} while (len > 0);
			}
		}
	}
	
	/**
	 * Entries whose canonical path leaves the output folder, such as ../x, are skipped. Names
	 * ending in "/" become directories and files are overwritten. An IOException stops extraction,
	 * leaving any files already written, and is rethrown unchecked.
	 */
	public void unZip(String zipFileSrc, String outputFolder) {
		try (ZipFile zipFile = new ZipFile(zipFileSrc)) {
			// Path.startsWith compares whole name elements, so a sibling folder such as out2 does
			// not count as inside out.
			Path basePath = new File(outputFolder, "").getCanonicalFile().toPath();
			Enumeration<?> enu = zipFile.entries();
			while (enu.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry) enu.nextElement();

				String name = zipEntry.getName();
				File file = new File(outputFolder, name);
				if (!file.getCanonicalFile().toPath().startsWith(basePath)) {
					logger.debug("Skipping zip entry outside of the output folder: " + name);
					continue;
				}
				if (name.endsWith("/")) {
					file.mkdirs();
					continue;
				}

				File parent = file.getParentFile();
				if (parent != null) {
					if (!parent.mkdirs()) {
						logger.trace("Error in creating directory: " + parent.getAbsolutePath());
					}
				}

				try (InputStream is = zipFile.getInputStream(zipEntry)) {
					try (FileOutputStream fos = new FileOutputStream(file, false)) {
						byte[] buf = new byte[1024];
						int len;
						do {
							len = is.read(buf);
							if (len > 0) {
								fos.write(buf, 0, len);
							}
						} while (len > 0);
					}
				}
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new UncheckedIOException(e);
		}
	}
		
	/**
	 * Property key shared by sendClusterNotification and the receiving notifyUpdate.
	 */
	private static final String MIGRATION_PROGRESS = "MIGRATION_PROGRESS";
	
	/**
	 * One instance both sends updates and, through getNotificationListeners, receives them.
	 */
	private final MigrationProgressNotificationSender notificationSender = new MigrationProgressNotificationSender();

	/**
	 * Receiving nodes copy the flag into their QuotaSurvivalProcessor; a create is handled as an
	 * update and a delete does nothing.
	 */
	private class MigrationProgressNotificationSender extends AbstractNotificationSender {
		private MigrationProgressNotificationSender() {
			super(NotifierType.ES_DATASTORE_HANDLER);
		}

		@Override
		public void notifyCreate(NotifyData notifyData) {
			notifyUpdate(notifyData);
		}

		@Override
		public void notifyUpdate(NotifyData notifyData) {
			// Reads the Boolean that sendClusterNotification stored under MIGRATION_PROGRESS.
			Boolean status = (Boolean) notifyData.getProperty(MIGRATION_PROGRESS);
			QuotaSurvivalProcessor.getInstance().setMigrationInProgress(status);
		}

		@Override
		public void notifyDelete(NotifyData notifyData) {

		}
		
	}

	/**
	 * Builds a new list on each call holding the single shared sender.
	 */
	@Override
	public Collection<IClusterListener> getNotificationListeners() {
		Collection<IClusterListener> listeners = new ArrayList<>();
		listeners.add(notificationSender);
		return listeners;
	}

	/**
	 * Checks cluster synchronization first, then sends an update whose MIGRATION_PROGRESS property
	 * carries the flag.
	 */
	private void sendClusterNotification(boolean isMigrationInProgress) {
		notificationSender.checkAliveClusterSynchronization();
		NotifyData notifyData = new NotifyData(notificationSender.getType(), MIGRATION_PROGRESS);
		notifyData.setProperty(MIGRATION_PROGRESS, isMigrationInProgress);
		notificationSender.sendUpdateNotification(notifyData);
	}
}
