/*
 * Implements the analytics data store client on top of the Elasticsearch low-level RestClient,
 * turning index, document, alias, mapping, search, snapshot, restore and reindex operations into
 * HTTP calls with hand-built JSON bodies. Most public methods validate their arguments, build a
 * path through GatewayDataStoreUtil and send through the performRequest overloads; every
 * synchronous call ends in one static sender that counts failures in ComponentMetrics. Replies are
 * read with the shared mapper, mostly through getJsonNode and JSON pointers. Error statuses arrive
 * as ResponseException and are either turned into DataStoreException through getErrorMessage and
 * throwDataStoreException, or folded into false, null or empty results. A createClient call must
 * succeed first: it sets restClient, sniffer, the configuration and elasticSearchVersion, which
 * several methods use to pick pre-5 or later endpoints, and document types are folded into index
 * names as index_lowercasedtype.
 */
package com.zallador.apigateway.core.datastore;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.apigateway.api.model.operations.BulkResponse;
import com.zallador.apigateway.core.datastore.response.RolloverResponse;
import com.zallador.apigateway.core.datastore.response.SnapshotStatusResponse;
import com.zallador.apigateway.core.exceptions.DataStoreException;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.metrics.ComponentMetrics;
import com.zallador.pg.utils.CollectionUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.ResourceNotFoundException;
import org.elasticsearch.Version;
import org.elasticsearch.action.admin.cluster.snapshots.status.SnapshotStatus;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.ResponseListener;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.DeprecationHandler;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.snapshots.SnapshotShardFailure;
import org.elasticsearch.snapshots.SnapshotState;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Analytics Datastore Client Library
 */
public class AnalyticsDataStoreClientImpl extends AbstractAnalyticsDataStoreClient {

    /**
     * Shared Jackson mapper for request bodies and replies. FAIL_ON_UNKNOWN_PROPERTIES is turned
     * off only in createClient(List, Properties). A client built through the configuration-based
     * constructor keeps Jackson's default, so its typed reads, such as BulkResponse or
     * getDocument, reject unknown fields unless the target class says otherwise.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Server version string taken from "/version/number" on the root endpoint. It stays null until
     * a createClient call gets past waitForYellowStatus. isElasticSearchVerLessThan5,
     * getESMajorVersion, deleteDocuments and typeExists all parse it, so they need a connected
     * client.
     */
    private String elasticSearchVersion = null;

    public AnalyticsDataStoreClientImpl() {
    }

    public AnalyticsDataStoreClientImpl(final List<String> clusterNodes, Properties properties) {
        super(clusterNodes, properties);
    }

    /**
     * The configuration is stored on the base class before createClient runs, so later reads of
     * analyticsDataStoreConfiguration see it. Connection failures inside createClient are logged
     * and swallowed. Construction therefore succeeds even when the cluster is unreachable, and
     * isUseAnalyticsDataStoreClient then reports false.
     */
    public AnalyticsDataStoreClientImpl(final List<String> clusterNodes, AnalyticsDataStoreConfiguration analyticsDataStoreConfiguration) throws Exception {
        super.setAnalyticsDataStoreConfiguration(analyticsDataStoreConfiguration);
        createClient(clusterNodes, analyticsDataStoreConfiguration);
    }

    /**
     * Starts from RequestOptions.DEFAULT, swaps in the configuration's heap-buffered response
     * consumer factory, and adds each header; null headers adds none. Only the six-argument
     * performRequest and createDocumentAsync call this. performRequest(String, String) and
     * performRequest(String, String, Map) never set options, so their requests keep the Request's
     * own defaults.
     */
    protected RequestOptions getRequestOptions(Map<String, String> headers) {
        RequestOptions.Builder builder = RequestOptions.DEFAULT.toBuilder();
        builder.setHttpAsyncResponseConsumerFactory(analyticsDataStoreConfiguration.getHeapBufferedResponseConsumerFactory());

        if (headers != null) {
            headers.entrySet().forEach(entry -> builder.addHeader(entry.getKey(), entry.getValue()));
        }
        return builder.build();
    }

    @Override
    public String getESVersion() {
        return elasticSearchVersion;
    }

    @Override
    public String getESMajorVersion() {
        // Pre-5 servers get an empty string. Otherwise the major number is returned as text, e.g.
        // "7.10.2" parses to major 7 and gives "7".
        if (isElasticSearchVerLessThan5()) {
            return "";
        }
        Version version = Version.fromString(elasticSearchVersion);
        return String.valueOf(version.major);
    }

    @Override
    public boolean isUseAnalyticsDataStoreClient() {
        // True only when a configuration exists and a createClient call reached the cluster and
        // set its flag.
        return analyticsDataStoreConfiguration != null && analyticsDataStoreConfiguration.isUseAnalyticsDataStore();
    }

    /**
     * Order matters here. The configuration absorbs the nodes and properties before hideSecrets
     * and createClient use it, and the sniffer is attached to the new restClient.
     * waitForYellowStatus blocks until the cluster is not red; only then is the version read and
     * the use flag set to true. Any exception along the way clears the flag, closes sniffer and
     * client through cleanUp, and is logged but not rethrown, so callers must check
     * isUseAnalyticsDataStoreClient.
     */
    @Override
    public void createClient(List<String> clusterNodes, final Properties properties) throws Exception {
        try {
            // Ignore unknown JSON properties in typed reads; no other code path sets this on the
            // mapper.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            analyticsDataStoreConfiguration.copyProperties(clusterNodes, properties);
            analyticsDataStoreConfiguration.hideSecrets();
            restClient = analyticsDataStoreConfiguration.createClient();
            setAnalyticsDataStoreConfiguration(analyticsDataStoreConfiguration);

            sniffer = analyticsDataStoreConfiguration.addSniffer(restClient);
            setClusterNodes(clusterNodes);
            setProperties(properties);
            waitForYellowStatus();
            setElasticSearchVersion();
            analyticsDataStoreConfiguration.setUseAnalyticsDataStore(true);
            LOG_RES.logger().info("0300.8887", new Object[]{"Analytics Data Store client Version - " + getESVersion()});
        } catch (Exception e) {
            analyticsDataStoreConfiguration.setUseAnalyticsDataStore(false);
            LOG_RES.logger().error("0300.9999", new Object[]{"Error while creating connection to Analytics Data Store : " + e});
            cleanUp();
        }
    }

    /**
     * Same sequence as the Properties variant, but it uses the supplied configuration as is: no
     * copyProperties, no setProperties and no change to the mapper's unknown-property setting.
     * Failures are likewise logged, cleaned up and swallowed, leaving the use flag false.
     */
    @Override
    public void createClient(final List<String> clusterNodes, AnalyticsDataStoreConfiguration analyticsDataStoreConfiguration) throws Exception {
        try {
            analyticsDataStoreConfiguration.hideSecrets();
            restClient = analyticsDataStoreConfiguration.createClient();
            sniffer = analyticsDataStoreConfiguration.addSniffer(restClient);
            setClusterNodes(clusterNodes);
            setAnalyticsDataStoreConfiguration(analyticsDataStoreConfiguration);
            waitForYellowStatus();
            setElasticSearchVersion();
            analyticsDataStoreConfiguration.setUseAnalyticsDataStore(true);
            LOG_RES.logger().info("0300.8887", new Object[]{"Analytics Data Store client Version - " + getESVersion()});
        } catch (Exception e) {
            analyticsDataStoreConfiguration.setUseAnalyticsDataStore(false);
            LOG_RES.logger().error("0300.9999", new Object[]{"Error while creating connection to Analytics Data Store : " + e});
            cleanUp();
        }
    }

    /**
     * Closes the sniffer first, then the client it polls. Either may be null when creation failed
     * before it was assigned.
     */
    private void cleanUp() {
        try {
            if (sniffer != null) {
                sniffer.close();
            }
            if (restClient != null) {
                restClient.close();
            }
        } catch (IOException e) {
            LOG_RES.logger().debug("0300.8887", new Object[]{"Cannot close Analytics Date Store client." + e.getMessage()});
        }
    }

    @Override
    public Map<String, Object> getHealthData() throws IOException {
        String endpoint = GatewayDataStoreUtil.encodedURI("_cluster", "health");
        // Returns the raw _cluster/health body as an untyped map. Error statuses surface as
        // ResponseException from the sender and are not caught here.
        Response response = performRequest("get", endpoint);
        return mapper.readValue(response.getEntity().getContent(), Map.class);
    }

    @Override
    public Map<String, Object> getNodesSettings() throws IOException{
        String endpoint = GatewayDataStoreUtil.encodedURI("_nodes", "settings");
        Response response = performRequest("get", endpoint);
        return mapper.readValue(response.getEntity().getContent(), Map.class);
    }

    /**
     * Bare request with no body, parameters or options. The method text is passed as given;
     * callers use lower-case names such as "get".
     */
    protected Response performRequest(String operation, String url) throws IOException {
        Request request = new Request(operation, url);
        return performRequest(restClient, request);
    }

    /**
     * requestParams must be non-null; each entry becomes a query-string parameter.
     */
    protected Response performRequest(String operation, String url, Map<String, String> requestParams) throws IOException {
        Request request = new Request(operation, url);
        requestParams.entrySet().forEach(param -> request.addParameter(param.getKey(), param.getValue()));
        return performRequest(restClient, request);
    }

    /**
     * Convenience for callers that send a body. Headers are null, so getRequestOptions adds none.
     * Some callers, such as getDocument, pass a null entity for bodiless requests.
     */
    protected Response performRequest(String operation, String url, Map<String, String> requestParams, HttpEntity entity) throws IOException {
        return performRequest(restClient, operation, url, requestParams, entity, null);
    }

    /**
     * Same as the protected overload, but lets the caller supply another RestClient, as
     * createSnapShot does with its client that has no socket timeout.
     */
    private Response performRequest(RestClient restClient, String operation, String url, Map<String, String> requestParams, HttpEntity entity) throws IOException {
        return performRequest(restClient, operation, url, requestParams, entity, null);
    }

    /**
     * Requests with a body or headers funnel through here. The entity is attached, every parameter
     * added and the options built; only then does the static sender do the I/O.
     */
    private Response performRequest(RestClient restClient, String operation, String url, Map<String, String> requestParams, HttpEntity entity, Map<String, String> headers) throws IOException {
        Request request = new Request(operation, url);
        request.setEntity(entity);
        requestParams.forEach(request::addParameter);
        request.setOptions(getRequestOptions(headers));
        return performRequest(restClient, request);
    }

    /**
     * Single choke point for synchronous sends. Any IOException, including ResponseException for
     * an error status, bumps the Elasticsearch error counter before being rethrown unchanged, so
     * callers still catch the original type.
     */
    protected static Response performRequest(RestClient restClient, Request request) throws IOException {
        try {
            return restClient.performRequest(request);
        } catch (IOException ioException) {
            ComponentMetrics.incrementErrorCount(ComponentMetrics.Component.ELASTICSEARCH);
            throw ioException;
        }
    }

    /**
     * When the body lacks "/version/number", textValue gives null and elasticSearchVersion stays
     * null.
     */
    protected void setElasticSearchVersion() throws Exception {
        Response response = performRequest("get", "/");
        JsonNode version = getJsonNode(response, "/version/number");
        elasticSearchVersion = version.textValue();
    }

    protected boolean isElasticSearchVerLessThan5() {
        Version version = Version.fromString(elasticSearchVersion);
        // The comparison is against the server's major version. A server reporting "6.8.0" yields
        // false. Requires elasticSearchVersion to be set.
        return version.major < 5;
    }

    /**
     * Waits till cluster health on connecting. This method waits till it becomes yellow or green
     */
    protected void waitForYellowStatus() throws IOException {
        // Polls _cluster/health once per second with no limit on attempts, so createClient blocks
        // for as long as the cluster stays red. A missing or unreadable status gives a null
        // textValue. Null does not equal "red", so it counts as ready.
        String endpoint = GatewayDataStoreUtil.encodedURI("_cluster", "health");

        while (true) {
            Response response = performRequest("get", endpoint);
            JsonNode statusNode = getJsonNode(response, "/status");
            String status = statusNode.textValue();
            if (!"red".equalsIgnoreCase(status)) {
                LOGGER.info("0300.8887", new Object[]{"Analytics Data Store cluster status is - " + status});
                LOGGER.info("0300.0138");
                // Readiness is published as a JVM-wide system property. It is set on every
                // successful wait and never cleared in this class.
                System.setProperty("ZALLADOR_APIGATEWAY_ELASTICSEARCH_IS_UP", Boolean.TRUE.toString());
                return;
            } else {
                LOGGER.info("0300.0139");
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the interruption becomes an IOException.
                // The caller in createClient sees a failure, and code higher up can still observe
                // the interrupt.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for Analytics Data Store cluster status", e);
            }
        }
    }


    /**
     * Gets the aggregation result defined in the search source builder
     *
     * @param indexName           Name of the elastic search index
     * @param typeName            Name of the elastic search type
     * @param searchSourceBuilder Search request in SearchSourceBuilder instance
     * @return Aggregation result
     * @throws IOException Throws exception when there is a failure
     */
    @Override
    public Map<String, Object> aggregations(String indexName, String typeName, SearchSourceBuilder searchSourceBuilder) throws IOException {
        GatewayDataStoreUtil.validateIndex(indexName);

        if (searchSourceBuilder == null) {
            throw new IllegalArgumentException("Invalid aggregation request");
        }

        // Document types are folded into the index name: a non-empty type is lowercased and
        // appended after an underscore. Index "gateway" with type "Transaction" targets
        // gateway_transaction/_search. Most document and search methods below use the same rule.
        String endPoint = GatewayDataStoreUtil.encodedURI(indexName + (StringUtils.isEmpty(typeName) ? "" : ("_" + typeName.toLowerCase())), "_search");

        try {
            Map<String, String> requestParams = new HashMap<>();
            // The builder's toString is its JSON form and is sent as the search body.
            // requestParams is empty but must be non-null for the shared sender.
            HttpEntity entity = new NStringEntity(searchSourceBuilder.toString(), ContentType.APPLICATION_JSON);
            Response response = performRequest("post", endPoint, requestParams, entity);

            JsonNode node = mapper.readTree(response.getEntity().getContent());

            // The tree is re-read as text so the string-based getJsonNode can be reused. A reply
            // without "aggregations" gives MissingNode here.
            JsonNode aggregationsNode = getJsonNode(node.toString(), "/aggregations");
            String jsonPayload = mapper.writeValueAsString(aggregationsNode);

            // The node is round-tripped through a string so callers get plain Java maps and lists.
            return mapper.readValue(jsonPayload, new TypeReference<Map<String, Object>>() {
            });
        } catch (ResponseException responseException) {
            String errorMessage = getErrorMessage(responseException);
            String error = String.format("Error while getting aggregation on Index- %s, type name - %s. Message - %s", indexName, typeName, errorMessage);
            throw throwDataStoreException(responseException, error);
        }
    }

    @Override
    public BulkResponse bulkRequest(BulkRequest bulkRequest) throws IOException {
        if (bulkRequest == null) {
            throw new IllegalArgumentException("Bulk request cannot be empty");
        }
        String endpoint = GatewayDataStoreUtil.encodedURI("_bulk");
        try {
            Map<String, String> params = new HashMap<>();
            // The bulk request's timeout and refresh policy are copied into query parameters,
            // because GatewayDataStoreUtil.getEntity only produces the body. A policy of
            // IMMEDIATE, for example, becomes refresh=true.
            params.put("timeout", String.valueOf(bulkRequest.timeout().toString()));
            params.put("refresh", bulkRequest.getRefreshPolicy().getValue());

            HttpEntity entity = GatewayDataStoreUtil.getEntity(bulkRequest);
            Response response = performRequest("post", endpoint, params, entity);

            // The whole bulk reply is mapped onto BulkResponse. Per-item failures inside a
            // successful reply are not turned into exceptions here.
            return mapper.readValue(response.getEntity().getContent(), BulkResponse.class);
        } catch (ResponseException responseException) {
            String errorMessage = getErrorMessage(responseException);
            String error = "Error while doing bulk operation. Message - " + errorMessage;
            throw throwDataStoreException(responseException, error);
        }
    }

