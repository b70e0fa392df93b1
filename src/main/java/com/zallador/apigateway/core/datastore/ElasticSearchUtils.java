/*
 * Wraps data-store client calls for index upkeep: existence checks, index and template creation,
 * mapping updates, reindexing, counting and alias repair. Many methods hand straight to the
 * client, while createTemplate and cleanupWriteIndexValueForAliases first build JSON payloads with
 * Jackson. checkForCompletion polls a reindex task until its status map reports completion, passes
 * the final status to handleTaskInfo, and then refreshes the index. handleTaskInfo logs the counts
 * and throws DataStoreException for failures other than a missing source index. The only shared
 * state is the static logger.
 */
package com.zallador.apigateway.core.datastore;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.apigateway.core.exceptions.DataStoreException;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds static helpers only; the private constructor keeps it from being instantiated.
 */
public final class ElasticSearchUtils {
    static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(ElasticSearchUtils.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    static final ILogger logger = LOG_RES.logger();
    /**
     * A poll delay for checkForCompletion, which hands its sleepInterval to Thread.sleep, so the
     * value is read as milliseconds.
     */
    public static final int SLEEP_INTERVAL = 5000;
    /**
     * Message key passed with the debug, trace and info calls here that take an argument array.
     */
    public static final String MSG_KEY = "0300.8889";
    /**
     * Key of the nested per-field mapping map that getFieldType reads.
     */
    public static final String MAPPING = "mapping";
    /**
     * Suffix that generateIndexName appends to every index name it builds.
     */
    private static final String ONE = "-000001";

    private ElasticSearchUtils(){}
    public static boolean checkIndexAlreadyExists(ElasticsearchClient esClient,String index){
        return esClient.indexExists(index);
    }
    public static boolean checkAliasAlreadyExists(GatewayDataStoreClient esClient, String alias){
        return esClient.aliasExists(alias);
    }
    /**
     * Passes null as the client's third argument, so only the name and settings are supplied.
     */
    public static boolean createIndex(ElasticsearchClient esClient, String indexName, String indexSettings) throws IOException {
        return esClient.createIndex(indexName,indexSettings,null);
    }

    public static boolean createIndex(GatewayDataStoreClient esClient, String indexName, String indexSettings, String indexMappings, String aliases) throws IOException {
        return esClient.createIndex(indexName,indexSettings,indexMappings,aliases);
    }
    /**
     * Never throws. A null or empty mapping skips the client call, and any exception from the
     * client is only logged at debug level, so callers cannot tell a failed update from a
     * successful one.
     */
    public static void updateFieldsMapping(GatewayDataStoreClient esClient,String mappingStr,
                                           String gatewayIndex){
        try {
            if(mappingStr == null || mappingStr.isEmpty()){
                logger.debug(MSG_KEY, new Object[]{"Mapping string is null or empty. Skipping mapping update for index "+gatewayIndex});
                return;
            }
            esClient.updateMappings(gatewayIndex,mappingStr);
            logger.debug(MSG_KEY,new Object[]{"Mappings updated for index "+gatewayIndex});
        } catch (Exception ex) {
            logger.debugStackTrace(() -> "Error while updating the mappings for index "+gatewayIndex,ex);
        }
    }

    public static void deleteIndex(ElasticsearchClient esClient, String indexName) throws Exception {
         esClient.deleteIndex(indexName);
    }

    public static void reindex(ElasticsearchClient esClient, String currentIndex, String targetIndex) throws Exception {
         esClient.reIndex(currentIndex,targetIndex);
    }
	
	public static Map<String, Object> getIndexSettings(GatewayDataStoreClient esClient,String indexName) throws IOException{
        return esClient.getSettings(indexName);
    }

    /**
     * Counts every document with a match-all root query and an empty second argument, then logs
     * the message followed by the count. For example, "Docs: " with 42 documents logs "Docs: 42".
     */
    public static int count(ElasticsearchClient esClient, String indexName, String printMessage) throws IOException {
        GatewayQuery.BaseQuery<Integer> query = new GatewayQuery.MatchAllQuery.MatchAllQueryBuilder().build();
        int printCount = esClient.count(indexName,"", new GatewayQuery.RootQuery.RootQueryBuilder().withQuery(query).build());
        logger.debugString(()-> printMessage + printCount);
        return printCount;
    }

    /**
     * For "gw" the result is "gw-000001" without multiIndex, and "gw_123-000001" with it when the
     * clock reads 123 ms. Calls made within the same millisecond give the same name.
     */
    public static String generateIndexName(String alasName, boolean multiIndex){
	    if(multiIndex) {
            return alasName + "_" + System.currentTimeMillis() + ONE;
        }else {
	        return alasName + ONE;
        }
    }

    //creates an index template matching all indices that start with the alias name
    public static void createTemplate(String aliasName, String mapping, String settings, GatewayDataStoreClient esClient,
            ILogger logger) {
        // The template name is lowercased, but the index pattern keeps the alias as given. Alias
        // "Gw" gives the name "template_gw" and the pattern "Gw*".
        String templateName = "template_"+aliasName.toLowerCase();
        try {
            JsonNodeFactory factory = new JsonNodeFactory(false);

            //create outer json node
            ObjectNode node = new ObjectNode(factory);

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode templateNode = new ObjectNode(factory);

            //add settings and mappings to template node
            if (CollectionUtils.neitherNullNorEmpty(settings)) {
                templateNode.set("settings", mapper.readTree(settings));
            }
            if (CollectionUtils.neitherNullNorEmpty(mapping)) {
                templateNode.set("mappings", mapper.readTree(mapping));
            }
            node.set("template", templateNode);

            //create index patterns array
            String indexPattern = aliasName + "*";
            ArrayNode arrayNode = new ArrayNode(factory).add(indexPattern);

            //add index pattern array to outer node
            node.set("index_patterns", arrayNode);

            // The payload has the form
            // {"template":{"settings":…,"mappings":…},"index_patterns":["<alias>*"]}.
            String payload = node.toString();

            //create template elasticsearch
            esClient.createTemplate(templateName,payload);
        } catch (IOException e) {
            // Only IOException is caught, and it is logged at error level with its cause. Runtime
            // exceptions from the client propagate.
            logger.errorStackTrace("Unable to create a index template with key " + templateName, e);
        }
    }
    /**
     * Waits until the reindex task completes, reports its result and refreshes the index
     *
     * @param task reindex response containing the task id
     * @throws Exception
     *
     */
    public static void checkForCompletion(IDataStoreClient esClient, long sleepInterval, String index,
        Map<String, Object> task) throws Exception
    {
        // If the response has no "task" entry, nothing is polled, but the index is still
        // refreshed.
        if (task.containsKey("task")) {
            String taskId = task.get("task").toString();
            logger.debugString(() -> "Checking status of reindex of " + index + " with task Id - " + taskId);
            // Fetches the status once before the loop, so a task that is already complete needs no
            // sleep.
            Map<String,Object> taskInfo = esClient.getTaskStatus(taskId);

            logger.trace(MSG_KEY,new Object[]{"Task status - "+taskInfo});
            boolean completed = isTaskCompleted(taskInfo);
            // There is no limit on attempts; the loop ends only when a status reports completion.
            // A null status counts as not completed. An InterruptedException from the sleep
            // propagates to the caller.
            while (!completed) {
                Thread.sleep(sleepInterval);
                logger.debugString(() -> "Checking status of reindex of " + index + " with task Id - " + taskId);
                taskInfo = esClient.getTaskStatus(taskId);

                logger.trace(MSG_KEY,new Object[]{"Task status - "+taskInfo});
                completed = isTaskCompleted(taskInfo);
            }
            // The status passed here is non-null, because isTaskCompleted returns true only for a
            // non-null map.
            handleTaskInfo(taskInfo, index);
        }
        esClient.refreshIndex(index, "");
    }

    /**
     * Checks if the supplied task has been completed.
     * @param taskInfo details of the task
     * @return boolean denoting whether task completed or not
     */
    private static boolean isTaskCompleted(Map<String, Object> taskInfo)
    {
        // String.valueOf turns a missing entry into "null", which parses as false. Boolean true,
        // or "true" in any case, counts as completed.
        return taskInfo != null && Boolean.parseBoolean(String.valueOf(taskInfo.get("completed")));
    }

    /**
     * Prints task status and throws an exception if task execution had errors
     *
     * @param taskInfo Details of task
     */
    private static void handleTaskInfo(Map<String, Object> taskInfo, String index)
        throws IOException
        {
        ObjectMapper mapper = new ObjectMapper();
        // Round-trips the map through JSON so nested values can be read with JSON Pointer paths. A
        // path that is absent gives a missing node, whose asText is empty, so its count logs as
        // blank.
        JsonNode node = mapper.readTree(mapper.writeValueAsString(taskInfo));
        JsonNode total = node.at("/task/status/total");
        JsonNode created = node.at("/task/status/created");
        JsonNode updated = node.at("/task/status/updated");
        JsonNode deleted = node.at("/task/status/deleted");

        logger.info(MSG_KEY,new Object[]{"Total number of assets to be reindex - " + total.asText()});
        logger.info(MSG_KEY,new Object[]{"Number of assets created during reindex - " + created.asText()});
        logger.info(MSG_KEY,new Object[]{"Number of assets updated during reindex - " + updated.asText()});
        logger.info(MSG_KEY,new Object[]{"Number of assets deleted during reindex - " + deleted.asText()});

        // at never returns null; the missing-node check decides whether the task reported an
        // error.
        JsonNode error = node.at("/error");
        if (error != null && !error.isMissingNode()) {
            JsonNode errorType = error.at("/type");
            JsonNode errorReason = error.at("/reason");

            logger.error(error.toString());
            // An error of type search_phase_execution_exception (in any case) throws a generic
            // failure. Otherwise, a reason whose JSON text lacks index_not_found_exception throws
            // with the type and reason. A missing source index is only logged, and the method
            // returns normally.
            if("search_phase_execution_exception".equalsIgnoreCase(errorType.asText()))
               throw new DataStoreException("Reindexing of APIs failed");
            else if(!errorReason.toString().contains("index_not_found_exception"))
                throw new DataStoreException("Error while reindexing APIs. Error type - " + errorType.asText()
                + ", reason  " + errorReason.asText());
            else {
                logger.info(MSG_KEY, new Object[]{index + " not available in source elasticsearch"});
            }
        } else {
            logger.info(MSG_KEY, new Object[]{"Reindexing completed for index - " + index});
        }
    }

    /**
     * Method to get the field type for specified fieldname
     *
     * @param mappings field mappings keyed by field name
     * @param fieldName name of the field
     */
    public static String getFieldType(Map<String, Object> mappings, String fieldName){
        // Expects the shape mappings[field]["mapping"][field]["type"]. For example,
        // {"name":{"mapping":{"name":{"type":"keyword"}}}} returns "keyword". A missing key at any
        // level returns null.
        if(mappings == null || !mappings.containsKey(fieldName))
            return null;
        Map<String,Object> fieldMapping =  (Map<String, Object>) mappings.get(fieldName);
        // Inside the try, a null entry for the field or a value of the wrong type ends as a debug
        // log and a null result.
        try {
            if(fieldMapping.containsKey(MAPPING)) {
                if(((Map<String,Object>)fieldMapping.get(MAPPING)).containsKey(fieldName)) {
                    Map<String,Object> fieldDef = (Map<String,Object>) ((Map<String,Object>)fieldMapping.get(MAPPING)).get(fieldName);
                    return (String) fieldDef.get("type");
                }
            }
        }catch(Exception ex){
            logger.debugStackTrace(()->"Error while trying to get the type for field name - "+fieldName+"- mappings - "+mappings,ex);
        }
        return null;
    }


    /**
     * For all Aliases, clean up is_write_index null values and update to true
     * @param esclient
     * @param gatewayIndexForTenant
     * @throws Exception
     */
    public static void cleanupWriteIndexValueForAliases(ElasticsearchClient esclient, String gatewayIndexForTenant) throws Exception
    {
        ObjectMapper mapper = new ObjectMapper();
        // Unknown properties are ignored when the mapper converts AliasRequest objects to JSON
        // nodes.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        List<ElasticsearchClientImpl.AliasDetail> tempAllAlias = esclient.getAllAliasDetails( gatewayIndexForTenant );
        Map<String, List<ElasticsearchClientImpl.AliasIndex>> allAlias = new HashMap<>();
        // Groups the details by alias name, keeping the client's order. For example, (a,i1,"-"),
        // (b,i2,"true"), (b,i3,"-") become a:[i1] and b:[i2,i3].
        tempAllAlias.stream().forEach(detail->{
            List<ElasticsearchClientImpl.AliasIndex> indicesList = allAlias.containsKey(detail.getAliasName())? allAlias.get(detail.getAliasName()): new ArrayList<>();
            indicesList.add( new ElasticsearchClientImpl.AliasIndex(detail.getIndexName(), detail.getWriteIndex()));
            allAlias.put( detail.getAliasName(), indicesList );
        });

        //form payload to update is_write_index to true for aliases which doesn't have write index defined
        if(allAlias.size() > 0) {
            JsonNodeFactory factory = new JsonNodeFactory(false);
            ObjectNode node = new ObjectNode(factory);
            ArrayNode arrayNode = new ArrayNode(factory);
            node.set( "actions", arrayNode );
            //check whether is_write_index is present for the alias, if not update it with true
            for(Map.Entry< String, List< ElasticsearchClientImpl.AliasIndex > > alias : allAlias.entrySet()) {
                String aliasNm = alias.getKey();
                List<ElasticsearchClientImpl.AliasIndex> indicesList = alias.getValue();
                // "-" marks an index whose write-index flag is unset. Only an alias with exactly
                // one index gets an "add" action that sets it as the write index. An alias over
                // several indices is left unchanged, and its unset entries are only logged.
                if(indicesList.size() == 1 && indicesList.get(0).getIsWriteIndex().equals( "-" )) {
                    ObjectNode addnode = new ObjectNode(factory);
                    ElasticsearchClientImpl.AliasRequest body = new ElasticsearchClientImpl.AliasRequest( aliasNm, indicesList.get( 0 ).getIndex(), true);
                    // Each action has the form {"add":<AliasRequest as JSON>}, inside the
                    // top-level "actions" array.
                    addnode.set( "add", mapper.convertValue( body, JsonNode.class ) );
                    arrayNode.add( addnode );
                }else {
                    if (indicesList.size() > 1) {
                        indicesList.stream().forEach( alia -> {
                            if (alia.getIsWriteIndex().equals( "-" )) {
                                logger.debugString( () -> "WARNING: Write Index value is not set for Index " + alia.getIndex() );
                            }
                        } );
                    }
                }
            }

            // No request is sent when no alias needs a change.
            if(arrayNode.size() != 0) {
                String payload = node.toString();
                boolean isUpdated = false;
                // A false result or an exception is reported to the caller by throwing.
                try {
                    isUpdated = esclient.updateAlias( payload );
                    if(isUpdated){
                        logger.debugString( () -> "Successfully updated is_write_index true for aliases whose is_write_index is null" );
                    }
                } catch (Exception e) {
                    logger.debugString( () -> "Error occurred while updating is_write_index true for aliases whose is_write_index is null" );
                    throw e;
                }
                // The client returned false without throwing, so the caller is told by an
                // exception.
                if(!isUpdated){
                    throw new Exception("Unable to update is_write_index true for aliases whose is_write_index is null");
                }
            }
        }
    }
 }
