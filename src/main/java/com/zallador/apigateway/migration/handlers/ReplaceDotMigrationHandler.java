/*
 * Rewrites stored gateway documents so that every map key containing "#!" uses "." instead,
 * working index by index over one tenant's Elasticsearch indices. execute builds the exclusion
 * list and the tenant prefix, then replaceToDot pages through each remaining index with a scroll
 * search. findAndReplace turns each hit into a map, and replaceDot renames its keys recursively.
 * Documents that changed are queued into a bulk request that rewrites them in place. The fields
 * elasticsearchClient and tenantName must be set by execute before replaceToDot or getDocuments
 * run, and updateMap records which type:id pairs had a key renamed so unchanged documents are not
 * written.
 */
package com.zallador.apigateway.migration.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.operations.BulkResponse;
import com.zallador.apigateway.api.model.operations.Item;
import com.zallador.apigateway.core.datastore.DataStoreSearchResult;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.reports.StatusTracker;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.common.xcontent.XContentType;

public class ReplaceDotMigrationHandler extends Handler {
    public static final String BEAN_NAME = "replaceDotMigrationHandler";

    private static final ILoggingResources logRes = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(ReplaceDotMigrationHandler.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    private static final ILogger logger = logRes.logger();

    private ElasticsearchClient elasticsearchClient;
    public static final String HASH_BANG = "#!";
    public static final String DOT = ".";
    public static final String GATEWAY_INDEX = "gateway_{0}";
    public static final String TRACER = "tracespan";
    public static final String AUDITLOG = "auditlog";

    ObjectMapper objectMapper = new ObjectMapper();

    private String tenantName;
    private boolean enabled; //Decides whether or not to run this handler.
    private int batchSize;
    private boolean excludeTracer;
    private boolean excludeAuditLog;
    private String excludeIndices;
    private String scrollTimeout;
    /**
     * Keyed by "type:id"; an entry set to true means replaceDot renamed at least one key in that
     * document, which is what findAndReplace checks before queuing a write.
     */
    private HashMap<String, Boolean> updateMap = new HashMap<>();

    /**
     * Substrings matched against index names in replaceToDot; an index whose name contains any of
     * them is skipped. It is static, so all instances of the handler share one list.
     */
    static List<String> excludeIndicesList = new ArrayList<>();


    @Override
    public void execute(StatusTracker status, MigrationContext context) throws Exception {
        try {
            logger.infoString(() -> "ReplaceDot process started...");
            elasticsearchClient = context.getEsClient();
            // Yields the tenant prefix, e.g. tenant id "t1" gives "gateway_t1"; index names are
            // later expected to start with this prefix followed by "_".
            tenantName = MessageFormat.format(GATEWAY_INDEX, context.getTenantInfoProvider().getTenantId());

            // Guards getNumberOfPages, which divides by the batch size and would fail on zero; the
            // early return leaves the status tracker untouched.
            if(batchSize <= 0) {
                logger.errorString(() -> "Batch size must be greater than 0.");
                return;
            }

            excludeIndicesList.add("analytics");

            if(isExcludeTracer()) {
                excludeIndicesList.add(TRACER);
            }

            if(isExcludeAuditLog()) {
                excludeIndicesList.add(AUDITLOG);
            }

            if(getExcludeIndices() != null && !getExcludeIndices().isEmpty()) {
                // excludeIndices is a comma-separated list; split keeps surrounding spaces, so "a,
                // b" adds "a" and " b".
                excludeIndicesList.addAll(Arrays.asList((getExcludeIndices()).split(",")));
            }

            replaceToDot();
            status.setSuccess(true);
            logger.infoString(() -> "Replaced #! with . for following entities : " +
                    Arrays.asList(updateMap));

            logger.infoString(() -> "ReplaceDot process completed successfully.");


        } catch (Exception e) {
            // Logs and records the failure on the tracker, then rethrows so the caller still sees
            // the exception.
            logger.error("0300.9999", new Object[] {"Error occurred while processing ReplaceDot. Error Message: " +
                    e.getMessage()}, e);
            status.setSuccess(false);
            status.setCauseOfFailure("Exception occurred while running replaceDot process. " +
                    "Error Message " + e.getMessage());
            throw e;
        }
    }

    public void replaceToDot() throws Exception {
        //Get List of available indices. The type is derived from each index name
        List<String> allIndices = elasticsearchClient.listAllIndices();

        logger.infoString(() -> "Number of Indices " + allIndices.size());

        for(String index : allIndices) {
            // Only indices of this tenant are processed; the exclusion test uses contains, so
            // "analytics" skips any index whose name includes that word anywhere.
            if(!(index.startsWith(tenantName + "_")) || excludeIndicesList.stream().anyMatch(s -> index.contains(s))) {
                logger.infoString(() -> "Skipping ReplaceDot for index: " + index);
                continue;
            }

            // Takes everything after the second underscore as the type: for "gateway_t1_apis" the
            // first "_" is at 7 and the second at 10, so the type is "apis".
            String type = index.substring(index.indexOf("_",index.indexOf("_") +1) +1);

            // The total count decides how many scroll pages to fetch.
            int count = getCount(tenantName, type);

            int pages = getNumberOfPages(count, getBatchSize());

            // An empty scroll id tells getDocuments to open a new scroll search; later pages reuse
            // the id returned by the previous page.
            String scrollId = "";

            logger.infoString(() -> "Index: " + index + ", Total Documents: " + count + ", Batch Size: " + getBatchSize() + ", Pages: " + pages);

            for (int i = 0; i < pages; i++) {
                DataStoreSearchResult dataStoreSearchResult = getDocuments(tenantName, type, getBatchSize(), scrollId);
                Map<String, Object> results = dataStoreSearchResult.getEntityIDMap();

                // Stored before the empty check so the latest scroll id is the one released after
                // the loop.
                scrollId = dataStoreSearchResult.getScrollId();

                int finalI = i;
                logger.infoString(() -> "Type: " + type + ", Current Page: " + (finalI + 1) + ", Total documents retrieved: " + results.size());

                if(results.isEmpty()) {
                    //No data retrieved in that batch, stop paging
                    break;
                }

                // One bulk request per page, so at most batch-size writes are sent together.
                BulkRequest blkReq = new BulkRequest();
                for (Map.Entry<String, Object> entity : results.entrySet()) {
                    findAndReplace(entity.getValue(), type, entity.getKey(), blkReq);
                }

                // Pages where no document changed send nothing.
                if (blkReq.numberOfActions() > 0) {
                    executeBulkRequest(blkReq);
                }

            }

            // Releases the scroll context once paging for this index stops, whether all pages were
            // read or the loop broke early.
            if(CollectionUtils.neitherNullNorEmpty(scrollId)) {
                elasticsearchClient.clearScroll(scrollId);
            }

        }
    }

    /**
     * Builds the renamed map and, only if replaceDot flagged this document in updateMap, adds a
     * full reindex of it to blkReq; otherwise blkReq is left unchanged.
     */
    public void findAndReplace(Object entity, String type, String id, BulkRequest blkReq) throws Exception {
        logger.traceString(() -> "Executing findAndReplace for type: " + type + ", Document id: " + id);

        // The same type:id key is passed into replaceDot so it can flag the document and so apis
        // types can be recognized from the part before the colon.
        String key = type + ":" + id;
        Map newEntity = replaceDot(entity, HASH_BANG, DOT,HASH_BANG, key);

        if(updateMap.containsKey(key) && updateMap.get(key) == true) {
            //Update document

            logger.debugString(() -> "Updating document id: " + id + ", type: " + type);
            // The index name rebuilds the one the document came from, e.g. "gateway_t1" + "_" +
            // "apis".
            createBulkRequest(blkReq, tenantName + "_" + type, id, objectMapper.writeValueAsString(newEntity));
        }
    }

    private void createBulkRequest(BulkRequest blkReq, String index, String id, String entity) {
        IndexRequest req = new IndexRequest(index);
        logger.debugString(() -> "Adding document for BulkUpdate. Index: " + index + " document id: " + id);
        // OpType.INDEX overwrites the existing document with the same id, replacing it with the
        // renamed JSON.
        req.id(id)
                .opType(DocWriteRequest.OpType.INDEX)
                .source(entity, XContentType.JSON);
        blkReq.add(req);
    }

    /**
     * Any failed item aborts the migration: failures are logged item by item, then the thrown
     * exception propagates through replaceToDot to execute.
     */
    private void executeBulkRequest(BulkRequest blkReq) throws Exception {
        com.zallador.apigateway.api.model.operations.BulkResponse bulkResponse =
                elasticsearchClient.bulkRequest(blkReq);
        // process response
        if (bulkResponse.hasFailures()) {
            logErrorMessage(bulkResponse);
            throw new Exception("BulkRequest update failed.");
        }
        logger.debugString(() -> "BulkUpdate done successfully for " + blkReq.numberOfActions() + " actions");
    }

    private void logErrorMessage(com.zallador.apigateway.api.model.operations.BulkResponse bulkResponse) {
        if (bulkResponse.hasFailures()) {
            List<Item> items = bulkResponse.getItems();
            for (int i=0; i<items.size(); i++) {
                if(items.get(i).isFailed()) {
                    logger.error("0300.9999", new Object[] { items.get(i).getFailureMessage() });
                }
            }
        }
    }

    /**
     * Method to replace # ! with . recursively in api model object.
     * @param entity
     * @param source
     * @param target
     * @param condition
     * @param key
     * @return
     */
    public Map<String, Object> replaceDot(Object entity, String source, String target, String condition, String key) {
        // convertValue turns the hit into nested Maps and Lists, so the recursive overload below
        // can walk it generically.
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> apiAsMap = mapper.convertValue(entity, Map.class);

        // Mutates apiAsMap in place; the returned map is the same object after renaming.
        replaceDot(apiAsMap, source, target, condition, key);

        return apiAsMap;
    }

    /**
     * Recurses into nested maps and into maps held inside lists, then renames this level's keys.
     * Example: key "a#!b" becomes "a.b"; for an apis type, "svc#!.wsdl" first becomes "svc..wsdl"
     * and then "svc.wsdl". Values other than maps and lists of maps are left as they are.
     */
    private void replaceDot(Map<String,Object> apiAsMap, String source, String target, String condition, String key) {
        String type = key.split(":")[0];
        boolean isAPIIndex = type.startsWith("apis"); //Should not issue 2 .. for api indices
        Iterator<Map.Entry<String, Object>> iter = apiAsMap.entrySet().iterator();
        Map<String, Object> tempMap = new HashMap<>();

        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();
            String originalKey = entry.getKey();
            // Children are processed before the key check, so a renamed entry carries its
            // already-renamed value.
            if (entry.getValue() instanceof Map) {
                replaceDot((Map<String, Object>) entry.getValue(), source, target, condition, key);
            } else if(entry.getValue() instanceof List) {
                List<Object> values = (List<Object>) entry.getValue();
                for(Object value : values) {
                    if(value instanceof Map) {
                        replaceDot((Map<String, Object>) value, source, target, condition, key);
                    }
                    //If value is not an instance of map, ignore that entry.
                }
            }
            // Renamed entries are gathered in tempMap and the old key is removed through the
            // iterator; putting new keys straight into apiAsMap during the loop would throw
            // ConcurrentModificationException.
            if(originalKey.contains(condition)) {
                String newKey = originalKey.replaceAll(source, target);
                if(isAPIIndex && newKey.endsWith("..wsdl")) {
                    newKey = newKey.replaceAll("..wsdl", ".wsdl");
                }
                tempMap.put(newKey, entry.getValue());
                updateMap.put(key, true);
                iter.remove();
            }
        }
        // New keys are added only after iteration ends; if a renamed key equals an existing key,
        // putAll replaces that key's value.
        apiAsMap.putAll(tempMap);
    }