    /**
     * Clears the scroll id on analytics data store
     *
     * @param scrollId scroll id which needs to be deleted
     * @throws IOException throws exception if action fails
     */
    @Override
    public void clearScroll(String scrollId) throws IOException {
        GatewayDataStoreUtil.validateString(scrollId, "Scroll ID");

        String endpoint = GatewayDataStoreUtil.encodedURI("_search", "scroll");
        // The scroll id is inserted verbatim into the JSON array of the DELETE body.
        final String payloadTemplate = "{\"scroll_id\" : [\"%s\"]}";
        final String payload = String.format(payloadTemplate, scrollId);
        try {
            HttpEntity entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);
            performRequest("delete", endpoint, Collections.emptyMap(), entity);
        } catch (ResponseException responseException) {
            LOGGER.warn("0300.9999", new Object[]{"Error while clearing scroll ID - " + scrollId + " from data store - " + responseException.getResponse().getHost().toURI()}, responseException);
        }
    }

    @Override
    public void closeIndex(String... indices) throws Exception {
        if (indices.length == 0) {
            throw new IllegalArgumentException("Require at least one index name to close");
        }
        StringBuilder indicesBuilder = new StringBuilder();

        // Each name goes through encodeURI on its own and the results are joined, so the
        // separating commas stay literal: ["a", "b"] gives "/a,b/_close".
        for (String index : indices) {
            if (indicesBuilder.length() > 0) {
                indicesBuilder.append(",");
            }
            indicesBuilder.append(GatewayDataStoreUtil.encodeURI(index));
        }
        String endpoint = "/" + indicesBuilder.toString() + "/_close";
        try {
            performRequest("post", endpoint, Collections.emptyMap());
        } catch (ResponseException responseException) {
            String errorMessage = getErrorMessage(responseException);
            String error = "Error while closing indices - " + indicesBuilder.toString() + ". Message - " + errorMessage;
            throw throwDataStoreException(responseException, error);
        }
    }

    @Override
    public <T> int count(final String indexName, String typeName, final GatewayQuery.RootQuery<T> query) throws IOException {
        GatewayDataStoreUtil.validateIndex(indexName);
        if (query == null) {
            throw new IllegalArgumentException("Query cannot be empty");
        }
        // The gateway query is translated into an Elasticsearch QueryBuilder, and its JSON is
        // wrapped as {"query": ...}, the body shape _count reads.
        QueryBuilder queryBuilder = ElasticSearchQueryBuilder.getQuery(query.getBaseQuery());
        JsonNode searchQuery = new ObjectNode(new JsonNodeFactory(false));
        ((ObjectNode) searchQuery).set("query", mapper.readTree(queryBuilder.toString()));
        final String queryPayload = searchQuery.toString();

        final String endpoint = GatewayDataStoreUtil.encodedURI(indexName + (StringUtils.isEmpty(typeName) ? "" : ("_" + typeName.toLowerCase())), "_count");
        try {
            HttpEntity entity = new NStringEntity(queryPayload, ContentType.APPLICATION_JSON);
            Response response = performRequest("post", endpoint, Collections.emptyMap(), entity);
            // intValue of a missing or non-numeric node is 0, so an unexpected reply reads as zero
            // documents.
            return getJsonNode(response, "/count").intValue();
        } catch (ResponseException responseException) {
            String errorMessage = getErrorMessage(responseException);

            String error = "Error while getting count for index - " + indexName
                    + ", type - " + typeName + ". Message - " + errorMessage;
            throw throwDataStoreException(responseException, error);
        } catch (IOException ioe) {
            LOGGER.error("0300.8889", new Object[]{"Exception while counting number of doc for search query. Search request cannot be completed due IOException "}, ioe);
            throw new DataStoreException(("Search request cannot be completed"));
        }
    }

    @Override
    public void createDocument(String indexName, String typeName, String docId, String docPayload, boolean refresh) throws Exception {
        // The type is folded into the index name, and "_doc" is passed as createOrUpdate's type
        // segment. The request becomes POST index_type/_doc/docId, with ?refresh when requested.
        createOrUpdate(indexName + (StringUtils.isEmpty(typeName) ? "" : ("_" + typeName.toLowerCase())), "_doc", docId, docPayload, "post", refresh);
    }

    @Override
    public void createDocument(String endpoint, final String docPayload, String method) throws Exception {
        // A null or empty endpoint is a silent no-op. The caller supplies both the full path and
        // the HTTP method.
        if (CollectionUtils.eitherNullOrEmpty(endpoint)) {
            return;
        }
        try {
            LOGGER.debugString(() -> "Creating document for endpoint - " + endpoint + ", method - " + method);
            HttpEntity entity = new NStringEntity(docPayload, ContentType.APPLICATION_JSON);
            performRequest(method, endpoint, Collections.emptyMap(), entity);

        } catch (ResponseException responseException) {
            String error = "Error while saving the document";
            throw new DataStoreException(error);
        }
    }

    @Override
    public void createDocumentAsync(String indexName, String typeName, String docId, String docPayload) throws UnsupportedEncodingException {
        // Fire-and-forget. Validation runs on the caller's thread; the request is then queued and
        // the method returns before the server answers. Failures are only logged by the listener,
        // so the caller cannot tell whether the write landed.
        GatewayDataStoreUtil.validateIndex(indexName);
        GatewayDataStoreUtil.validateString(docPayload, "Document ");

        String endpoint = GatewayDataStoreUtil.encodedURI(indexName + (StringUtils.isEmpty(typeName) ? "" : ("_" + typeName.toLowerCase())), "_doc", docId);

        HttpEntity entity = new NStringEntity(docPayload, ContentType.APPLICATION_JSON);

        Request request = new Request("post", endpoint);
        request.setEntity(entity);
        request.setOptions((getRequestOptions(null)));

        restClient.performRequestAsync(request,new ResponseListener() {
            @Override
            public void onFailure(Exception e) {
                LOGGER.errorStackTrace("error while saving doc Index - " + indexName + ", typeName - " + typeName, e);
            }

            @Override
            public void onSuccess(Response response) {
                LOGGER.traceString(() -> "Document successfully saved for - " + indexName + ", typeName - " + typeName);
            }
        });
    }

    @Override
    public boolean createIndex(String indexName, String settings, String mappings) throws IOException {
        // Delegates with null aliases, so the new index gets no aliases block.
        return createIndex(indexName, settings, mappings, null);
    }

    @Override
    public boolean createTemplate(final String templateName, String payload) throws IOException {
        // Uses the composable _index_template endpoint, PUT _index_template/templateName, with the
        // payload sent unchanged.
        GatewayDataStoreUtil.validateIndex(templateName);

        HttpEntity entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);

        try {
            String endpoint = GatewayDataStoreUtil.encodedURI("_index_template", templateName);
            Response response = performRequest("put", endpoint, Collections.emptyMap(), entity);
            JsonNode acknowledged = getJsonNode(response, "/acknowledged");
            // Success means status 200, or an acknowledged field whose text is "true". Jackson's
            // textValue is null for a JSON boolean, so the text check only matches a string value.
            boolean isCreated = ((response.getStatusLine().getStatusCode() == 200) || "true".equalsIgnoreCase(acknowledged.textValue()));
            if (!isCreated) {
                String error = "Error while creating template - " + templateName + ". Message - " + response.getStatusLine().getReasonPhrase();
                printDataStoreDetails(error, new ResponseException(response));
                throw new DataStoreException(error);
            }
            LOGGER.debugString(() -> templateName + " Successfully created");
            return true;
        } catch (ResponseException responseException) {
            JsonNode reasonNode = getJsonNode(responseException.getResponse(), "/error/reason");

            String error = reasonNode.textValue();
            throw throwDataStoreException(responseException, error);
        } finally {
            ((NStringEntity) entity).close();
        }
    }

    @Override
    public boolean createIndex(String indexName, String settings, String mappings, String aliases) throws IOException {
        // The payload starts as "{}" and grows in the order aliases, settings, mappings. Each
        // non-empty argument must be valid JSON, or readTree throws before any request is sent.
        GatewayDataStoreUtil.validateIndex(indexName);
        String payload = "{}";
        JsonNodeFactory factory = new JsonNodeFactory(false);
        ObjectNode node = new ObjectNode(factory);
        if (CollectionUtils.neitherNullNorEmpty(aliases)) {
            JsonNode aliasesNode = mapper.readTree(aliases);
            node.set("aliases", aliasesNode);
            payload = mapper.writeValueAsString(node);
        }
        if (CollectionUtils.neitherNullNorEmpty(settings)) {
            JsonNode settingsNode = mapper.readTree(settings);
            node.set("settings", settingsNode);
            payload = mapper.writeValueAsString(node);
        }
        // A mappings string that already has a top-level "mappings" key is unwrapped. Both
        // {"mappings":{"properties":{}}} and {"properties":{}} end up as "mappings":
        // {"properties": {}}. Both forms are parsed first, so invalid JSON fails here either way.
        if (CollectionUtils.neitherNullNorEmpty(mappings)) {
            JsonNode mappingsNode = mapper.readTree(mappings);
            JsonNode jsonNode = getJsonNode(mappings, "/mappings");
            if (!jsonNode.isMissingNode()) {
                node.set("mappings", jsonNode);
            } else {
                node.set("mappings", mappingsNode);
            }
            // The payload is re-serialised from the same node after each step, so the last step
            // that runs produces a body holding every part set so far.
            payload = node.toString();
        }

        HttpEntity entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);

        try {
            String endpoint = GatewayDataStoreUtil.encodedURI(indexName);
            Response response = performRequest("put", endpoint, Collections.emptyMap(), entity);
            JsonNode acknowledged = getJsonNode(response, "/acknowledged");
            boolean isCreated = ((response.getStatusLine().getStatusCode() == 200) || "true".equalsIgnoreCase(acknowledged.textValue()));
            if (!isCreated) {
                String error = "Error while creating index - " + indexName + ". Message - " + response.getStatusLine().getReasonPhrase();
                printDataStoreDetails(error, new ResponseException(response));
                throw new DataStoreException(error);
            }
            LOGGER.debugString(() -> indexName + " Successfully created");
            return true;
        } catch (ResponseException responseException) {
            JsonNode reasonNode = getJsonNode(responseException.getResponse(), "/error/reason");

            String error = reasonNode.textValue();
            throw throwDataStoreException(responseException, error);
        } finally {
            ((NStringEntity) entity).close();
        }
    }

    /**
     * Returns false without a request when the alias is already on this index. Otherwise it POSTs
     * to indexName/_alias/aliasName. It reports true only for status 200 together with an
     * acknowledged value that reads as true; a missing acknowledged field gives false.
     */
    @Override
    public boolean createIndexAlias(String indexName, String aliasName) throws Exception {
        try {
            GatewayDataStoreUtil.validateIndex(indexName);
            GatewayDataStoreUtil.validateIndexAlias(aliasName);

            if (indexAliasExists(indexName, aliasName)) {
                return false;
            }

            String endpoint = GatewayDataStoreUtil.encodedURI(indexName, "_alias", aliasName);
            Response response = performRequest("post", endpoint);

            JsonNode acceptedNode = getJsonNode(GatewayDataStoreUtil.getResponseAsString(response), "/acknowledged");
            return (response.getStatusLine().getStatusCode() == 200 && !acceptedNode.isMissingNode() && acceptedNode.asBoolean());
        } catch (ResponseException responseException) {
            String errorMessage = getErrorMessage(responseException);
            String error = "Error while creating alias " + aliasName + " for index " + indexName
                    + ". Message - " + errorMessage;
            throw throwDataStoreException(responseException, error);
        }
    }

    @Override
    public boolean createIndexAlias(String indexName, String aliasName, boolean writeIndex) throws Exception {
        try {
            GatewayDataStoreUtil.validateIndex(indexName);
            GatewayDataStoreUtil.validateIndexAlias(aliasName);

            if (indexAliasExists(indexName, aliasName)) {
                return false;
            }

            // Unlike the two-argument form, this goes through the _aliases actions API so it can
            // carry the write-index flag. The body comes from serialising AliasActions.getAdd with
            // the shared mapper.
            String endpoint = GatewayDataStoreUtil.encodedURI("_aliases");

            AddAliasAction addAlias = new AddAliasAction.AddAliasActionBuilder()
                    .withAlias(aliasName)
                    .withIndex(indexName)
                    .withWriteIndex(writeIndex).build();

            String payload = mapper.writeValueAsString(AliasActions.getAdd(addAlias));
            LOGGER.traceString(() -> "Add Alias payload - " + payload);
            HttpEntity entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);

            Response response = performRequest("post", endpoint, Collections.emptyMap(), entity);

            JsonNode acceptedNode = getJsonNode(GatewayDataStoreUtil.getResponseAsString(response), "/acknowledged");
            return (response.getStatusLine().getStatusCode() == 200 && !acceptedNode.isMissingNode() && acceptedNode.asBoolean());
        } catch (ResponseException responseException) {
            String errorMessage = getErrorMessage(responseException);
            String error = "Error while creating alias " + aliasName + " for index " + indexName
                    + ". Message - " + errorMessage;
            throw throwDataStoreException(responseException, error);
        }
    }

    @Override
    public boolean indexAliasExists(String indexName, String aliasName) {
        // An empty alias gives false without a request. Every failure, including a 404 or a lost
        // connection, ends in false; only the log level differs. A lost connection and a missing
        // alias therefore look the same to callers.
        if (CollectionUtils.eitherNullOrEmpty(aliasName)) {
            return false;
        }
        try {
            String endpoint = GatewayDataStoreUtil.encodedURI(indexName, "_alias", aliasName);
            Response response = performRequest("head", endpoint);
            return response.getStatusLine().getStatusCode() == 200;
        } catch (ResponseException resEx) {
            if (resEx.getResponse().getStatusLine().getStatusCode() == 404) {
                LOGGER.debugString(() -> aliasName + " Not found. " + resEx.getMessage());
            }
        } catch (IOException e) {
            LOGGER.info("0300.9999", new Object[]{e.getMessage()});
        }
        return false;
    }

    @Override
    public boolean deleteIndexAlias(String indexName, String aliasName) throws Exception {
        try {
            GatewayDataStoreUtil.validateIndex(indexName);
            GatewayDataStoreUtil.validateIndexAlias(aliasName);
            // No removal is sent when indexAliasExists reports false, and any failure inside that
            // lookup also makes this method return false.
            if (!indexAliasExists(indexName, aliasName)) {
                return false;
            }
            String endpoint = GatewayDataStoreUtil.encodedURI("_aliases");
            DeleteAliasAction removeAlias = new DeleteAliasAction.DeleteAliasActionBuilder()
                    .withAlias(aliasName).withIndex(indexName).build();
            String payload = mapper.writeValueAsString(AliasActions.getRemove(removeAlias));
            LOGGER.traceString(() -> "Remove Alias payload - " + payload);

            HttpEntity entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);

            Response response = performRequest("post", endpoint, Collections.emptyMap(), entity);

            JsonNode acceptedNode = getJsonNode(GatewayDataStoreUtil.getResponseAsString(response), "/acknowledged");
            return (response.getStatusLine().getStatusCode() == 200 && !acceptedNode.isMissingNode() && acceptedNode.asBoolean());
        } catch (ResponseException responseException) {
            String errorMessage = getErrorMessage(responseException);
            String error = "Error while deleting alias " + aliasName + " for index " + indexName
                    + ". Message - " + errorMessage;
            throw throwDataStoreException(responseException, error);
        }
    }

    /**
     * Creates repository for creating snapshot.
     *
     * @param repository    Name of the repository
     * @param type          Type of the repository
     * @param otherSettings Repository settings
     * @return true if repository is created, otherwise false. Errors are logged
     */
    @Override
    public boolean createRepository(String repository, String type, Map<String, String> otherSettings) {
        GatewayDataStoreUtil.validateRepository(repository);
        GatewayDataStoreUtil.validateString(type, "Repository type");

        // The body is {"type": type, "settings": {...}}, with every setting sent as a JSON string.
        // A null otherSettings gives an empty settings object.
        JsonNodeFactory jsonNodeFactory = new JsonNodeFactory(false);

        ObjectNode repositoryPayload = new ObjectNode(jsonNodeFactory);
        repositoryPayload.put("type", type);
        ObjectNode settingsPayload = new ObjectNode(jsonNodeFactory);
        if (otherSettings != null) {
            otherSettings.forEach((String key, String value) -> settingsPayload.put(key, value));

        }
        repositoryPayload.set("settings", settingsPayload);

        try {
            String endpoint = GatewayDataStoreUtil.encodedURI("_snapshot", repository);
            HttpEntity entity = new NStringEntity(mapper.writeValueAsString(repositoryPayload), ContentType.APPLICATION_JSON);

            Response response = performRequest("post", endpoint, Collections.emptyMap(), entity);

            // The result is the acknowledged flag alone; a missing flag gives false.
            JsonNode responseNode = getJsonNode(response, "/acknowledged");
            return !responseNode.isMissingNode() && responseNode.asBoolean();
        } catch (ResponseException responseException) {
            String errorMessage = getErrorMessage(responseException);
            String error = "Error while creating repository - " + repository + ". Message - " + errorMessage;
            printDataStoreDetails(error, responseException);
            LOGGER.error("0300.9999", new Object[]{error}, responseException);
        } catch (IOException e) {
            LOGGER.error("0300.9999", new Object[]{"Error while creating repository - " + repository + ". Message - " + e.getMessage()}, e);
        }
        return false;
    }

    /**
     * Create SnapShot.
     * By default creates snapshot with all the available indices.
     * Creates snapshot under repository
     *
     * @param repository             Name of the repository
     * @param snapShotName           Snapshot Name
     * @param waitForCompletion      waits for completion of snapshot
     * @param indices                Names of the indices
     * @param ignoreUnavailableIndex Ignores indices that are unavailable
     * @param includeGlobalState     global cluster state
     * @param partial                Include indices that are available
     * @return SnapShot status
     * @throws Exception throws exception on encountering error
     */
    @Override
    public ElasticsearchClientImpl.CreateSnapShotResponse createSnapShot(String repository, String snapShotName, boolean waitForCompletion, List<String> indices, boolean ignoreUnavailableIndex, boolean includeGlobalState, boolean partial) throws Exception {
        return createSnapShot(repository, snapShotName, waitForCompletion, indices, ignoreUnavailableIndex, includeGlobalState, partial, null);
    }

    /**
     * Create SnapShot.
     * By default creates snapshot with all the available indices.
     * Creates snapshot under repository
     *
     * @param repository             Name of the repository
     * @param snapShotName           Snapshot Name
     * @param waitForCompletion      waits for completion of snapshot
     * @param indices                Names of the indices
     * @param ignoreUnavailableIndex Ignores indices that are unavailable
     * @param includeGlobalState     global cluster state
     * @param partial                Include indices that are available
     * @param metadata               Meta data that needs to include
     * @return SnapShot status
     * @throws Exception throws exception on encountering error
     */
    @Override
    public ElasticsearchClientImpl.CreateSnapShotResponse createSnapShot(String repository, String snapShotName, boolean waitForCompletion, List<String> indices, boolean ignoreUnavailableIndex, boolean includeGlobalState, boolean partial, Object metadata) throws Exception {
        GatewayDataStoreUtil.validateRepository(repository);
        GatewayDataStoreUtil.validateSnapshot(snapShotName);

        JsonNodeFactory jsonNodeFactory = new JsonNodeFactory(false);
        ObjectNode snapShotPayload = new ObjectNode(jsonNodeFactory);
        // A null or empty list leaves "indices" out of the body. Otherwise the names are joined
        // with commas: ["a","b"] gives "a,b".
        if (CollectionUtils.neitherNullNorEmpty(indices)) {
            snapShotPayload.put("indices", StringUtils.join(indices, ","));
        }
        snapShotPayload.put("ignore_unavailable", ignoreUnavailableIndex);
        snapShotPayload.put("include_global_state", includeGlobalState);
        snapShotPayload.put("partial", partial);
        if (metadata != null) {
            // metadata is serialised by the mapper as whatever object is supplied.
            snapShotPayload.putPOJO("metadata", metadata);

        }

        // wait_for_completion is appended as literal query text rather than through the parameter
        // map.
        String endpoint = GatewayDataStoreUtil.encodedURI("_snapshot", repository, snapShotName) + "?wait_for_completion=" + waitForCompletion;
        RestClient restClient = null;
        try {
            HttpEntity entity = new NStringEntity(mapper.writeValueAsString(snapShotPayload), ContentType.APPLICATION_JSON);
            // A separate client with socket timeout 0 is used. Apache HttpClient treats 0 as no
            // read timeout, so a waiting snapshot can run as long as it needs. The client is
            // closed in the finally block whatever the outcome.
            restClient = analyticsDataStoreConfiguration.createClient(builder -> {
                builder.setSocketTimeout(0);
                return builder;
            });

            Response response = performRequest(restClient, "post", endpoint, Collections.emptyMap(), entity);
            ElasticsearchClientImpl.CreateSnapShotResponse createSnapShotResponse = new ElasticsearchClientImpl.CreateSnapShotResponse(snapShotName, repository);
            JsonNode payloadNode = mapper.readTree(response.getEntity().getContent());
            String payload = mapper.writeValueAsString(payloadNode);
            // Without waiting, the server replies with an accepted field. Only its presence is
            // checked: any accepted field maps to IN_PROGRESS, and its absence maps to FAILED.
            if (!waitForCompletion) {
                JsonNode acceptedNode = getJsonNode(payload, "/accepted");
                if (acceptedNode.isMissingNode()) {
                    createSnapShotResponse.setStatus(SnapshotState.FAILED);
                } else {
                    createSnapShotResponse.setStatus(SnapshotState.IN_PROGRESS);
                }
            } else {
                // When waiting, the final /snapshot/state text goes through
                // snapShotStateFromString. "SUCCESS" gives SUCCESS, an unknown name gives
                // IN_PROGRESS, and a missing state gives null.
                JsonNode snapShotStateNode = getJsonNode(payload, "/snapshot/state");
                createSnapShotResponse.setStatus(snapShotStateFromString(snapShotStateNode.textValue()));
            }
            return createSnapShotResponse;
        } catch (ResponseException responseException) {
            String errorMessage = getErrorMessage(responseException);
            String error = "Error while creating snapshot - " + snapShotName + ",  repository - " + repository + ". Message - " + errorMessage;
            throw throwDataStoreException(responseException, error);
        } finally {
            if (restClient != null) {
                try {
                    restClient.close();
                } catch (Exception e) {
                    LOGGER.debugString(() -> "Error while closing rest client in createSnapShot - " + e.getMessage());
                }
            }
        }
    }

    /**
     * Delete a specific document from data store
     *
     * @param indexName Index Name. Cannot be empty
     * @param docId     Document Id. Cannot be empty
     * @param refresh   Refresh document. Do not use this parameter, if bulk API is used for performance improvement
     * @throws IOException in case there is a IOException
     */
    @Override
    public void deleteDocument(String indexName, String typeName, String docId, boolean refresh) throws IOException {
        deleteDocument(indexName, typeName, docId, refresh, false);
    }

    @Override
    public void deleteDocument(String indexName, String typeName, String docId, boolean refresh, boolean graceful) throws IOException {
        GatewayDataStoreUtil.validateIndex(indexName);
        GatewayDataStoreUtil.validateDocumentID(docId);

        // "?refresh" is appended after the path is encoded, so it stays query text and asks the
        // server to refresh before replying.
        final String refreshQueryString = refresh ? "?refresh" : "";

        final String endpoint = GatewayDataStoreUtil.encodedURI(indexName + (StringUtils.isEmpty(typeName) ? "" : ("_" + typeName.toLowerCase())), "_doc", docId) + refreshQueryString;

        try {
            performRequest("delete", endpoint);
        } catch (ResponseException responseException) {
            String error = "Error while deleting the record indexName - " + indexName + ", type - " + typeName + ", doc ID - " + docId + ". Message - " + responseException.getResponse().getStatusLine().getReasonPhrase();
            // With graceful set, a 404 is logged at debug and swallowed. Every other error status
            // still throws, carrying the reason phrase.
            if (graceful && (responseException.getResponse().getStatusLine().getStatusCode() == 404)) {
                LOGGER.debugStackTrace(()-> "Gracefully ignored: " + error, responseException);
            } else {
                throw throwDataStoreException(responseException, error);
            }
        }
    }

    @Override
    public long deleteDocuments(String indexName, String typeName, final String queryPayload) throws IOException {
        // Calls the five-argument form with both flags false: the delete runs synchronously and
        // aborts on version conflicts. The returned text is the deleted count, which is then
        // parsed to a long.
        return Long.parseLong(deleteDocuments(indexName, typeName, queryPayload, false, false));
    }

    /**
     * delete documents by query
     *
     * @param indexName               Index Name
     * @param typeName                Type Name
     * @param queryPayload            delete query payload
     * @param versionConflictProceed  if true proceed version conflict otherwise abort on version conflict. default is false
     * @param asynchronous            if true process asynchronously otherwise process synchronously. default is false
     * @return number of deleted documents, or the task id when processed asynchronously
     * @throws IOException if error occurred
     */
    @Override
    public String deleteDocuments(String indexName, String typeName, final String queryPayload, boolean versionConflictProceed, final boolean asynchronous) throws IOException {
        GatewayDataStoreUtil.validateIndex(indexName);
        GatewayDataStoreUtil.validateString(queryPayload, "Delete query");
        boolean elasticSearchVerLessThan5 = isElasticSearchVerLessThan5();
        // The API depends on the server generation. Before 5 it is DELETE index/_query; from 5 on
        // it is POST index/_delete_by_query. isElasticSearchVerLessThan5 needs the version read at
        // connect time.
        final String endpoint = GatewayDataStoreUtil.encodedURI(indexName + (StringUtils.isEmpty(typeName) ? "" : ("_" + typeName.toLowerCase())), (elasticSearchVerLessThan5) ? "_query" : "_delete_by_query");

        try {
            HttpEntity entity = new NStringEntity(queryPayload, ContentType.APPLICATION_JSON);
            String method = elasticSearchVerLessThan5 ? "delete" : "post";

            LOGGER.traceString(() ->  "delete Payload - endpoint " + endpoint + " payload -" + queryPayload);
            // formQueryParameters turns the two flags into the query string appended to the path.
            final Response response = performRequest(method, endpoint + GatewayDataStoreUtil.formQueryParameters(versionConflictProceed, asynchronous),
                    Collections.emptyMap(), entity);

            LOGGER.traceString(() -> "Delete documents is completed in a synchronous way : " + asynchronous);

            final String responseAsString = GatewayDataStoreUtil.getResponseAsString(response);
            LOGGER.traceString(() -> "Bulk delete response " + responseAsString);

            // In asynchronous mode the reply holds a task id instead of counts. The id is returned
            // as text, empty if absent, and can be polled with getTaskStatus.
            if (asynchronous) {
                JsonNode asynchronousResponse = getJsonNode(responseAsString, "/task");
                final String taskId = asynchronousResponse.asText();
                LOGGER.debugString(() -> "Task id " + taskId);
                return taskId;
            }

            // The synchronous count sits at a different path in each generation. asText gives ""
            // when the field is missing.
            String jsonPath = (elasticSearchVerLessThan5) ? "/_indices/_all/deleted" : "/deleted";
            JsonNode deletedRecords = getJsonNode(responseAsString, jsonPath);
            LOGGER.traceString(() -> "Value of deleted field from the response " + deletedRecords);
            return deletedRecords.asText();

        } catch (ResponseException responseException) {
            String response = GatewayDataStoreUtil.getResponseAsString(responseException.getResponse());

            // A 404 whose error type is index_not_found_exception throws ResourceNotFoundException
            // here. Any other error falls through to DataStoreException, carrying the
            // /error/reason node's JSON text.
            handleIndexNotFoundException(responseException, response);

            JsonNode err = getJsonNode(response, "/error/reason");
            LOGGER.traceString(() -> "Exception while Delete by query index - " + indexName + ", type Name - " + typeName + ", payload - " + queryPayload);
            String error = "Error while bulk deleting on index - " + indexName + ", type - " + typeName + ". Message - " + err;
            throw throwDataStoreException(responseException, error);
        }
    }

    /**
     * Deletes the Index on data store
     *
     * @param indexName Index name
     * @throws Exception if index doesn't exists
     */
    @Override
    public void deleteIndex(String indexName) throws Exception {
        GatewayDataStoreUtil.validateIndex(indexName);

        String endpoint = GatewayDataStoreUtil.encodedURI(indexName);
        // No catch here, so an error status reaches the caller as the raw ResponseException
        // without extra logging.
        performRequest("delete", endpoint);
    }

    /**
     * Deletes repository on cluster
     *
     * @param repository Name of the repository
     * @throws Exception throws exception on encountering error
     */
    @Override
    public void deleteRepository(final String repository) throws Exception {
        GatewayDataStoreUtil.validateRepository(repository);

        try {
            String endpoint = GatewayDataStoreUtil.encodedURI("_snapshot", repository);
            performRequest("delete", endpoint, Collections.emptyMap());
        } catch (ResponseException responseException) {
            String errorMessage = getErrorMessage(responseException);
            String error = "Error while deleting repository - " + repository + ". Message - " + errorMessage;
            throw throwDataStoreException(responseException, error);
        }
    }

    /**
     * Delete specified snapshots under repository
     *
     * @param repository   Name of the repository
     * @param snapShotName Names of the Snapshots, multiple snapshot name can be specified comma separated value
     * @throws Exception throws exception on encountering error
     */
    @Override
    public void deleteSnapShot(String repository, final String snapShotName) throws Exception {
        GatewayDataStoreUtil.validateRepository(repository);
        // Each comma-separated name is validated separately. The original string, commas included,
        // is then appended after the encoded repository path: "s1,s2" gives
        // _snapshot/repository/s1,s2.
        String[] snapshots = snapShotName.split(",");
        for (final String snapshot : snapshots) {
            GatewayDataStoreUtil.validateSnapshot(snapshot);
        }
        String endpoint = GatewayDataStoreUtil.encodedURI("_snapshot", repository) + "/" + snapShotName;

        try {
            performRequest("delete", endpoint, Collections.emptyMap());
        } catch (ResponseException responseException) {
            String errorMessage = getErrorMessage(responseException);
            String error = "Exception while deleting snapshot - " + snapShotName + ", repository - " + repository + ". Message - " + errorMessage;
            throw throwDataStoreException(responseException, error);
        }
    }

    @Override
    public List<String> getAllSnapshotsOlderThan(String repository, Integer days) throws Exception {
        List<ElasticsearchClientImpl.SnapShotInfo> allSnapshots = getAllSnapShot(repository);
        // The cutoff is today minus (days - 1) in the JVM's zone, and a snapshot qualifies when
        // its start date is strictly earlier. With days = 7 the cutoff is six days ago, so
        // snapshots started seven or more calendar days ago are returned. With days = 1, anything
        // started before today qualifies.
        LocalDate deleteBeforeDate = LocalDate.now().minusDays(days-1);
        List<String> filteredSnapshots = allSnapshots.stream()
                .filter(s -> Instant.ofEpochMilli(s.getStart_time_in_millis())
                        .atZone(ZoneId.systemDefault())
                        .toLocalDate()
                        .isBefore(deleteBeforeDate))
                .map(sm -> sm.getSnapshot())
                .collect(Collectors.toList());

        return filteredSnapshots;
    }

    @Override
    public void deleteSnapShotsOlderThan(final String repository, final Integer days) throws Exception {
        // All matching snapshots are deleted in one request, with their names comma-joined for
        // deleteSnapShot. When nothing qualifies the string stays empty and no request is sent.
        final List<String> filteredSnapshots = getAllSnapshotsOlderThan(repository, days);

        String toBeDeletedSnapshots = "";

        if (!filteredSnapshots.isEmpty()) {
            toBeDeletedSnapshots = StringUtils.join(filteredSnapshots,',');
        }

        if (!toBeDeletedSnapshots.isEmpty()) {
            deleteSnapShot(repository, toBeDeletedSnapshots);
        }
    }

    @Override
    public RolloverResponse rolloverIndex(String aliasName, String maxAge, String maxDocs, String maxSize,
                                          String maxPrimaryShardSize, Boolean dryRun, String targetIndexSuffix) throws IOException {
        // Only non-null limits are sent. maxDocs is parsed to an Integer so it serialises as a
        // JSON number; non-numeric text throws NumberFormatException before any request.
        Map<String, Object> conditions = new HashMap<>();
        if(maxAge != null) {
            conditions.put("max_age", maxAge);
        }
        if(maxDocs != null) {
            conditions.put("max_docs", Integer.valueOf(maxDocs));
        }
        if(maxSize != null) {
            conditions.put("max_size", maxSize);
        }
        if(maxPrimaryShardSize != null) {
            conditions.put("max_primary_shard_size", maxPrimaryShardSize);
        }

        Map<String, Object> jsonPayload = new HashMap<>();
        jsonPayload.put("conditions", conditions);
        // The target name comes from the alias and suffix and goes into the path as the explicit
        // name of the new index.
        final String targetIndexName = GatewayDataStoreUtil.getTargetIndexName(aliasName, targetIndexSuffix);

        HttpEntity entity = null;
        // With no conditions the entity stays null and the request has no body.
        if(conditions.size() > 0) {
            String payload = new JSONObject(jsonPayload).toString();
            entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);
        }

        try {
            String endpoint = GatewayDataStoreUtil.encodedURI(aliasName, "_rollover", targetIndexName);
            // dryRun is a Boolean and is unboxed here, so it must be non-null.
            if(dryRun) {
                endpoint+="?dry_run";
            }
            Response response = performRequest("post", endpoint, Collections.emptyMap(), entity);

            RolloverResponse rolloverResponse = mapper.readValue(response.getEntity().getContent(), RolloverResponse.class);

            // Replies are checked in order. A rollover that happened is returned, and so is any
            // dry-run reply. Otherwise the reply is returned only when every reported condition is
            // false: {max_age: false, max_docs: false} gives the set {false} and is returned.
            // {max_age: true, max_docs: false} gives {true, false}; like an empty condition map,
            // it ends in a DataStoreException carrying the reply text.
            if(rolloverResponse.getRolledOver()) {
                LOGGER.debugString(() -> "Successfully created the roll over for the alias " + aliasName + ". Rollover Response: " + rolloverResponse);
                return rolloverResponse;
            } else if(dryRun) {
                LOGGER.debugString(() -> "Successfully executed dry run for the alias. Rollover Response: " + rolloverResponse.toString());
                return rolloverResponse;
            } else if(rolloverResponse.getConditions().size() > 0) {
                Set<Boolean> values = new HashSet<Boolean>(rolloverResponse.getConditions().values());
                if(values.size()==1 && values.contains(false)) {
                    LOGGER.debugString(() -> "Unable to perform rollover since the given conditions are not met. Rollover Response: " + rolloverResponse);
                    return rolloverResponse;
                }
            }

            throw new DataStoreException(rolloverResponse.toString());
        }catch(ResponseException responseException) {
            // The error reason is logged and becomes the exception text; a body without it gives
            // null.
            JsonNode reasonNode = getJsonNode(responseException.getResponse(), "/error/reason");

            String error = reasonNode.textValue();
            LOG_RES.logger().error("0300.9999", new Object[]{"Error while creating rollover for the alias : " + error});
            throw throwDataStoreException(responseException, error);
        } finally {
            if(entity != null) {
                ((NStringEntity) entity).close();
            }
        }
    }

    @Override
    public boolean documentExists(String indexName, String typeName, String docId) throws IOException {
        GatewayDataStoreUtil.validateIndex(indexName);
        GatewayDataStoreUtil.validateDocumentID(docId);

        // Runs a HEAD on index_type/_doc/docId; only status 200 counts as present.
        return documentExists(GatewayDataStoreUtil.encodedURI(indexName + (StringUtils.isEmpty(typeName) ? "" : ("_" + typeName.toLowerCase())), "_doc", docId), "head");
    }

    /**
     * The caller controls both path and method. A ResponseException of any status yields false,
     * with a warning logged only for 404. Transport failures propagate as IOException.
     */
    @Override
    public boolean documentExists(String endpoint, String method) throws IOException {
        try {
            Response response = performRequest(method, endpoint);
            return response.getStatusLine().getStatusCode() == 200;
        } catch (ResponseException responseException) {
            Response response = responseException.getResponse();
            if (response.getStatusLine().getStatusCode() == 404) {
                LOGGER.warnString("" + endpoint + " Not exists");
            }
            return false;
        }
    }

    @Override
    public Map<String, ElasticsearchClientImpl.RepositoryDetails> getAllRepository() throws Exception {
        // _snapshot/_all is read into a map keyed by repository name. A success status other than
        // 200, or an error status, gives an empty map; the error case is also logged with the
        // host.
        final String endpoint = GatewayDataStoreUtil.encodedURI("_snapshot", "_all");

        try {
            Response response = performRequest("get", endpoint, Collections.emptyMap());
            if (response.getStatusLine().getStatusCode() == 200) {
                String payload = GatewayDataStoreUtil.getResponseAsString(response);
                return mapper.readValue(payload, new TypeReference<Map<String, ElasticsearchClientImpl.RepositoryDetails>>() {
                });
            }
        } catch (ResponseException responseException) {
            String errorMessage = getErrorMessage(responseException);
            LOGGER.error("0300.9999", new Object[]{"Error while retrieving all repository details. Message - " + errorMessage + ". Data Store details - " + responseException.getResponse().getHost().toURI()}, responseException);
        }

        return new HashMap<>();
    }


    /**
     * Gets the list of all SnapShot on cluster
     *
     * @param repository Name of the repository
     * @return List of Snapshot Info
     * @throws Exception throws exception on encountering error
     */
    @Override
    public List<ElasticsearchClientImpl.SnapShotInfo> getAllSnapShot(String repository) throws Exception {
        // Every snapshot in the repository is listed through _snapshot/repository/_all, and each
        // element is converted with convertToSnapShotInfo. A reply without a snapshots array gives
        // an empty list.
        GatewayDataStoreUtil.validateRepository(repository);
        String endpoint = GatewayDataStoreUtil.encodedURI("_snapshot", repository, "_all");
        try {
            Response response = performRequest("get", endpoint, Collections.emptyMap());

            return getSnapShotInfoWrapperList(getJsonNode(response, "/snapshots"));
        } catch (ResponseException responseException) {
            LOGGER.error("0300.9999", new Object[]{"Error while getting list of all snapshots. Message - " + responseException.getMessage() + ". Data Store details - " + responseException.getResponse().getHost().toURI()}, responseException);
            String errorMessage = getErrorMessage(responseException);
            String error = "Error while getting all snapshots on repository - " + repository + ". Message - " + errorMessage;
            throw throwDataStoreException(responseException, error);
        }
    }

    @Override
    public List<String> listAllIndices() throws Exception {
        String endpoint = GatewayDataStoreUtil.encodedURI("_cat", "indices");
        try {
            // h=i asks _cat/indices for only the index-name column, so the plain-text body has one
            // name per line. split drops trailing empty strings, so "a\nb\n" gives ["a","b"],
            // while an empty body gives a list holding one empty string.
            Response response = performRequest("get", endpoint, Collections.singletonMap("h", "i"));

            if (response.getStatusLine().getStatusCode() == 200) {
                String payload = GatewayDataStoreUtil.getResponseAsString(response);
                return Arrays.stream(payload.split("\\n")).collect(Collectors.toList());
            }
        } catch (ResponseException responseException) {
            String errorMessage = getErrorMessage(responseException);
            LOGGER.error("0300.9999", new Object[]{"Error while getting list of all aliases. Message - " + errorMessage + ". Data Store details - " + responseException.getResponse().getHost().toURI()}, responseException);
        }
        return Collections.emptyList();
    }

    @Override
    public Map<String, ElasticsearchClientImpl.IndexAliases> getAllAliases() throws Exception {
        String endpoint = GatewayDataStoreUtil.encodedURI("_alias", "_all");
        try {
            // _alias/_all is deserialised into an IndexAliases entry per index name. Error
            // statuses are logged and give an empty map, as does any success status other than
            // 200.
            Response response = performRequest("get", endpoint, Collections.emptyMap());

            if (response.getStatusLine().getStatusCode() == 200) {
                String payload = GatewayDataStoreUtil.getResponseAsString(response);
                return mapper.readValue(payload, new TypeReference<Map<String, ElasticsearchClientImpl.IndexAliases>>() {
                });
            }
        } catch (ResponseException responseException) {
            String errorMessage = getErrorMessage(responseException);
            LOGGER.error("0300.9999", new Object[]{"Error while getting list of all aliases. Message - " + errorMessage + ". Data Store details - " + responseException.getResponse().getHost().toURI()}, responseException);
        }
        return new HashMap<>();
    }

    @Override
    public Map<String, Object> getAliasDetails(final String indexName) throws Exception {
        try {
            GatewayDataStoreUtil.validateIndex(indexName);
            String endpoint = GatewayDataStoreUtil.encodedURI(indexName, "_alias");
            Response response = performRequest("get", endpoint);
            if (response.getStatusLine().getStatusCode() == 200) {
                Map<String, Object> indexAliasesMap = mapper.readValue(response.getEntity().getContent(), new TypeReference<Map<String, Object>>() {
                });
                // The reply is shaped {indexName: {"aliases": {...}}}, and the inner aliases map
                // is returned with untyped values. A reply keyed by another name, or an error
                // status, gives an empty map.
                if (indexAliasesMap != null && indexAliasesMap.containsKey(indexName)) {
                    Map<String, Object> aliasesMap = (Map<String, Object>) indexAliasesMap.get(indexName);
                    if (aliasesMap != null && aliasesMap.containsKey("aliases")) {
                        return (Map<String, Object>) aliasesMap.get("aliases");
                    }
                }
            }
        } catch (ResponseException e) {
            String errorMessage = getErrorMessage(e);
            LOGGER.error("0300.9999", new Object[]{"Error while getting alias details for " + indexName + ". Message - " + errorMessage + ". Data Store details - " + e.getResponse().getHost().toURI()}, e);
        }
        return new HashMap<>();
    }

    @Override
    public boolean aliasExists(final String aliasName) {
        try {
            GatewayDataStoreUtil.validateIndexAlias(aliasName);
            String endpoint = GatewayDataStoreUtil.encodedURI("_alias", aliasName);
            // Runs a HEAD on _alias/aliasName across all indices. Any IOException, error statuses
            // included, is logged and gives false.
            Response response = performRequest("head", endpoint);
            return response.getStatusLine().getStatusCode() == 200;
        } catch (IOException ex) {
            LOGGER.error("0300.9999", new Object[]{ex.getMessage()});
            return false;
        }
    }

    @Override
    public long deleteDocuments(String indexName, String typeName, String queryPayload, boolean versionConflictProceed) throws IOException {
        // Synchronous; versionConflictProceed decides whether conflicts abort the delete.
        return Long.parseLong(deleteDocuments(indexName, typeName, queryPayload, versionConflictProceed, false));
    }

    @Override
    public int getAvailableHeapSpace() {
        // The JSON Accept header makes _cat/nodes return a JSON array. h=heap.current with
        // bytes=mb limits each row to that node's current heap use in megabytes.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");

        Map<String, String> params = new HashMap<>();
        params.put("h", "heap.current");
        params.put("bytes", "mb");

        // The result is half the smallest per-node heap figure: nodes at 512 and 1024 MB give 512
        // / 2 = 256. With no rows, or after an IOException, the start value remains, so the result
        // is Integer.MAX_VALUE / 2 = 1073741823.
        int minHeapSpace = Integer.MAX_VALUE;
        try {
            Response response = performRequest(restClient, "get", "/_cat/nodes", params, null, headers);
            ArrayNode arrayNode = (ArrayNode) getJsonNode(response);

            for (int i = 0; i < arrayNode.size(); i++) {
                JsonNode arrayElement = arrayNode.get(i);
                int currentHeapSize = Integer.parseInt(arrayElement.get("heap.current").asText());
                if (currentHeapSize < minHeapSpace) {
                    minHeapSpace = currentHeapSize;
                }
            }
        } catch (IOException e) {
            LOG_RES.logger().debugString(e::getMessage);
        }
        return (minHeapSpace / 2);
    }

    @Override
    public JsonNode getNodesStats(String endpoint) {
        return null;
    }

    @Override
    public String getIndicesWithStoreSize(String endpoint) {
        return null;
    }

    @Override
    public boolean isPluginInstalled(String pluginName) {
        Map<String, String> params = new HashMap<>();
        params.put("format", "JSON");

        try {
            Response response = performRequest(restClient, "get", "/_cat/plugins", params, null, null);
            ArrayNode arrayNode = (ArrayNode) getJsonNode(response);

            for (int i = 0; i < arrayNode.size(); i++) {
                JsonNode arrayElement = arrayNode.get(i);
                // Scans the _cat/plugins rows for an exact, case-sensitive match on the component
                // column and returns on the first hit. Any IOException, error statuses included,
                // gives false.
                if (arrayElement != null && pluginName.equals(arrayElement.get("component").asText())) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            LOG_RES.logger().debugString(e::getMessage);
            return false;
        }
    }

    /**
     * Gets the document for specified query. Complete query in string
     *
     * @param uri URI which contains index name, type name and other query parameters
     * @return Document in string format, or null if the document is not found
     * @throws Exception raises ResourceNotFoundException on errors other than not found
     */
    @Override
    public String getDocument(String... uri) throws Exception {
        // The segments are built into one path. The raw body is returned on success and null on
        // 404. Other statuses throw ResourceNotFoundException carrying only the reason phrase.
        final String endpoint = GatewayDataStoreUtil.encodedURI(uri);
        try {
            Response response = performRequest("get", endpoint, Collections.emptyMap(), null);
            return GatewayDataStoreUtil.getResponseAsString(response);
        } catch (ResponseException responseException) {
            Response r = responseException.getResponse();
            if (r.getStatusLine().getStatusCode() != 404) {
                String error = r.getStatusLine().getReasonPhrase();

                printDataStoreDetails(error, responseException);
                throw new ResourceNotFoundException(error, responseException);
            }
        }
        return null;
    }

    @Override
    public <T> T getDocument(String indexName, String typeName, String docId, Class<T> entityClass) throws IOException {
        GatewayDataStoreUtil.validateIndex(indexName);
        GatewayDataStoreUtil.validateDocumentID(docId);

        // The _source endpoint returns the stored document itself rather than its metadata
        // wrapper, so the body maps straight onto entityClass. A 404 gives null; any other error
        // status throws ResourceNotFoundException.
        final String endpoint = GatewayDataStoreUtil.encodedURI(indexName + (StringUtils.isEmpty(typeName) ? "" : ("_" + typeName.toLowerCase())), "_source", docId);

        try {
            Response response = performRequest("get", endpoint, Collections.emptyMap(), null);
            String responseStr = GatewayDataStoreUtil.getResponseAsString(response);
            return mapper.readValue(responseStr, entityClass);
        } catch (ResponseException responseException) {
            Response r = responseException.getResponse();
            if (r.getStatusLine().getStatusCode() != 404) {
                String error = docId + " does not exists";
                printDataStoreDetails(error, responseException);
                throw new ResourceNotFoundException(error, responseException);
            }
        }
        return null;
    }

    @Override
    public Map<String, Object> getFieldMappingForWriteIndex(final String aliasName, final String... fields) throws Exception {
        GatewayDataStoreUtil.validateIndex(aliasName);

        try {
            // The alias is first resolved to its write index. No match becomes a 404
            // DataStoreException with a localised message.
            final String indexName = getWriteIndexForAlias(aliasName) ;
            if (indexName == null) {
                String localizedMessage = LOG_RES.getLocalizedMessage("0300.0247", new Object[]{aliasName});
                throw new DataStoreException(localizedMessage, 404);
            }
            return getMappingsWithSpecificFields(indexName, fields);
        } catch (ResponseException responseException) {
            String response = GatewayDataStoreUtil.getResponseAsString(responseException.getResponse());
            handleIndexNotFoundException(responseException, response);
        }
        return Collections.<String, Object>emptyMap();
    }

    @Override
    public String getWriteIndexForAlias(final String aliasName) throws Exception {
        // An index is a candidate when its alias map holds aliasName. With exactly one candidate,
        // it is returned unless its write flag is explicitly false; a null flag counts as
        // writable. With zero or several candidates, the first one whose flag is explicitly true
        // wins, in the map's iteration order.
        Map<String, ElasticsearchClientImpl.IndexAliases> allAliases = getAllAliases();
        if (allAliases != null) {
            List<Map.Entry<String, ElasticsearchClientImpl.IndexAliases>> collect = allAliases.entrySet().stream()
                    .filter(entry -> {
                        final ElasticsearchClientImpl.IndexAliasProperties aliasProperties = entry.getValue().getAliases().get(aliasName);
                        return aliasProperties != null;
                    }).collect(Collectors.toList());

            if (collect.size() == 1) {
                ElasticsearchClientImpl.IndexAliases value = collect.get(0).getValue();
                ElasticsearchClientImpl.IndexAliasProperties aliasProperties = value.getAliases().get(aliasName);
                if (aliasProperties != null && (aliasProperties.isWriteIndex() == null || aliasProperties.isWriteIndex())) {
                    return collect.get(0).getKey();
                }
            } else {
                Map.Entry<String, ElasticsearchClientImpl.IndexAliases> aliasesEntry = collect.stream().filter(entry -> {
                    ElasticsearchClientImpl.IndexAliasProperties aliasProperties = entry.getValue().getAliases().get(aliasName);
                    return (aliasProperties != null && aliasProperties.isWriteIndex() != null && aliasProperties.isWriteIndex());
                }).findFirst().orElse(null);
                if (aliasesEntry != null) {
                    return aliasesEntry.getKey();
                }
            }
            // Reached when no write index qualifies. The whole alias map is logged and null is
            // returned.
            LOGGER.errorString(() -> "Not able to find the analytics data store write index for alias - " + aliasName + ". List of indices found for alias - " + allAliases);
        }
        return null;
    }

    @Override
    public List<ElasticsearchClientImpl.AliasDetail> getAllAliasDetails(String gatewayIndexForTenant) throws Exception {
        // The wildcard is appended after encoding, so it reaches the server as a pattern: prefix
        // "gw" ends the path in gw*?format=JSON. Rows map onto AliasDetail. Null is returned for
        // success statuses other than 200 and for error statuses.
        String endpoint = GatewayDataStoreUtil.encodedURI("_cat", "aliases", gatewayIndexForTenant);
        try {
            Response response = performRequest("get", endpoint + "*?format=JSON", Collections.emptyMap());

            if (response.getStatusLine().getStatusCode() != 200) {
                return null;
            }

            final String payload = GatewayDataStoreUtil.getResponseAsString(response);
            return mapper.readValue(payload, new TypeReference<List<ElasticsearchClientImpl.AliasDetail>>() {
            });
        } catch (ResponseException responseException) {
            String errorMessage = getErrorMessage(responseException);
            LOGGER.error("0300.9999", new Object[]{"Error while getting list of all aliases. Message - " + errorMessage + ". Data Store details - " + responseException.getResponse().getHost().toURI()}, responseException);
        }
        return null;
    }

    @Override
    public boolean updateAlias(String payload) throws Exception {
        // The payload is a complete _aliases actions body, sent as given. An error status is
        // logged with the server's reason and returned as false rather than thrown.
        HttpEntity entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);
        try {

            String endpoint = GatewayDataStoreUtil.encodedURI("_aliases");
            Response response = performRequest("post", endpoint, new HashMap<>(), entity);
            JsonNode acknowledged = getJsonNode(response, "/acknowledged");
            boolean isUpdated = ((response.getStatusLine().getStatusCode() == 200) || "true".equalsIgnoreCase(acknowledged.textValue()));

            if (isUpdated) {
                LOGGER.debugString(() -> "Alias Successfully updated");
                LOGGER.traceString(() -> "Payload - " + payload);
            } else {
                LOGGER.debugString(() -> "Error while updating alias - . Message - " + response.getStatusLine().getReasonPhrase() + "Payload: " + payload);
            }
            return isUpdated;
        } catch (ResponseException responseException) {
            String response = GatewayDataStoreUtil.getResponseAsString(responseException.getResponse());

            JsonNode reasonNode = getJsonNode(response, "/error/reason");
            String error = "Error while updating alias. Error Reason: [ " + reasonNode.textValue() + " ] Payload: " + payload;

            printDataStoreDetails(error, responseException);
            return false;
        } finally {
            ((NStringEntity) entity).close();
        }
    }

    @Override
    public Map<String, Object> getMappingsWithSpecificFields(final String indexName, final String... fields) throws IOException {
        GatewayDataStoreUtil.validateIndex(indexName);

        // indexExists costs an extra HEAD and turns a missing index into a 404 before the field
        // lookup. An empty field list is a 400.
        if (!indexExists(indexName)) {
            throw new DataStoreException(indexName + " not found", 404);
        }
        if (fields == null || fields.length == 0) {
            String localizedMessage = LOG_RES.getLocalizedMessage("0300.0248", new Object[]{indexName});
            throw new DataStoreException(localizedMessage, 400);
        }
        try {
            String endpoint = GatewayDataStoreUtil.encodedURI(indexName, "_mapping");
            // Field names are comma-joined after the encoded part: fields ["a","b"] give
            // indexName/_mapping/field/a,b.
            endpoint += "/field/";
            endpoint += String.join(",", fields);
            Response response = performRequest("get", endpoint, Collections.emptyMap(), null);
            String responseStr = GatewayDataStoreUtil.getResponseAsString(response);
            // The reply is keyed by index name, so this reads /indexName/mappings. A reply keyed
            // by another name yields an empty map.
            JsonNode mappingNode = getJsonNode(responseStr, "/" + indexName + "/mappings");
            if (!mappingNode.isMissingNode()) {
                String json = mapper.writeValueAsString(mappingNode);
                return mapper.readValue(json, new TypeReference<Map<String, Object>>() {
                });
            }
        } catch (ResponseException responseException) {
            String response = GatewayDataStoreUtil.getResponseAsString(responseException.getResponse());
            handleIndexNotFoundException(responseException, response);
        }
        return Collections.<String, Object>emptyMap();
    }

    @Override
    public Map<String, Object> getMappings(final String indexName) throws IOException {
        GatewayDataStoreUtil.validateIndex(indexName);
        Map<String, Object> esMapping = null;
        try {
            String endpoint = GatewayDataStoreUtil.encodedURI(indexName, "_mapping");
            Response response = performRequest("get", endpoint, Collections.emptyMap(), null);
            String responseStr = GatewayDataStoreUtil.getResponseAsString(response);
            // findIndexName picks the first reply key that starts with indexName, so a request for
            // "logs" still finds mappings returned under "logs-000001". Null, not an empty map, is
            // returned when no mapping is found or an error other than a missing index occurs.
            String index = findIndexName(indexName, responseStr);
            JsonNode mappingNode = getJsonNode(responseStr, "/" + index + "/mappings");
            boolean isMappingAvailable = ((response.getStatusLine().getStatusCode() == 200) && CollectionUtils.neitherNullNorEmpty(mappingNode.toString()) && !mappingNode.isMissingNode());
            if (isMappingAvailable) {
                String json = mapper.writeValueAsString(mappingNode);
                esMapping = mapper.readValue(json, new TypeReference<Map<String, Object>>() {
                });
            }
        } catch (ResponseException responseException) {
            String response = GatewayDataStoreUtil.getResponseAsString(responseException.getResponse());

            handleIndexNotFoundException(responseException, response);
        }
        return esMapping;
    }

    @Override
    public Map<String, Object> getMappings(final String indexName, final String typeName) throws IOException {
        GatewayDataStoreUtil.validateIndex(indexName);
        Map<String, Object> esMapping = null;
        try {
            // Typed mapping path indexName/typeName/_mapping. The missing-index and missing-type
            // checks each throw ResourceNotFoundException only for a 404 of their own error type.
            // Other errors give null, and an empty mapping gives an empty map.
            String endpoint = GatewayDataStoreUtil.encodedURI(indexName, typeName, "_mapping");
            Response response = performRequest("get", endpoint, Collections.emptyMap(), null);
            String responseStr = GatewayDataStoreUtil.getResponseAsString(response);
            JsonNode mappingNode = getJsonNode(responseStr, "/" + indexName + "/mappings");
            boolean isMappingAvailable = ((response.getStatusLine().getStatusCode() == 200)
                    && CollectionUtils.neitherNullNorEmpty(mappingNode.toString()));
            if (isMappingAvailable) {
                String json = mapper.writeValueAsString(mappingNode);
                esMapping = mapper.readValue(json, new TypeReference<Map<String, Object>>() {
                });
                return esMapping;
            } else {
                return Collections.<String, Object>emptyMap();
            }
        } catch (ResponseException responseException) {
            String response = GatewayDataStoreUtil.getResponseAsString(responseException.getResponse());
            handleIndexNotFoundException(responseException, response);
            handleTypeNotFoundException(typeName, responseException, response);
            return esMapping;
        }
    }


    /**
     * Gets the repository details
     *
     * @param repository Name of the repository
     * @return Repository Details
     * @throws Exception throws exception on encountering error
     */
    @Override
    public ElasticsearchClientImpl.RepositoryDetails getRepository(String repository) throws Exception {
        GatewayDataStoreUtil.validateRepository(repository);
        String endpoint = GatewayDataStoreUtil.encodedURI("_snapshot", repository);
        try {
            Response response = performRequest("get", endpoint, new HashMap<>(), null);
            // The reply is keyed by repository name; without that key the result is null.
            JsonNode repoNode = getJsonNode(response, "/" + repository);
            if (repoNode.isMissingNode()) {
                return null;
            }
            return mapper.readValue(mapper.writeValueAsBytes(repoNode), new TypeReference<ElasticsearchClientImpl.RepositoryDetails>() {
            });
        } catch (ResponseException responseException) {
            String errorMessage = getErrorMessage(responseException);
            String error = "Error while getting repository - " + repository + ". Message - " + errorMessage;
            throw throwDataStoreException(responseException, error);
        }
    }

    @Override
    public Map<String, Object> getSettings(String indexName) throws IOException {
        GatewayDataStoreUtil.validateIndex(indexName);
        Map<String, Object> esSettings = null;
        try {
            String endpoint = GatewayDataStoreUtil.encodedURI(indexName, "_settings");
            Response response = performRequest("get", endpoint, Collections.emptyMap(), null);
            String responseStr = GatewayDataStoreUtil.getResponseAsString(response);
            // Same key resolution as getMappings. Null is returned when settings are absent, or on
            // an error other than a missing index.
            String index = findIndexName(indexName, responseStr);
            JsonNode settingsNode = getJsonNode(responseStr, "/" + index + "/settings");
            boolean isSettingsAvailable = ((response.getStatusLine().getStatusCode() == 200) && CollectionUtils.neitherNullNorEmpty(settingsNode.toString()));
            if (isSettingsAvailable) {
                String json = mapper.writeValueAsString(settingsNode);
                esSettings = mapper.readValue(json, new TypeReference<Map<String, Object>>() {
                });
            }
        } catch (ResponseException responseException) {
            String response = GatewayDataStoreUtil.getResponseAsString(responseException.getResponse());

            handleIndexNotFoundException(responseException, response);
        }
        return esSettings;
    }

    /**
     * Gets the snapshot information
     *
     * @param repository   Name of the repository
     * @param snapShotName Name of the snapshot
     * @return Snapshot information
     * @throws Exception throws exception on encountering error
     */
    @Override
    public ElasticsearchClientImpl.SnapShotInfo getSnapShot(String repository, String snapShotName) throws Exception {
        GatewayDataStoreUtil.validateRepository(repository);
        GatewayDataStoreUtil.validateSnapshot(snapShotName);

        String endpoint = GatewayDataStoreUtil.encodedURI("_snapshot", repository, snapShotName);
        try {
            Response response = performRequest("get", endpoint, new HashMap<>(), null);
            // Only the first listed snapshot is returned; an empty list gives null.
            final List<ElasticsearchClientImpl.SnapShotInfo> snapShotInfoWrapperList = getSnapShotInfoWrapperList(getJsonNode(response, "/snapshots"));
            if (snapShotInfoWrapperList.isEmpty()) {
                return null;
            }
            return snapShotInfoWrapperList.get(0);
        } catch (ResponseException responseException) {
            String errorMessage = getErrorMessage(responseException);
            String error = "Error while getting snapshot - " + snapShotName + ",  repository - " + repository + ". Message - " + errorMessage;
            throw throwDataStoreException(responseException, error);
        }
    }

    /**
     * The responding host's URI is appended to the error log so a failure can be traced to a node.
     */
    protected void printDataStoreDetails(String errorMessage, final ResponseException responseException) {
        LOG_RES.logger().error("0300.9999", new Object[]{errorMessage + ". Datastore Details - " + responseException.getResponse().getHost().toURI()});
    }

    /**
     * Shared by the status readers. Error statuses are wrapped with their code but, unlike
     * throwDataStoreException, not logged here.
     */
    private Response performSnapshotStatusRequest(String repository, String snapShotName) throws Exception {
        GatewayDataStoreUtil.validateRepository(repository);
        GatewayDataStoreUtil.validateSnapshot(snapShotName);

        String endpoint = GatewayDataStoreUtil.encodedURI("_snapshot", repository, snapShotName, "_status");
        try {
            return performRequest("get", endpoint, new HashMap<>(), null);
        } catch (ResponseException responseException) {
            String errorMessage = getErrorMessage(responseException);
            String error = "Error while getting snapshot state for snapshot - " + snapShotName + ", repository - " + repository + ". Message - " + errorMessage;
            throw new DataStoreException(error, responseException.getResponse().getStatusLine().getStatusCode(), responseException);
        }
    }

    public SnapshotStatus getCompleteSnapshotStatus(String repository, String snapshot) throws Exception {
        Response response = performSnapshotStatusRequest(repository, snapshot);
        // The _status reply holds a "snapshots" array, and only its first element is parsed. An
        // empty array makes JSONArray.get(0) throw JSONException.
        Object[] snapshots = mapper.readValue(response.getEntity().getContent(), new TypeReference<HashMap<String, Object[]>>() {
        }).get("snapshots");
        // The element is written back as JSON text and handed to Elasticsearch's own XContent
        // parser, so SnapshotStatus.fromXContent builds the typed object. The chosen deprecation
        // handler throws on any deprecated field.
        return SnapshotStatus.fromXContent(XContentType.JSON.xContent().createParser(NamedXContentRegistry.EMPTY,
                DeprecationHandler.THROW_UNSUPPORTED_OPERATION, new JSONArray(snapshots).get(0).toString()));
    }

    @Override
    public SnapshotStatusResponse getSnapshotStatus(String repository, String snapshot) throws Exception{
        // Flattens the typed status into the response bean. Sizes are in bytes and counts are
        // numbers of files.
        SnapshotStatus snapshotStatus = getCompleteSnapshotStatus(repository, snapshot);
        SnapshotStatusResponse response = new SnapshotStatusResponse();
        response.setStatus(snapshotStatus.getState().toString());
        response.setSnapshot(snapshotStatus.getSnapshot().getSnapshotId().getName());
        response.setIndices(snapshotStatus.getIndices().keySet());
        response.setDuration(snapshotStatus.getStats().getTime());
        response.setRepository(snapshotStatus.getSnapshot().getRepository());
        response.setTotalFileCount(snapshotStatus.getStats().getTotalFileCount());
        response.setTotalSizeInBytes(snapshotStatus.getStats().getTotalSize());
        response.setProcessedFileCount(snapshotStatus.getStats().getProcessedFileCount());
        response.setProcessedSizeInBytes(snapshotStatus.getStats().getProcessedSize());
        Date startDateTime = new Date(snapshotStatus.getStats().getStartTime());
        // The start time is formatted as yyyy-MM-dd HH:mm:ss in the JVM's default time zone.
        response.setStartDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(startDateTime));
        return response;
    }


    /**
     * Gets the state of the snapshot
     *
     * @param repository   name of the repository
     * @param snapShotName Name of the snapshot
     * @return Return the state of the snapshot
     * @throws Exception encountering error i.e repository not found, snapshot not found
     */
    @Override
    public SnapshotState getSnapShotState(String repository, String snapShotName) throws Exception {
        Response response = performSnapshotStatusRequest(repository, snapShotName);
        // Reads the first snapshot's state from the _status reply, with the same name mapping as
        // snapShotStateFromString. A reply with no snapshots gives null.
        JsonNode snapShotsNode = getJsonNode(response, "/snapshots");

        if (!snapShotsNode.isMissingNode() && snapShotsNode.elements().hasNext()) {
            JsonNode snapShotStateNode = snapShotsNode.elements().next().at("/state");
            return snapShotStateFromString(snapShotStateNode.textValue());
        }
        return null;
    }

    /**
     * @param indexName Name of the index
     * @return true if exists otherwise false. In case of any error, false will be returned
     */
    @Override
    public boolean indexExists(String indexName) {
        // An empty name gives false without a request. Every failure, a lost connection included,
        // gives false.
        if (CollectionUtils.eitherNullOrEmpty(indexName)) {
            return false;
        }
        try {
            Response response = performRequest("head", GatewayDataStoreUtil.encodedURI(indexName));
            return response.getStatusLine().getStatusCode() == 200;
        } catch (ResponseException resEx) {
            if (resEx.getResponse().getStatusLine().getStatusCode() == 404) {
                LOGGER.debugString(() -> indexName + " Not found. " + resEx.getMessage());
            }
        } catch (IOException e) {
            LOGGER.info("0300.9999", new Object[]{e.getMessage()});
        }
        return false;
    }

    /**
     * Open the index for given name or if the alias is registered with the provided index then open that index
     *
     * @param allowNoIndices when true it doesn't throw exception if there is no index matches.
     * @param indices Name of the indices which needs to be opened
     * @throws Exception if index doesn't exists
     */
    @Override
    public void openIndex(boolean allowNoIndices, String... indices) throws Exception {
        if (indices.length == 0) {
            throw new IllegalArgumentException("Require at least one index name to open");
        }
        StringBuilder indicesBuilder = new StringBuilder();

        for (String index : indices) {
            if (indicesBuilder.length() > 0) {
                indicesBuilder.append(',');
            }
            indicesBuilder.append(GatewayDataStoreUtil.encodeURI(index));
        }

        // allow_no_indices decides whether names matching nothing are an error. Names are encoded
        // one by one and joined with literal commas, as in closeIndex.
        String endpoint = "/" + indicesBuilder + "/_open?allow_no_indices="+allowNoIndices;
        try {
            performRequest("post", endpoint, new HashMap<>());
        } catch (ResponseException responseException) {
            String errorMessage = getErrorMessage(responseException);
            String error = "Error while opening indices - " + indicesBuilder.toString() + ". Message - " + errorMessage;
            throw throwDataStoreException(responseException, error);
        }
    }

    /**
     * Open the index for given name or if the alias is registered with the provided index then open that index
     *
     * @param indices Name of the indices which needs to be opened
     * @throws Exception if index doesn't exists
     */
    @Override
    public void openIndex(String... indices) throws Exception {
        openIndex(false, indices);
    }

    @Override
    public RestoreStatusInfo getRestoreStatus(String repository, String snapShotName) throws Exception {
        // Repository and snapshot are only validated and used in error text. The recovery listing
        // is cluster-wide, so any active recovery, whether or not it comes from this restore,
        // reports inProgress.
        GatewayDataStoreUtil.validateRepository(repository);
        GatewayDataStoreUtil.validateSnapshot(snapShotName);

        String endpoint = GatewayDataStoreUtil.encodedURI("_cat", "recovery") + "?active_only";

        try {
            Response response = performRequest("get", endpoint, new HashMap<>(), null);
            String responseBody = EntityUtils.toString(response.getEntity());
            RestoreStatusInfo restoreStatusInfo = new RestoreStatusInfo();
            // A non-empty _cat/recovery?active_only body means some recovery is still running.
            if (responseBody.length() != 0) {
                restoreStatusInfo.setCompleted(false);
                restoreStatusInfo.setMessage("inProgress");
                return restoreStatusInfo;
            }

            else {
                ClusterHealthResponse clusterHealthResponse = getClusterHealth();
                if (clusterHealthResponse == null) {
                    throw new DataStoreException("Error while getting cluster health for restore status of snapshot - " + snapShotName + ", repository - " + repository);
                }
                String clusterStatus = clusterHealthResponse.getStatus();
                // Green counts as success, and so does yellow on a one-node cluster. Yellow on
                // several nodes gives "completed with warnings" and red gives "failed". In those
                // non-success cases the health reply is attached, together with the unassigned or
                // initialising shards and their allocation explanations.
                boolean isStandalone = clusterHealthResponse.getNumberOfNodes() == 1;
                restoreStatusInfo.setClusterStatus(clusterStatus);
                restoreStatusInfo.setCompleted(true);
                if (clusterStatus.equals("green")) {
                    restoreStatusInfo.setMessage("completed successfully");
                }
                else if(clusterStatus.equals("yellow") && isStandalone) {
                    restoreStatusInfo.setMessage("completed successfully");
                }
                else {
                    if(clusterStatus.equals("yellow") && !isStandalone) {
                        restoreStatusInfo.setMessage("completed with warnings");
                    }
                    if(clusterStatus.equals("red")) {
                        restoreStatusInfo.setMessage("failed");
                    }
                    restoreStatusInfo.setClusterHealthResponse(clusterHealthResponse);
                    restoreStatusInfo.setShardStatus(getShardStatus(false));
                }
                return restoreStatusInfo;
            }
        } catch (ResponseException responseException) {
            String errorMessage = getErrorMessage(responseException);
            String error = "Error while getting restore status for snapshot - " + snapShotName + ", repository - " + repository + ". Message - " + errorMessage;
            throw new DataStoreException(error, responseException.getResponse().getStatusLine().getStatusCode(), responseException);
        }
    }

    public ClusterHealthResponse getClusterHealth() throws IOException{

        String endpoint = GatewayDataStoreUtil.encodedURI("_cluster", "health");
        try {
            Response response = performRequest("get", endpoint, new HashMap<>(), null);
            return mapper.readValue(response.getEntity().getContent(), ClusterHealthResponse.class);
        } catch (ResponseException responseException) {
            // An error status gives null.
            return null;
        }
    }

    /**
     * Sends the JSON body with a GET to _cluster/allocation/explain; an error status gives null.
     */
    public AllocationExplainResponse getAllocationExplain(String entity) throws IOException{

        String endpoint = GatewayDataStoreUtil.encodedURI("_cluster", "allocation", "explain");
        try {
            Response response = performRequest("get", endpoint, new HashMap<>(), new NStringEntity(entity, ContentType.APPLICATION_JSON));
            return mapper.readValue(response.getEntity().getContent(), AllocationExplainResponse.class);
        } catch (ResponseException responseException) {
            return null;
        }
    }

    public  List<ShardDetails> getShardStatus(boolean allStates) throws IOException {

        // h= selects exactly the columns read below, and format=JSON returns them as an array of
        // objects.
        String endpoint = GatewayDataStoreUtil.encodedURI("_cat", "shards")
                + "?h=index,shard,primaryOrReplica,state,unassigned.reason&format=JSON";
        List<ShardDetails> shardList = new ArrayList<>();
        try {
            Response response = performRequest("get", endpoint, new HashMap<>(), null);
            if (response.getStatusLine().getStatusCode() == 200) {
                JsonNode arrNode = new ObjectMapper().readTree(response.getEntity().getContent());

                if (arrNode.isArray()) {
                    for (final JsonNode objNode : arrNode) {
                        // With allStates false, only UNASSIGNED and INITIALIZING shards are kept.
                        // Each kept shard costs one extra allocation-explain request, so the cost
                        // grows with the number of such shards.
                        if(allStates || (objNode.at("/state").textValue().equals("UNASSIGNED")
                                        || objNode.at("/state").textValue().equals("INITIALIZING"))) {
                            ShardDetails sd = new ShardDetails();
                            sd.setIndex(objNode.at("/index").textValue());
                            sd.setShard(objNode.at("/shard").asInt());
                            sd.setState(objNode.at("/state").textValue());
                            // Only "p", compared case-insensitively, marks a primary.
                            if (objNode.at("/primaryOrReplica").textValue().equalsIgnoreCase("p"))
                                sd.setPrimary(true);
                            // Explain body for this shard, e.g. {"index": "logs", "shard": 0,
                            // "primary": true}.
                            String entity = "{\n" +
                                    "  \"index\": \""+ objNode.at("/index").textValue() +"\", " +
                                    " \"shard\":  "+ objNode.at("/shard").asInt() +", " +
                                    " \"primary\": "+ sd.getPrimary() +"}";
                            sd.setExplain(getAllocationExplain(entity));
                            shardList.add(sd);
                        }
                    }
                }
            }
            return shardList;
        } catch (ResponseException responseException) {
            // An error status gives null rather than a partial list.
            return null;
        }
    }

    /**
     * Re-indexes specified source index data into target index. Waits for completion.
     * Use this method if source and target indices are in same cluster
     *
     * @param sourceIndex Name of the source index
     * @param targetIndex Name of the target index
     * @return Returns re-index response on success otherwise exception raises
     * @throws Exception throws exception on encountering error
     */
    @Override
    public Map<String, Object> reIndex(String sourceIndex, String targetIndex) throws Exception {
        return reIndex(sourceIndex, targetIndex, false);
    }

    /**
     * Re-indexes specified source index data into target index
     * Use this method if source and target indices are in same cluster
     *
     * @param sourceIndex     Name of the source index
     * @param targetIndex     Name of the target index
     * @param asynchronousFlg true will make the operation asynchronous otherwise its synchronous
     * @return Returns re-index response on success otherwise exception raises
     * @throws Exception throws exception on encountering error
     */
    @Override
    public Map<String, Object> reIndex(String sourceIndex, String targetIndex, boolean asynchronousFlg) throws Exception {
        GatewayDataStoreUtil.validateString(sourceIndex, "Source Index");
        GatewayDataStoreUtil.validateString(targetIndex, "Destination Index");

        // Same-cluster body: "logs" into "logs-v2" gives
        // {"source":{"index":"logs"},"dest":{"index":"logs-v2"}}.
        final String payloadTemplate = "{\"source\":{\"index\":\"%s\"},\"dest\":{\"index\":\"%s\"}}";
        final String reindexPayload = String.format(payloadTemplate, sourceIndex, targetIndex);

        return reIndex(reindexPayload, asynchronousFlg);
    }

    @Override
    public Map<String, Object> reIndex(String sourceURL, String userName, String password, String sourceIndex, String destIndex, String size, boolean asynchronousFlg) throws Exception {
        // Passes an empty type with considerType true, so no type clause is added and both index
        // names stay as given.
        return reIndex(sourceURL, userName, password, sourceIndex, "", true, null, destIndex, size, asynchronousFlg);
    }
    /**
     * Re-indexes specified source index data into target index.
     * Use this method if source and target indices are in different clusters
     *
     * @param sourceURL   URL of source index. If source index is in same cluster, either null or empty string is specified
     * @param userName    User name if base security is enabled
     * @param password    Password if base security is enabled
     * @param sourceIndex Name of the source index
     * @param destIndex   Name of the target index
     * @param size        Batch size could be specified
     * @return Returns re-index response on success otherwise exception raises
     * @throws Exception throws exception on encountering error
     */
    @Override
    public Map<String, Object> reIndex(String sourceURL, String userName, String password, String sourceIndex,
                                       String type, boolean considerType, Map<String, String> typesField, String destIndex,
                                       String size, boolean asynchronousFlg) throws Exception {
        GatewayDataStoreUtil.validateString(sourceIndex, "Source Index");
        GatewayDataStoreUtil.validateString(destIndex, "Destination Index");
        GatewayDataStoreUtil.validateString(size, "Batch size for remote reindex");
        // The payload is a format template with three %s slots, for source index, size and
        // destination index, plus optional literal clauses. size is inserted unquoted, so it must
        // be numeric text.
        String payload = "{\"source\":{\"index\":\"%s\", ";
        // When typesField has an entry for the type, its comma-separated field list becomes a
        // _source include list: "a,b" gives "include" : ["a","b"].
        if (typesField != null && typesField.containsKey(type)) {
            payload = payload + "\"_source\" : {\"include\" : [\"" + String.join("\",\"", typesField.get(type).split(",")) + "\"]}, ";
        }
        if (considerType && !StringUtils.isEmpty(type))  {
            payload = payload + "\"type\" : \"" + type + "\", ";
        }
        payload = payload + "\"size\" : %s},\"dest\":{\"index\":\"%s\"}";
        payload = payload + "}";

        String sourceIndexWithType = sourceIndex;
        // With considerType false, the type is folded into the names instead. Source "gw", type
        // "Txn", destination "new" and size "500" give {"source":{"index":"gw_txn", "size" :
        // 500},"dest":{"index":"new_txn"}}. The destination takes the type suffix whenever type is
        // non-empty, whatever considerType says.
        if (!considerType && CollectionUtils.neitherNullNorEmpty(type)) {
            sourceIndexWithType = sourceIndex + "_" + type.toLowerCase();
        }
        LOGGER.trace("0300.8889", new Object[]{"Consider type - " + considerType +" and type - " +type + ". Source Index With type - " + sourceIndexWithType});
        String remoteReindexPayload = String.format(payload, sourceIndexWithType, size, StringUtils.isEmpty(type) ? destIndex : destIndex + "_" + type.toLowerCase());
        // For a remote source, the host details are serialised and attached as source.remote
        // before sending. Credentials are set only when the user name is non-blank.
        if (CollectionUtils.neitherNullNorEmpty(sourceURL)) {
            ElasticsearchClientImpl.RemoteESHostDetails remoteESHostDetails = new ElasticsearchClientImpl.RemoteESHostDetails(sourceURL);
            if (null != userName && userName.trim().length() > 0) {
                remoteESHostDetails.setUsername(userName);
                remoteESHostDetails.setPassword(password);
            }

            JsonNode node = mapper.readTree(remoteReindexPayload);
            JsonNode sourceIndexNode = node.at("/source");

            JsonNode remoteNode = mapper.readTree(mapper.writeValueAsBytes(remoteESHostDetails));
            ((ObjectNode) sourceIndexNode).set("remote", remoteNode);

            remoteReindexPayload = mapper.writeValueAsString(node);
        }
        return reIndex(remoteReindexPayload, asynchronousFlg);
    }

    /**
     * Returns the raw _tasks/taskId reply, which can be used to follow a reindex or
     * delete-by-query started asynchronously.
     */
    @Override
    public Map<String, Object> getTaskStatus(String taskId) throws Exception {
        GatewayDataStoreUtil.validateString(taskId, "Task Id");

        String endpoint = GatewayDataStoreUtil.encodedURI("_tasks", taskId);
        try {
            Response response = performRequest("get", endpoint, new HashMap<>(), null);

            return mapper.readValue(response.getEntity().getContent(), Map.class);
        } catch (ResponseException rex) {
            String errorMessage = getErrorMessage(rex);
            String error = "Error while getting task details for taks id - " + taskId + ". Message - " + errorMessage;
            throw throwDataStoreException(rex, error);
        }
    }

    /**
     * Re-indexes specified source index data into target index
     *
     * @param payload          Reindex method - payload
     * @param asynchronousFlag true will make the operation asynchronous otherwise its synchronous
     * @return Returns re-index response on success otherwise exception raises
     * @throws Exception throws exception on encountering error
     */
    @Override
    public Map<String, Object> reIndex(String payload, boolean asynchronousFlag) throws Exception {
        GatewayDataStoreUtil.validateString(payload, "Reindex payload");

        String endpoint = GatewayDataStoreUtil.encodedURI("_reindex");
        HttpEntity entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);
        try {
            // wait_for_completion is the inverse of the flag: asynchronous true sends false, and
            // the reply then holds a task id instead of results.
            endpoint += ("?wait_for_completion=" + !asynchronousFlag);
            LOGGER.traceString(() -> "Reindex payload - " + payload);
            Response response = performRequest("post", endpoint, new HashMap<>(), entity);
            String responseAsString = GatewayDataStoreUtil.getResponseAsString(response);
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debugString(() -> responseAsString);
            }
            return mapper.readValue(responseAsString, Map.class);
        } catch (ResponseException responseException) {
            String errorMessage = getErrorMessage(responseException);
            String error = "Error while reindexing. Message - " + errorMessage;
            throw throwDataStoreException(responseException, error);
        } finally {
            ((NStringEntity) entity).close();
        }
    }

    /**
     * Refreshing the specified index
     *
     * @param indexName Name of the index
     * @param typeName  Name of the type, could be empty
     */
    @Override
    public void refreshIndex(String indexName, String typeName) {
        // The type is folded into the index name before validation. Refresh failures are logged at
        // trace level only and not rethrown.
        String index = indexName + (StringUtils.isEmpty(typeName) ? "" : "_" + typeName.toLowerCase());

        GatewayDataStoreUtil.validateIndex(index);

        try {
            LOGGER.traceString(() -> "Refreshing index - " + index);
            String endpoint = GatewayDataStoreUtil.encodedURI(index, "_refresh");
            performRequest("get", endpoint);
        } catch (IOException e) {
            LOGGER.traceString(e::getMessage);
        }
    }

    /**
     * Checks the repository exists on cluster or not
     *
     * @param repository Name of the repository
     * @return returns true if repository is available, otherwise false
     */
    @Override
    public boolean repositoryExists(String repository) {
        // A repository counts as present when the reply has a key with its name that deserialises
        // to RepositoryDetails. A 404 or any other failure gives false; non-404 errors are also
        // logged with the host.
        GatewayDataStoreUtil.validateRepository(repository);
        try {
            String endpoint = GatewayDataStoreUtil.encodedURI("_snapshot", repository);
            Response response = performRequest("get", endpoint, new HashMap<>());
            JsonNode repoNode = getJsonNode(response, "/" + repository);
            if (repoNode.isMissingNode()) {
                LOG_RES.logger().debugString(() -> repository + " not exists");
                return false;
            }
            ElasticsearchClientImpl.RepositoryDetails repositoryDetails = mapper.readValue(mapper.writeValueAsBytes(repoNode), new TypeReference<ElasticsearchClientImpl.RepositoryDetails>() {
            });
            return (repositoryDetails != null);
        } catch (ResponseException responseException) {
            if (responseException.getResponse().getStatusLine().getStatusCode() == 404) {
                LOG_RES.logger().debugString(() -> repository + " not exists");
                return false;
            }

            String errorMessage = getErrorMessage(responseException);
            String error = "Error while checking existence for repository - " + repository + ". Message - " + errorMessage;
            printDataStoreDetails(error, responseException);

            return false;
        } catch (IOException e) {
            LOG_RES.logger().error("0300.9999", e);
            return false;
        }
    }

    /**
     * Restore the snap shot from backup repository
     *
     * @param repositoryName  Name of the repository
     * @param snapShot        Snapshot Name
     * @param request         Only index names, rename replacement regex, rename pattern, rename replacement, include global state, partial could be specified
     * @param waitForCompletion true - call back returns the restored index names on successful completion
     *                          false - call back returns accepted message on success
     * @return resoreResponse  On success this response would have either accepted true/false, based waitForCompletion flag or list of indices on success
     * @throws Exception on failure
     */
    @Override
    public ElasticsearchClientImpl.RestoreResponse restoreSnapShot(String repositoryName, String snapShot, ElasticsearchClientImpl.RestoreRequest request, boolean waitForCompletion) throws Exception {
        GatewayDataStoreUtil.validateRepository(repositoryName);
        GatewayDataStoreUtil.validateSnapshot(snapShot);

        // Without a request object the body is {}, so the server applies its own restore defaults.
        String payload = "{}";
        if (null != request) {
            payload = mapper.writeValueAsString(request);
        }

        String endpoint = GatewayDataStoreUtil.encodedURI("_snapshot", repositoryName, snapShot, "_restore") + "?wait_for_completion=" + waitForCompletion;
        HttpEntity entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);
        try {
            Response response = performRequest("post", endpoint, new HashMap<>(), entity);
            final String responsePayload = GatewayDataStoreUtil.getResponseAsString(response);
            ElasticsearchClientImpl.RestoreResponse restoreResponse = new ElasticsearchClientImpl.RestoreResponse(repositoryName, snapShot);
            // Without waiting, ACCEPTED needs the accepted field to be present and true; anything
            // else is FAILED. When waiting, a /snapshot/indices list means SUCCESS, and the names
            // are copied into the response.
            if (!waitForCompletion) {
                JsonNode acceptedNode = getJsonNode(responsePayload, "/accepted");
                if (acceptedNode.isMissingNode() || !acceptedNode.asBoolean()) {
                    restoreResponse.setStatus("FAILED");
                } else {
                    restoreResponse.setStatus("ACCEPTED");
                }
            } else {
                JsonNode indicesNode = getJsonNode(responsePayload, "/snapshot/indices");
                if (indicesNode.isMissingNode()) {
                    restoreResponse.setStatus("FAILED");
                } else {
                    restoreResponse.setStatus("SUCCESS");
                    restoreResponse.setIndices(mapper.readValue(mapper.writeValueAsString(indicesNode), new TypeReference<List<String>>() {
                    }));
                }
            }
            return restoreResponse;
        } catch (ResponseException responseException) {
            String errorMessage = getErrorMessage(responseException);
            String error = "Error while restoring snapshot - " + snapShot + ", repository - " + repositoryName + ". Message - " + errorMessage;
            throw throwDataStoreException(responseException, error);
        } finally {
            ((NStringEntity) entity).close();
        }
    }

    /**
     * Scroll the documents
     *
     * @param scrollId      Scroll ID
     * @param scrollTimeOut Scroll time out specified on each documents request to ES.
     * @param entityClass   Name of the class which the documents get converted to.
     * @param <T>           Type of the class
     * @return DataStoreSearchResult instance which contains list of search entities and count
     * @throws Exception throws DataStoreException in case of any error encountered while requesting the data
     */
    @Override
    public <T> DataStoreSearchResult<T> scrollDocuments(String scrollId, final long scrollTimeOut, Class<T> entityClass) throws Exception {
        GatewayDataStoreUtil.validateString(scrollId, "Scroll ID");

        final String endpoint = GatewayDataStoreUtil.encodedURI("_search", "scroll");
        // The single-argument TimeValue takes milliseconds. It is sent back with the scroll id so
        // the scroll context stays open for the next page.
        TimeValue timeValue = new TimeValue(scrollTimeOut);

        final String payloadTemplate = "{\"scroll\" : \"%s\", \"scroll_id\" : \"%s\"}";
        final String payload = String.format(payloadTemplate, timeValue.getStringRep(), scrollId);
        try {
            // searchDoc reads the page of hits and the next scroll id from the reply.
            return searchDoc(endpoint, payload, entityClass);
        } catch (ResponseException responseException) {
            String errorMessage = getErrorMessage(responseException);
            String error = "Error while searching scroll ID - " + scrollId + ". Message - " + errorMessage;
            throw throwDataStoreException(responseException, error);
        } catch (Exception ex) {
            LOGGER.error("0300.9999", ex);
            throw new DataStoreException("Search request cannot be completed");
        }
    }

    @Override
    public ArrayNode getDocumentsSize(final String indexName, final String typeName, final String query, final int from, final int size, final String sortByField, final String sortOrder) {
        try {
            // Asks only for the _size field, with _source disabled, sorted by sortByField in
            // sortOrder and paged by from and size. The raw /hits/hits array is returned, and an
            // IOException gives an empty array.
            ObjectNode searchQuery = new ObjectNode(new JsonNodeFactory(false));
            searchQuery.set("query", mapper.readTree(query));
            searchQuery.set("_source", BooleanNode.FALSE);
            searchQuery.set("fields", mapper.createArrayNode().add("_size"));
            final ObjectNode orderNode = mapper.createObjectNode().put("order", sortOrder);
            final ObjectNode sizeNode = mapper.createObjectNode().putPOJO(sortByField, orderNode);
            searchQuery.set("sort", mapper.createArrayNode().add(sizeNode));
            GatewayDataStoreUtil.addPagination(from, searchQuery, size);
            String endpoint = GatewayDataStoreUtil.encodedURI(indexName + (StringUtils.isEmpty(typeName) ? "" : ("_" + typeName.toLowerCase())), "_search");

            String queryPayload = searchQuery.toString();

            LOGGER.traceString(() -> "Retrieve documents size - endpoint " + endpoint + " payload -" + queryPayload + " from " + from + " size " + size);
            HttpEntity entity = new NStringEntity(queryPayload, ContentType.APPLICATION_JSON);
            final Response response = performRequest("post", endpoint, Collections.emptyMap(), entity);
            return (ArrayNode) getJsonNode(response, "/hits/hits");
        } catch (IOException e) {
            LOGGER.debugString(()-> "Error during retrieving the documents sizes : " + e.getMessage());
            return mapper.createArrayNode();
        }
    }

    /**
     * Searches documents based on query, these searches are based on query
     *
     * @param indexName    Name of the index
     * @param typeName     Type of the index
     * @param query        Query string
     * @param scrollTimeOut Scroll Time out string. This values will be used to keep the underlying Elastic Search Query scroll Id alive
     * @param from         From pagination
     * @param size         Size pagination
     * @param entityClass  Name of the class which the documents get converted to.
     * @param <T>          Type of the class
     * @return DataStoreSearchResult instance which contains list of search entities and count
     * @throws IOException throws DataStoreException in case of any error encountered while requesting the data
     */
    @Override
    public <T> DataStoreSearchResult<T> searchDocuments(String indexName, String typeName, String query, final long scrollTimeOut,
                                                        int from, int size, List<String> includeFields, List<String> excludeFields, GatewayQuery.SortBy sortBy, final Class<T> entityClass) throws IOException {
        GatewayDataStoreUtil.validateIndex(indexName);

        GatewayDataStoreUtil.validateString(query, "Query");
        // The query string must be JSON; readTree throws before any request is sent.
        JsonNode searchQuery = new ObjectNode(new JsonNodeFactory(false));
        ((ObjectNode) searchQuery).set("query", mapper.readTree(query));

        GatewayDataStoreUtil.addPagination(from, ((ObjectNode) searchQuery), size);
        if (CollectionUtils.neitherNullNorEmpty(includeFields)) {
            includeFields(includeFields, ((ObjectNode) searchQuery));
        }
        if (CollectionUtils.neitherNullNorEmpty(excludeFields)) {
            excludeFields(excludeFields, ((ObjectNode) searchQuery));
        }
        addSortField(sortBy, (ObjectNode) searchQuery);

        // -1 turns scrolling off; any other value adds the scroll parameter built by addScroll.
        final String scroll = (scrollTimeOut == -1) ? "" : GatewayDataStoreUtil.addScroll(scrollTimeOut);
        final String endpoint = GatewayDataStoreUtil.encodedURI(indexName + (StringUtils.isEmpty(typeName) ? "" : ("_" + typeName.toLowerCase())), "_search") + scroll;

        final String queryPayload = searchQuery.toString();

        try {
            return searchDoc(endpoint, queryPayload, entityClass);
        } catch (ResponseException responseException) {
            final String responseAsString = GatewayDataStoreUtil.getResponseAsString(responseException.getResponse());
            // Error bodies list their root causes. An illegal_argument_exception whose reason
            // starts with "Result window" is rewritten into a localised message carrying the two
            // bracketed numbers.
            JsonNode jsonNode = getJsonNode(responseAsString, "/error/root_cause");
            List<Object> rootCauseList = mapper.readValue(mapper.writeValueAsString(jsonNode), new TypeReference<List<Object>>() {});
            if (!jsonNode.isMissingNode() && rootCauseList != null) {
                for (Object cause : rootCauseList) {
                    Map<String, Object> causeAsMap = (Map<String, Object>) cause;
                    final String type = (String) causeAsMap.get("type");
                    final String reason = (String) causeAsMap.get("reason");
                    if ("illegal_argument_exception".equals(type) && reason.startsWith("Result window")) {
                        // The first bracketed value becomes actualWindowSize. For the reason
                        // "Result window is too large ... [10000] but was [10500]" it is "10000".
                        // When size is -1, the second value, "10500", is used as configuredSize.
                        int endIndex = reason.indexOf(']');
                        final String actualWindowSize = reason.substring(reason.indexOf('[') + 1, endIndex);

                        String configuredSize = String.valueOf(size);
                        if (size == -1) {
                            String substring = reason.substring(endIndex + 1);
                            endIndex = substring.indexOf(']');
                            configuredSize = substring.substring(substring.indexOf('[') + 1, endIndex);
                        }

                        String msg = LOG_RES.getLocalizedMessage("0300.0129", new Object[]{actualWindowSize, configuredSize});
                        String error = "Error while searching index - " + indexName + ", type - " + typeName + ". Message - " + msg;
                        throw throwDataStoreException(responseException, error);
                    }
                }
            }
            // Any other error status falls back to getErrorMessage.
            String errorMessage = getErrorMessage(responseException);
            String error = "Error while searching index - " + indexName + ", type - " + typeName + ". Message - " + errorMessage;
            throw throwDataStoreException(responseException, error);
        } catch (IOException ioe) {
            LOGGER.error("0300.8889", new Object[]{"Exception while searching index. Search request cannot be completed due IOException "}, ioe);
            throw new DataStoreException(("Search request cannot be completed"));
        }
    }

    /**
     * Searched documents based on the query
     *
     * @param indexName     Name of the Index
     * @param typeName      Type of the index
     * @param query         Query to be executed on documents set
     * @param scrollTimeout Scroll Time out string. This values will be used to keep the underlying Elastic Search Query scroll Id alive
     * @param size          Size pagination
     * @param entityClass   Name of the class which the documents get converted to.
     * @param <T>           Type of the class
     * @return DataStoreSearchResult instance which contains list of search entities and count
     * @throws IOException throws DataStoreException in case of any error encountered while requesting the data
     */
    @Override
    public <T> DataStoreSearchResult<T> searchDocuments(String indexName, String typeName, GatewayQuery.RootQuery<T> query, final long scrollTimeout, int size, final Class<T> entityClass) throws IOException {
        GatewayDataStoreUtil.validateIndex(indexName);
        if (query == null) {
            throw new IllegalArgumentException("Query cannot be empty");
        }
        // Converts the gateway query and reuses the string-based search. from, includes, excludes
        // and sort come from the query; size comes from the argument.
        QueryBuilder queryBuilder = ElasticSearchQueryBuilder.getQuery(query.getBaseQuery());

        return searchDocuments(indexName, typeName, queryBuilder.toString(), scrollTimeout, query.getFrom(), size, query.getIncludedFields(), query.getExcludedFields(), query.getSortBy(), entityClass);
    }

    @Override
    public boolean snapShotExists(String repository, String snapShotName) {
        // Existence is inferred from a readable state. Any exception, including an error for a
        // missing snapshot or repository, gives false.
        try {
            return getSnapShotState(repository, snapShotName) != null;
        } catch (final Exception ex) {
            LOGGER.error("0300.9999", new Object[]{ex.getMessage()});
            return false;
        }
    }

    @Override
    public boolean typeExists(String indexName, String typeName) {
        if (CollectionUtils.eitherNullOrEmpty(indexName) || CollectionUtils.eitherNullOrEmpty(typeName)) {
            return false;
        }
        try {
            // Before 5, a type is checked with HEAD indexName/typeName; later servers use HEAD
            // indexName/_mapping/typeName. Any IOException gives false.
            String endpoint = (isElasticSearchVerLessThan5() ? GatewayDataStoreUtil.encodedURI(indexName, typeName) : GatewayDataStoreUtil.encodedURI(indexName, "_mapping", typeName));
            Response response = performRequest("head", endpoint);
            return response.getStatusLine().getStatusCode() == 200;
        } catch (IOException e) {
            LOGGER.info("0300.9999", new Object[]{e.getMessage()});
        }
        return false;
    }

    @Override
    public void updateDocument(String indexName, String typeName, String docId, String docPayload, boolean refresh) throws Exception {
        // Same path as createDocument, but sent with PUT.
        createOrUpdate(indexName + (StringUtils.isEmpty(typeName) ? "" : ("_" + typeName.toLowerCase())), "_doc", docId, docPayload, "put", refresh);
    }


    @Override
    public void updateMappings(final String indexName, final String mappingPayload) throws Exception {
        // Passes an empty type segment to the typed variant.
        updateMappings(indexName, "",  mappingPayload);
    }

    /**
     * Updates the mapping for the given index. Mapping payload needs to create new field to existing mapping
     *
     * @param indexName      Name of the Index
     * @param typeName       Type Name
     * @param mappingPayload Mapping in string format
     * @throws Exception In case of any error
     */
    @Override
    public void updateMappings(final String indexName, final String typeName, final String mappingPayload) throws Exception {
        GatewayDataStoreUtil.validateIndex(indexName);
        GatewayDataStoreUtil.validateMapping(mappingPayload);

        HttpEntity entity = new NStringEntity(mappingPayload, ContentType.APPLICATION_JSON);

        try {
            String endpoint = GatewayDataStoreUtil.encodedURI(indexName, "_mapping", typeName);
            Response response = performRequest("put", endpoint, new HashMap<>(), entity);
            JsonNode acknowledged = getJsonNode(response, "/acknowledged");
            // Same acknowledgement check as createIndex: status 200, or an acknowledged field
            // whose text is "true".
            boolean isUpdated = ((response.getStatusLine().getStatusCode() == 200) || "true".equalsIgnoreCase(acknowledged.textValue()));
            if (!isUpdated) {
                String error = "Error while updating mapping on index - " + indexName + "type - " + typeName + ". Message - " + response.getStatusLine().getReasonPhrase();
                LOG_RES.logger().error("0300.9999", new Object[]{error + response.getHost().toURI()});
                throw new DataStoreException(error);
            }
            LOGGER.debugString(() -> indexName + "[" + typeName + "] mappings Successfully updated");
            LOGGER.traceString(() -> "Mapping - " + mappingPayload);
        } catch (ResponseException responseException) {
            String response = GatewayDataStoreUtil.getResponseAsString(responseException.getResponse());

            // A missing index becomes ResourceNotFoundException. Other errors are logged and
            // rethrown as a plain Exception carrying the server's reason, not as
            // DataStoreException.
            handleIndexNotFoundException(responseException, response);
            JsonNode reasonNode = getJsonNode(response, "/error/reason");

            String error = "Error while updating mappings for index- " + indexName + ", type - " + typeName + "[ " + reasonNode.textValue() + "]";
            printDataStoreDetails(error, responseException);
            throw new Exception(error, responseException);
        } finally {
            ((NStringEntity) entity).close();
        }
    }

    /**
     * Updates the settings for the given index.
     *  @param indexName       Name of the Index
     *  @param settingsPayload Settings in string format.
     */
    @Override
    public void updateSettings(final String indexName, final String settingsPayload) throws Exception {
        GatewayDataStoreUtil.validateIndex(indexName);
        GatewayDataStoreUtil.validateSettings(settingsPayload);

        HttpEntity entity = new NStringEntity(settingsPayload, ContentType.APPLICATION_JSON);

        try {
            final String endpoint = GatewayDataStoreUtil.encodedURI(indexName, "_settings");
            final Response response = performRequest("put", endpoint, new HashMap<>(), entity);

            final JsonNode acknowledged = getJsonNode(response, "/acknowledged");
            final boolean isUpdated = ((response.getStatusLine().getStatusCode() == 200) || "true".equalsIgnoreCase(acknowledged.textValue()));

            if (!isUpdated) {
                throw new DataStoreException("Error while updating settings on index - " + indexName + ". Message - " + response.getStatusLine().getReasonPhrase());
            }
            LOGGER.debugString(() -> indexName + " Settings Successfully updated");
            LOGGER.traceString(() -> "settings - " + settingsPayload);
        } catch (ResponseException responseException) {
            final String response = GatewayDataStoreUtil.getResponseAsString(responseException.getResponse());

            handleIndexNotFoundException(responseException, response);

            final JsonNode reasonNode = getJsonNode(response, "/error/reason");
            final String error = "Error while updating settings for index- " + indexName + " [ " + reasonNode.textValue() + "]";
            printDataStoreDetails(error, responseException);
            throw new Exception(error, responseException);
        } finally {
            ((NStringEntity) entity).close();
        }
    }

    protected void addSortField(final GatewayQuery.SortBy sort, final ObjectNode searchQuery) throws IOException {
        // Needs a non-empty field name and an order; otherwise the query is left without a sort.
        // The order is lowercased, so ASC becomes "asc".
        if (sort != null && CollectionUtils.neitherNullNorEmpty(sort.fieldName) && sort.sortOrder != null) {
            String sortOrder = sort.sortOrder.toString().toLowerCase();

            // A comma-separated list becomes one object inside an array: "a,b" descending gives
            // [{"a":"desc","b":"desc"}]. A single field gives the bare object {"a":"desc"}.
            if (sort.fieldName.contains(",")) {
                String[] searchFields = sort.fieldName.split(",");
                JSONObject searchField = new JSONObject();
                JSONArray searchFieldArray = new JSONArray();

                for (String entry : searchFields) {
                    searchField.put(entry, sortOrder);
                }
                searchFieldArray.put(searchField);

                searchQuery.set("sort", mapper.readTree(searchFieldArray.toString()));

            } else {
                searchQuery.set("sort", mapper.readTree(String.format("{ \"%s\" : \"%s\" }", sort.fieldName, sortOrder)));
            }
        }
    }


    /**
     * Throws ResourceNotFoundException only for a 404 whose /error/type equals type, ignoring
     * case. Any other response returns normally, so the caller continues with its own error
     * handling.
     */
    protected void checkResourceExistsOrThrow(String resourceName, final ResponseException responseException, String responsePayload, String type) {
        Response response = responseException.getResponse();
        if (response.getStatusLine().getStatusCode() == 404) {
            JsonNode node = getJsonNode(responsePayload, "/error/type");
            boolean indexNotFound = type.equalsIgnoreCase(node.textValue());
            if (indexNotFound) {
                String error = resourceName + " not found";
                printDataStoreDetails(error, responseException);
                throw new ResourceNotFoundException(error);
            }
        }
    }

    /**
     * Copies each snapshot field out of the node. Missing numeric fields read as 0 and missing
     * text fields as null; a missing state stays null.
     */
    protected ElasticsearchClientImpl.SnapShotInfo convertToSnapShotInfo(final JsonNode node) throws IOException {
        final String payload = node.toString();
        final String snapshotName = getJsonNode(payload, "/snapshot").textValue();
        final String uuid = getJsonNode(payload, "/uuid").textValue();
        final int versionId = getJsonNode(payload, "/version_id").asInt();
        final String version = getJsonNode(payload, "/version").textValue();
        final JsonNode indicesNode = getJsonNode(payload, "/indices");
        List<String> indices = new ArrayList<>();
        if (!indicesNode.isMissingNode()) {
            indices = mapper.readValue(mapper.writeValueAsString(indicesNode), new TypeReference<List<String>>() {
            });
        }
        SnapshotState state = null;
        final JsonNode snapShotStateNode = getJsonNode(payload, "/state");
        if (!snapShotStateNode.isMissingNode()) {
            state = snapShotStateFromString(snapShotStateNode.textValue());
        }
        final long startTimeInMilli = getJsonNode(payload, "/start_time_in_millis").asLong();
        final long endTimeInMilli = getJsonNode(payload, "/end_time_in_millis").asLong();
        final long durationInMilli = getJsonNode(payload, "/duration_in_millis").asLong();
        final int totalShards = getJsonNode(payload, "/shards/total").asInt();
        final int failedShards = getJsonNode(payload, "/shards/failed").asInt();
        final int successfulShards = getJsonNode(payload, "/shards/successful").asInt();

        final JsonNode failuresNode = getJsonNode(payload, "/failures");
        List<SnapshotShardFailure> failedShardsList = new ArrayList<>();
        // Each failure entry becomes a SnapshotShardFailure keyed by index name, index UUID and
        // shard number.
        if (!failuresNode.isMissingNode() && failuresNode.isArray()) {
            ArrayNode failuresNodeArray = (ArrayNode) failuresNode;
            if (failuresNodeArray.size() > 0) {
                Iterator<JsonNode> nodeIterator = failuresNodeArray.elements();
                while (nodeIterator.hasNext()) {
                    final String failedShardDetails = mapper.writeValueAsString(nodeIterator.next());
                    final String indexName = getJsonNode(failedShardDetails, "/index").textValue();
                    final String indexUUID = getJsonNode(failedShardDetails, "/index_uuid").textValue();
                    final String nodeId = getJsonNode(failedShardDetails, "/node_id").textValue();
                    final String errorReason = getJsonNode(failedShardDetails, "/reason").textValue();
                    final int shardId = getJsonNode(failedShardDetails, "/shard_id").asInt();

                    final Index index = new Index(indexName, indexUUID);
                    final ShardId shard = new ShardId(index, shardId);
                    failedShardsList.add(new SnapshotShardFailure(nodeId, shard, errorReason));
                }
            }
        }
        return new ElasticsearchClientImpl.SnapShotInfo(snapshotName, uuid, indices, versionId, version, state, startTimeInMilli, endTimeInMilli, failedShardsList, totalShards, failedShards, successfulShards, durationInMilli);
    }

    /**
     * typeName is only a path segment; callers pass "_doc", giving indexName/_doc/docId, with
     * "?refresh" appended after encoding when requested. Error statuses become DataStoreException
     * with the /error/reason node and the status code. The entity is closed either way.
     */
    protected void createOrUpdate(String indexName, String typeName, String docId, final String docPayload, String method, boolean refresh) throws IOException {
        GatewayDataStoreUtil.validateIndex(indexName);
        GatewayDataStoreUtil.validateString(docPayload, "Document ");

        final String refreshQueryString = refresh ? "?refresh" : "";
        final String endpoint = GatewayDataStoreUtil.encodedURI(indexName, typeName, docId) + refreshQueryString;
        HttpEntity entity = new NStringEntity(docPayload, ContentType.APPLICATION_JSON);
        try {
            performRequest(method, endpoint, new HashMap<>(), entity);
        } catch (ResponseException responseException) {
            JsonNode node = getJsonNode(responseException.getResponse(), "/error/reason");
            throw new DataStoreException("Error while saving the document. doc Id - " + docId + ", index " +
                    "name - " + indexName + ", message - " + node, responseException.getResponse().getStatusLine().getStatusCode(), responseException);
        } finally {
            ((NStringEntity) entity).close();
        }
    }

    /**
     * Builds the most specific text available. Without /error/reason, the exception's own message
     * is returned. Otherwise the first root cause's reason comes first, followed by ". " and
     * caused_by.reason, so root cause "x" and caused by "y" give "x. y". If both are empty,
     * error.reason is used, and failing that the exception message.
     */
    protected String getErrorMessage(ResponseException responseException) {
        final StringBuilder errorMessage = new StringBuilder();

        // Each lookup below reads and parses the response body again.
        JsonNode errorNode = getJsonNode(responseException.getResponse(), "/error/reason");
        if (errorNode == null || errorNode.isMissingNode()) {
            return responseException.getMessage();
        }

        JsonNode rootCauseNode = getJsonNode(responseException.getResponse(), "/error/root_cause");
        try {
            if ((rootCauseNode != null) && !rootCauseNode.isMissingNode()) {
                List<Object> rootCauseList = mapper.readValue(mapper.writeValueAsString(rootCauseNode), new TypeReference<List<Object>>(){});
                if (CollectionUtils.neitherNullNorEmpty(rootCauseList)) {
                    Map<String, Object> causeAsMap = (Map<String, Object>) rootCauseList.get(0);
                    if (causeAsMap != null) {
                        Object reason = causeAsMap.get("reason");
                        if (reason != null && reason.toString().trim().length() > 0) {
                            errorMessage.append(reason);
                        }
                    }
                }
            }
        } catch (IOException e) {
            LOG_RES.logger().debugString(e::getMessage);
        }
        JsonNode causedByNode = getJsonNode(responseException.getResponse(), "/error/caused_by");
        if (!causedByNode.isMissingNode()) {
            JsonNode causedByReasonNode = null;
            try {
                causedByReasonNode = getJsonNode(mapper.writeValueAsString(causedByNode), "/reason");
                if (!causedByReasonNode.isMissingNode()) {
                    if (errorMessage.length() > 0) {
                        errorMessage.append(". ");
                    }
                    errorMessage.append(causedByReasonNode.textValue());
                }
            } catch (JsonProcessingException e) {
                LOG_RES.logger().debugString(e::getMessage);
            }
        }

        if (CollectionUtils.eitherNullOrEmpty(errorMessage.toString())) {
            errorMessage.append(errorNode.textValue());
        }
        if (CollectionUtils.eitherNullOrEmpty(errorMessage.toString())) {
            errorMessage.append(responseException.getMessage());
        }
        return errorMessage.toString();
    }

    /**
     * Parses the whole body, then applies the JSON pointer. An unreadable body, or a pointer that
     * matches nothing, gives MissingNode rather than null, so callers test isMissingNode.
     */
    protected JsonNode getJsonNode(Response response, String nodeExpression) {
        JsonNode node = getJsonNode(response);
        if (node.isMissingNode()) {
            return node;
        }
        return node.at(nodeExpression);
    }

    /**
     * An IOException while reading or parsing becomes MissingNode.
     */
    private JsonNode getJsonNode(Response response) {
        try {
            return mapper.readTree(response.getEntity().getContent());
        } catch (IOException ex) {
            return MissingNode.getInstance();
        }
    }

    /**
     * Any exception while parsing the text becomes MissingNode.
     */
    protected JsonNode getJsonNode(String payload, String nodeExpression) {
        try {
            JsonNode node = mapper.readTree(payload);
            return node.at(nodeExpression);
        } catch (Exception ex) {
            return MissingNode.getInstance();
        }
    }

    /**
     * Anything other than an array gives an immutable empty list.
     */
    protected List<ElasticsearchClientImpl.SnapShotInfo> getSnapShotInfoWrapperList(final JsonNode snapShotListNode) throws IOException {
        if (!snapShotListNode.isMissingNode() && snapShotListNode.isArray()) {
            List<ElasticsearchClientImpl.SnapShotInfo> snapShotInfoWrappers = new ArrayList<>();
            final Iterator<JsonNode> elements = snapShotListNode.elements();
            while (elements.hasNext()) {
                snapShotInfoWrappers.add(convertToSnapShotInfo(elements.next()));
            }
            return snapShotInfoWrappers;
        }
        return Collections.emptyList();
    }

    /**
     * Replaces any existing _source with {"includes": [...]}. Names are quoted and comma-joined:
     * ["a","b"] gives {"includes" : [ "a","b"] }.
     */
    protected void includeFields(List<String> includeFields, ObjectNode searchQuery) throws IOException {
        if (CollectionUtils.neitherNullNorEmpty(includeFields)) {
            final String sourceFields = String.format("{\"includes\" : [ %s] }", "\"" + StringUtils.join(includeFields.iterator(), "\",\"") + "\"");
            searchQuery.set("_source", mapper.readTree(sourceFields));
        }
    }

    /**
     * Merges with what includeFields set: existing _source keys are copied over the new excludes
     * object. Includes ["a"] with excludes ["b"] give {"excludes":["b"],"includes":["a"]}. This
     * depends on includeFields running first, as it does in searchDocuments.
     */
    protected void excludeFields(List<String> excludeFields, ObjectNode searchQuery) throws IOException {
        if (CollectionUtils.neitherNullNorEmpty(excludeFields)) {
            final String sourceFields = String.format("{\"excludes\" : [ %s] }", "\"" + StringUtils.join(excludeFields.iterator(), "\",\"") + "\"");
            final ObjectNode sourceNode = (ObjectNode) mapper.readTree(sourceFields);
            final JsonNode existingSource = searchQuery.get("_source");
            if (existingSource instanceof ObjectNode) {
                sourceNode.setAll((ObjectNode) existingSource);
            }
            searchQuery.set("_source", sourceNode);
        }
    }

    /**
     * The resource name is the /error/index node's JSON text, quotes included, so the message
     * reads with the index name in quotes before "not found".
     */
    protected void handleIndexNotFoundException(ResponseException responseException, String response) {
        JsonNode indexNameNode = getJsonNode(response, "/error/index");
        checkResourceExistsOrThrow(indexNameNode.toString(), responseException, response, "index_not_found_exception");
    }

    /**
     * Same check as for a missing index, but for a missing mapping type, keyed on
     * type_missing_exception.
     */
    protected void handleTypeNotFoundException(String typeName, ResponseException responseException, String response) {
        checkResourceExistsOrThrow(typeName, responseException, response, "type_missing_exception");
    }

    /**
     * Each hit's _source is mapped onto entityClass in hit order and also stored under its _id. A
     * repeated id keeps the last entity in the map but both in the list. The count is the number
     * of hits on this page, not the total number of matches.
     */
    protected <T> DataStoreSearchResult<T> searchDoc(String endpoint, String payload, Class<T> entityClass) throws IOException {
        LOGGER.traceString(() -> "Search Payload - endpoint " + endpoint + " payload -" + payload);

        HttpEntity entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);
        Response response = performRequest("post", endpoint, new HashMap<>(), entity);
        String responseStr = GatewayDataStoreUtil.getResponseAsString(response);

        JsonNode hits = getJsonNode(responseStr, "/hits/hits");
        if (!hits.isMissingNode()) {
            List<T> resultList = new ArrayList<>();
            Map<String, T> entityIdMap = new HashMap<>();
            for (int i = 0; i < hits.size(); i++) {
                JsonNode hit = hits.get(i);
                JsonNode source = hit.at("/_source");
                JsonNode id = hit.at("/_id");

                String json = mapper.writeValueAsString(source);
                T e = mapper.readValue(json, entityClass);
                entityIdMap.put(id.textValue(), e);
                resultList.add(e);
            }
            // Null when the search did not open a scroll.
            JsonNode scrollId = getJsonNode(responseStr, "/_scroll_id");
            return new DataStoreSearchResult<>(resultList, entityIdMap, scrollId.textValue(), resultList.size());
        } else {
            // A reply without hits gives empty collections, an empty scroll id and a count of 0.
            return new DataStoreSearchResult<>(Collections.emptyList(), Collections.emptyMap(), "", 0);
        }
    }

    /**
     * Names outside SnapshotState map to IN_PROGRESS. A null name makes Enum.valueOf throw
     * NullPointerException, and the method then returns null.
     */
    protected SnapshotState snapShotStateFromString(String state) {
        try {
            return SnapshotState.valueOf(state);
        } catch (IllegalArgumentException illegalEx) {
            LOG_RES.logger().debugString(() -> " state - " + state + " is not available in snapshot state. Returning in progress state");
            return SnapshotState.IN_PROGRESS;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Logs the error with the host, then returns the exception instead of throwing it. Callers
     * write throw throwDataStoreException(...), so the compiler sees that the branch ends.
     */
    protected DataStoreException throwDataStoreException(ResponseException responseException, String error) {
        printDataStoreDetails(error, responseException);
        return new DataStoreException(error, responseException.getResponse().getStatusLine().getStatusCode(), responseException);
    }

    /**
     * Returns the first top-level key of the reply that starts with indexName, in the reply's
     * order, or indexName itself when none does. "logs" with the single key "logs-000002" gives
     * "logs-000002".
     */
    protected String findIndexName(String indexName, String responseStr) throws JsonProcessingException {
        JsonNode responseNode = mapper.readTree(responseStr);
        Iterator<String> fieldNames = responseNode.fieldNames();
        while(fieldNames.hasNext()) {
            String fieldName = fieldNames.next();
            if(fieldName.startsWith(indexName)) {
                indexName = fieldName;
                break;
            }
        }
        return indexName;
    }
}