    public DataStoreSearchResult getDocuments(String tenantName, String typeName, int size, String scrollId) throws Exception {
        //If required, select the fields on which query needs to be executed.

        GatewayQuery.RootQuery query = new GatewayQuery.RootQuery.RootQueryBuilder()
                .withQuery(new GatewayQuery.MatchAllQuery.MatchAllQueryBuilder().build()).build();
        DataStoreSearchResult dataStoreSearchResult;
        // The first page opens a scroll with a match-all query and the page size; later pages
        // continue the scroll by id.
        if(scrollId.isEmpty()) {
            dataStoreSearchResult = elasticsearchClient.searchDocuments(tenantName, typeName, query,
                    Long.valueOf(getScrollTimeout()), size, Object.class);
        } else {
            dataStoreSearchResult = elasticsearchClient.scrollDocuments(scrollId, Long.valueOf(getScrollTimeout()), Object.class);
        }

        return dataStoreSearchResult;
    }


    //Get Count of results returned to calculate total number of pages
    public int getCount(String tenantName, String type) throws IOException {
        GatewayQuery.BaseQuery<Integer> query = new GatewayQuery.MatchAllQuery.MatchAllQueryBuilder().build();
        int apiCount = elasticsearchClient.count(tenantName, type, new GatewayQuery.RootQuery.RootQueryBuilder().withQuery(query).build());
        return apiCount;
    }

    /**
     * Rounds up: 250 documents with size 100 give 2 + 1 = 3 pages, 200 give exactly 2, and 0 gives
     * 0 pages, so no search runs for an empty index.
     */
    public int getNumberOfPages(int totalResults, int pageSize) {

        if(totalResults % pageSize == 0)
            return totalResults/pageSize;
        return totalResults/pageSize + 1;
    }

    @Override
    public boolean isHandlerEnabled() {
        return this.enabled;
    }

    @Override
    public void setHandlerEnabled(boolean handlerEnabled) {
        this.enabled = handlerEnabled;
    }

    @Override
    public List<String> getDependentFiles() {
        // Reports no dependent files; the setter below ignores its argument.
        return null;
    }

    @Override
    public void setDependentFiles(List<String> dependentFiles) {
    }

    public boolean isExcludeTracer() {
        return excludeTracer;
    }

    public void setExcludeTracer(boolean excludeTracer) {
        this.excludeTracer = excludeTracer;
    }

    public boolean isExcludeAuditLog() {
        return excludeAuditLog;
    }

    public void setExcludeAuditLog(boolean excludeAuditLog) {
        this.excludeAuditLog = excludeAuditLog;
    }

    public String getExcludeIndices() {
        return excludeIndices;
    }

    public void setExcludeIndices(String excludeIndices) {
        this.excludeIndices = excludeIndices;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public String getScrollTimeout() {
        return scrollTimeout;
    }

    public void setScrollTimeout(String scrollTimeout) { this.scrollTimeout = scrollTimeout; }
}
