/*
 * Implements the gateway's Elasticsearch data-store client over the low-level REST client. Each
 * operation validates its arguments, builds a URL-encoded endpoint with encodedURI, sends a JSON
 * entity through one of the performRequest overloads, and reads the reply with Jackson
 * JSON-pointer lookups through getJsonNode. createClient builds the REST client and sniffer,
 * blocks until cluster health is no longer red, then records the server version that typeExists
 * and getESMajorVersion read later. Error statuses arrive as ResponseException and are mostly
 * turned into DataStoreException by getErrorMessage and throwDataStoreException, which also log
 * the responding host. getEntity serialises bulk requests to newline-delimited JSON, and searchDoc
 * maps search hits onto entity objects.
 */
package com.zallador.apigateway.cloud.datastore;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.apigateway.api.model.operations.BulkResponse;
import com.zallador.apigateway.core.datastore.DataStoreSearchResult;
import com.zallador.apigateway.core.datastore.ElasticSearchConfiguration;
import com.zallador.apigateway.core.exceptions.DataStoreException;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.ResourceNotFoundException;
import org.elasticsearch.Version;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.ResponseListener;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.DeprecationHandler;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.XContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.index.VersionType;
import org.elasticsearch.index.engine.DocumentMissingException;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.indices.TypeMissingException;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.snapshots.SnapshotShardFailure;
import org.elasticsearch.snapshots.SnapshotState;

/**
 * A REST based Elastic Search Client implementation using Rest Client
 */
public class ElasticsearchClientImpl extends com.zallador.apigateway.core.datastore.ElasticsearchClientImpl {

    /**
     * Constants used for elastic search operations
     *
     *
     */
    public static class ElasticSearchConstants {
        /**
         * Field name in Elasticsearch JSON response
         */
        static final String ELASTIC_SEARCH_STATUS_FIELD_NAME = "/status";
        /**
         * JSON pointer into the reply of GET /. setElasticSearchVersion reads the server version
         * string through it.
         */
        static final String ES_FIELD_VERSION_NUMBER = "/version/number";
        /**
         * Path segment placed after index and type to form search endpoints, and before scroll to
         * form the scroll endpoint /_search/scroll.
         */
        public static final String ES_URI_SEARCH = "_search";
        /**
         * Used as a JSON pointer, not as a URL part. aggregations reads the aggregations object of
         * a search reply through it.
         */
        static final String ES_URI_AGGREGATIONS = "/aggregations";
        /**
         * Format with three %s slots, filled in order with the index name, the type name and the
         * message extracted by getErrorMessage.
         */
        static final String ES_GENERAL_ERROR_TEMPLATE = "Error while getting aggregation on Index- %s, type name - %s. Message - %s";
    }

    /**
     * Holder that Jackson serialises into the remote object of a remote reindex payload. Its
     * getters yield host, username and password properties; username and password stay null, and
     * are written as null, unless a non-blank user name was given.
     */
    private static class RemoteESHostDetails {
        private String host;
        private String username;
        private String password;

        public RemoteESHostDetails(String host) {
            this.host = host;
        }

        public String getHost() {
            return host;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    /**
     * Body of a snapshot-restore call. NON_NULL inclusion drops any list, map or string left
     * unset, while the two primitive booleans are written every time because they cannot be null.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public static class RestoreRequest {

        @JsonProperty(value = "ignore_index_settings")
        private List<String> ignoreIndexSettings;

        /**
         * Defaults to true, so a fresh instance asks the server to skip unavailable indices unless
         * the setter changes it.
         */
        @JsonProperty(value = "ignore_unavailable")
        private boolean ignoreUnavailable = true;

        /**
         * Defaults to false and is written even when left at that default.
         */
        @JsonProperty(value = "include_global_state")
        private boolean includeGlobalState;

        @JsonProperty(value = "index_settings")
        private Map<String, Object> indexSettings;

        @JsonProperty(value = "indices")
        private List<String> indices;

        @JsonProperty(value = "rename_pattern")
        private String renamePattern;

        @JsonProperty(value = "rename_replacement")
        private String renameReplacement;

        public List<String> getIgnoreIndexSettings() {
            return ignoreIndexSettings;
        }

        public void setIgnoreIndexSettings(List<String> ignoreIndexSettings) {
            this.ignoreIndexSettings = ignoreIndexSettings;
        }

        public Map<String, Object> getIndexSettings() {
            return indexSettings;
        }

        public void setIndexSettings(Map<String, Object> indexSettings) {
            this.indexSettings = indexSettings;
        }

        public List<String> getIndices() {
            return indices;
        }

        public void setIndices(List<String> indices) {
            this.indices = indices;
        }

        public String getRenamePattern() {
            return renamePattern;
        }

        public void setRenamePattern(String renamePattern) {
            this.renamePattern = renamePattern;
        }

        public String getRenameReplacement() {
            return renameReplacement;
        }

        public void setRenameReplacement(String renameReplacement) {
            this.renameReplacement = renameReplacement;
        }

        public boolean isIgnoreUnavailable() {
            return ignoreUnavailable;
        }

        public void setIgnoreUnavailable(boolean ignoreUnavailable) {
            this.ignoreUnavailable = ignoreUnavailable;
        }

        public boolean isIncludeGlobalState() {
            return includeGlobalState;
        }

        public void setIncludeGlobalState(boolean includeGlobalState) {
            this.includeGlobalState = includeGlobalState;
        }
    }

    /**
     * Joined by encodedURI with HEALTH_URI_NAME into /_cluster/health, the endpoint polled by
     * waitForYellowStatus.
     */
    public static final String CLUSTER_URI_NAME = "_cluster";
    /**
     * Compared case-insensitively with /error/type of a 404 reply in handleIndexNotFoundException
     * to recognise a missing index.
     */
    private static final String ERROR_INDEX_NOT_FOUND_EXCEPTION = "index_not_found_exception";
    /**
     * Compared case-insensitively with /error/type of a 404 reply in handleTypeNotFoundException
     * to recognise a missing mapping type.
     */
    private static final String ERROR_TYPE_MISSING_EXCEPTION = "type_missing_exception";
    public static final String HEALTH_URI_NAME = "health";

    /**
     * waitForYellowStatus keeps polling while the cluster reports this status, ignoring case. Any
     * other value, including an absent one, ends the wait.
     */
    public static final String ES_STATUS_RED = "red";

    /**
     * Shared by every parse and conversion in this class. Both createClient variants turn off
     * failure on unknown properties before any reply is read.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Server version text. It stays null until setElasticSearchVersion runs near the end of
     * createClient, and the version checks parse it.
     */
    private String elasticSearchVersion = null;
    /**
     * Cache for the per-request options. It is filled on the first getRequestOptions call and
     * reused after that.
     */
    private RequestOptions COMMON_OPTIONS;

    /**
     * Construct ElasticsearchClientImpl using the clusterNodes and properties file
     * containing cluster configuration
     *
     * @param clusterNodes
     * @param properties
     */
    public ElasticsearchClientImpl(List<String> clusterNodes, Properties properties) {
        super(clusterNodes, properties);
    }

    /**
     * Construct ElasticsearchClientImpl using the clusterNodes and the elastic search
     * configuration
     *
     * @param clusterNodes
     * @param esConfiguration
     * @throws Exception
     */
    public ElasticsearchClientImpl(List<String> clusterNodes, ElasticSearchConfiguration esConfiguration) throws Exception {
        // Stores the configuration before connecting, because getRequestOptions reads
        // esConfiguration. createClient stores it again, then blocks until the cluster is usable
        // and its version is known.
        super.setEsConfiguration(esConfiguration);
        createClient(clusterNodes, esConfiguration);
    }

    /**
     * Builds the options once from RequestOptions.DEFAULT, replacing only the async response
     * consumer factory with the one the configuration supplies. Only the four-argument
     * performRequest and createDocumentAsync apply these options; the other performRequest
     * overloads run with the client defaults.
     */
    private RequestOptions getRequestOptions(){
        if(this.COMMON_OPTIONS == null){
            RequestOptions.Builder builder = RequestOptions.DEFAULT.toBuilder();
            builder.setHttpAsyncResponseConsumerFactory(esConfiguration.getHeapBufferedResponseConsumerFactory());
            this.COMMON_OPTIONS = builder.build();
        }
        return this.COMMON_OPTIONS;
    }

    public String getESVersion() {
        return elasticSearchVersion;
    }

    /**
     * Returns the major number as text; for example, a stored version of 6.8.2 gives "6". Servers
     * whose major version is below 5 get an empty string instead.
     */
    public String getESMajorVersion() {

        if (isElasticSearchVerLessThan5()) {
            return "";
        } else {
            Version version = Version.fromString(elasticSearchVersion);
            return String.valueOf(version.major);
        }
    }

    /**
     * Steps run in a fixed order. The mapper is relaxed before any reply is parsed. The inherited
     * configuration is filled from the nodes and properties before it creates the REST client, and
     * the sniffer is attached to that client. Only then does the method block on cluster health
     * and read the server version, and both of those send requests through restClient.
     */
    @Override
    public void createClient(List<String> clusterNodes, Properties properties) throws Exception {

        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        esConfiguration.copyProperties(clusterNodes, properties);
        esConfiguration.hideSecrets();
        restClient = esConfiguration.createClient();
        setEsConfiguration(esConfiguration);
        sniffer = esConfiguration.addSniffer(restClient);
        setClusterNodes(clusterNodes);
        setProperties(properties);
        // Blocks, checking once a second, until the cluster status is anything but red.
        waitForYellowStatus();
        // Must come after the health wait. typeExists, getESMajorVersion and
        // isElasticSearchVerLessThan5 all parse the value stored here.
        setElasticSearchVersion();
        LOG_RES.logger().info("0300.8887", new Object[] { "Elasticsearch client Version - " + getESVersion() });
    }

    /**
     * Create client
     *
     * @param clusterNodes
     * @param esConfiguration
     * @throws Exception
     */
    public void createClient(List<String> clusterNodes, ElasticSearchConfiguration esConfiguration) throws Exception {
        // Same sequence as the Properties variant, except that the supplied configuration object
        // builds the client and sniffer and is stored with setEsConfiguration instead of being
        // filled from properties.
        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        esConfiguration.getHosts();
        esConfiguration.hideSecrets();
        restClient = esConfiguration.createClient();
        sniffer = esConfiguration.addSniffer(restClient);
        setClusterNodes(clusterNodes);
        setEsConfiguration(esConfiguration);
        waitForYellowStatus();
        setElasticSearchVersion();
        LOG_RES.logger().info("0300.8887", new Object[] { "Elasticsearch client Version - " + getESVersion() });
    }

    /**
     * Sends a request with no body, no parameters and default options. Error statuses surface as
     * ResponseException thrown by the REST client.
     */
    protected Response performRequest(String operation, String url) throws IOException {
        final Request request = new Request(operation, url);
        return restClient.performRequest(request);
    }

    /**
     * Adds every map entry as a query parameter, so the map must not be null. Options stay at the
     * client defaults, unlike in the four-argument form.
     */
    protected Response performRequest(String operation, String url, Map<String, String> requestParams) throws IOException {
        final Request request = new Request(operation, url);
        requestParams.entrySet().forEach(param -> request.addParameter(param.getKey(), param.getValue()));
        return restClient.performRequest(request);
    }

    /**
     * The only overload that applies getRequestOptions. A null entity gives a request with no
     * body, as the GET calls in this class use.
     */
    protected Response performRequest(String operation, String url, Map<String, String> requestParams, HttpEntity entity) throws IOException {
        final Request request = new Request(operation, url);
        request.setEntity(entity);

        requestParams.entrySet().forEach(param -> request.addParameter(param.getKey(), param.getValue()));

        request.setOptions(this.getRequestOptions());

        return restClient.performRequest(request);
    }

    /**
     * Reads /version/number from GET /. If that field is absent, textValue yields null and the
     * stored version stays null.
     */
    protected void setElasticSearchVersion() throws Exception {

        final Response response = performRequest("get", "/");
        JsonNode node = getJsonNode(response, ElasticSearchConstants.ES_FIELD_VERSION_NUMBER);
        elasticSearchVersion = node.textValue();
    }

    /**
     * True when the server's major version is below 5. This decides the endpoint form in
     * typeExists.
     */
    protected boolean isElasticSearchVerLessThan5() {

        // For example, a stored version of 2.4.6 has major 2 and gives true, while 5.0.0 gives
        // false.
        Version version = Version.fromString(elasticSearchVersion);

        return version.major < 5;
    }

    /**
     * Has no limit on attempts and returns only once the status is not red. An interrupt during
     * the one-second sleep restores the thread's interrupt flag and aborts with
     * InterruptedIOException.
     */
    protected void waitForYellowStatus() throws IOException {
        String encodedURI = encodedURI(CLUSTER_URI_NAME, HEALTH_URI_NAME);
        while (true) {
            Response response = performRequest("get", encodedURI);
            JsonNode node = getJsonNode(response, ElasticSearchConstants.ELASTIC_SEARCH_STATUS_FIELD_NAME);
            String status = node.textValue();

            // A reply without a status field gives null, which does not equal red, so an
            // unreadable health reply also ends the wait.
            if (!ES_STATUS_RED.equalsIgnoreCase(status)) {
                LOGGER.info("0300.8887", new Object[] { "Elastic Search cluster status is - " + status });
                LOGGER.info("0300.0138");
                break;
            }
            LOGGER.info("0300.0139");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                // Re-sets the interrupt flag that catching InterruptedException cleared, so code
                // further up the stack can still see the interruption.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for Elastic Search cluster status");
            }
        }
    }

    /**
     * Builds the replacement client and sniffer before closing the old ones, so in-flight callers
     * keep a usable client until the swap. If createClient throws, the old pair is left open, and
     * restClient and sniffer may already point at the new instances.
     */
    @Override
    public void changeClient(List<String> clusterNodes, Properties properties) throws Exception {

        org.elasticsearch.client.RestClient oldRestClient = restClient;
        java.io.Closeable oldSniffer = sniffer;
        createClient(clusterNodes, properties);
        // The old sniffer is closed before the client it was attached to.
        if (oldSniffer != null) {
            oldSniffer.close();
        }
        if (oldRestClient != null) {
            oldRestClient.close();
        }
    }

    /**
     * Runs aggregation query on Elastic Search
     *
     * @throws IOException
     */
    @Override
    public Map<String, Object> aggregations(String indexName, String typeName, SearchSourceBuilder searchSourceBuilder)
            throws IOException {

        // Posts the builder's JSON to /index/type/_search and returns only the aggregations
        // object, converted to a Map of plain Java values.
        validateIndex(indexName);
        validateType(typeName);
        if (searchSourceBuilder == null) {
            throw new IllegalArgumentException("Invalid aggregation request");
        }

        final String endPoint = encodedURI(indexName, typeName, ElasticSearchConstants.ES_URI_SEARCH);

        try {

            // An empty map rather than null is needed, because the four-argument performRequest
            // iterates over the parameters.
            HashMap<String, String> requestParams = new HashMap<>();
            final HttpEntity entity = new NStringEntity(searchSourceBuilder.toString(), ContentType.APPLICATION_JSON);

            final Response response = performRequest("post", endPoint, requestParams, entity);

            final JsonNode node = mapper.readTree(response.getEntity().getContent());
            // The reply tree is turned back into a string so the string form of getJsonNode can
            // pick out /aggregations. The result is then serialised once more and read as a Map.
            final JsonNode aggregationsNode = getJsonNode(node.toString(), ElasticSearchConstants.ES_URI_AGGREGATIONS);

            String jsonPayload = mapper.writeValueAsString(aggregationsNode);
            return mapper.readValue(jsonPayload, new TypeReference<Map<String, Object>>() {});
        } catch (ResponseException responseException) {

            final String errorMessage = getErrorMessage(responseException);
            final String error = String.format(ElasticSearchConstants.ES_GENERAL_ERROR_TEMPLATE, indexName, typeName, errorMessage);

            // throwDataStoreException logs the host and returns the exception. It is thrown here
            // so the branch visibly ends the method.
            throw throwDataStoreException(responseException, error);
        }

    }

    @Override
    public BulkResponse bulkRequest(BulkRequest bulkRequest) throws IOException {

        if (bulkRequest == null) {
            throw new IllegalArgumentException("Bulk request cannot be empty");
        }

        final String endpoint = encodedURI("_bulk");

        try {
            final Map<String, String> params = new HashMap<>();
            // Takes the timeout and refresh policy from the BulkRequest and sends them as query
            // parameters; getEntity builds the body separately.
            params.put("timeout", String.valueOf(bulkRequest.timeout().toString()));
            params.put("refresh", bulkRequest.getRefreshPolicy().getValue());

            final HttpEntity entity = getEntity(bulkRequest);

            final Response response = performRequest("post", endpoint, params, entity);

            // The reply is parsed by the Elasticsearch JSON parser into a Map, then converted by
            // Jackson into the gateway BulkResponse. Reply fields that BulkResponse lacks do not
            // fail the conversion under the mapper settings.
            final XContentParser parser = XContentType.JSON.xContent()
                    .createParser(NamedXContentRegistry.EMPTY, DeprecationHandler.THROW_UNSUPPORTED_OPERATION, response.getEntity().getContent());

            return mapper.convertValue(parser.map(), BulkResponse.class);
        } catch (ResponseException responseException) {
            final String errorMessage = getErrorMessage(responseException);
            final String error = "Error while doing bulk operation. Message - " + errorMessage;

            throw throwDataStoreException(responseException, error);
        }
    }

    @Override
    public void clearScroll(String scrollId) throws IOException {

        // Sends DELETE /_search/scroll with the id inside a scroll_id array. Error statuses are
        // logged as warnings together with the host and then swallowed, while other I/O failures
        // still reach the caller.
        validateString(scrollId, "Scroll ID");

        final String endpoint = encodedURI(ElasticSearchConstants.ES_URI_SEARCH, "scroll");

        final String payloadTemplate = "{\"scroll_id\" : [\"%s\"]}";
        final String payload = String.format(payloadTemplate, scrollId);

        try {

            final HttpEntity entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);
            performRequest("delete", endpoint, Collections.emptyMap(), entity);

        } catch (ResponseException responseException) {

            LOGGER.warn("0300.9999",
                    new Object[] { "Error while clearing scroll ID - " + scrollId + " from data store - "
                            + responseException.getResponse().getHost().toURI() },
                    responseException);
        }
    }

    @Override
    public void closeIndex(String... indices) throws Exception {

        // Each name is URL-encoded on its own and the results are joined with plain commas into a
        // single path segment. For example, indices a and b give /a,b/_close, so the server
        // receives a list.
        if (indices.length == 0) {
            throw new IllegalArgumentException("Require at least one index name to close");
        }

        StringBuilder indicesBuilder = new StringBuilder();
        for (String index : indices) {

            if (indicesBuilder.length() > 0) {
                indicesBuilder.append(",");
            }
            indicesBuilder.append(encodeURI(index));
        }

        final String endpoint = "/" + indicesBuilder.toString() + "/_close";

        try {
            performRequest("post", endpoint, Collections.emptyMap());

        } catch (ResponseException responseException) {

            final String errorMessage = getErrorMessage(responseException);
            final String error = "Error while closing indices - " + indicesBuilder.toString() + ". Message - " + errorMessage;

            throw throwDataStoreException(responseException, error);
        }
    }

    @Override
    public <T> int count(String indexName, String typeName, GatewayQuery.RootQuery<T> query) throws IOException {

        validateIndex(indexName);
        validateType(typeName);
        if (query == null) {
            throw new IllegalArgumentException("Query cannot be empty");
        }

        // Turns the gateway query into an Elasticsearch QueryBuilder and wraps its JSON under a
        // top-level query key.
        QueryBuilder queryBuilder = ElasticSearchQueryBuilder.getQuery(query.getBaseQuery());
        JsonNode searchQuery = new ObjectNode(new JsonNodeFactory(false));
        ((ObjectNode) searchQuery).set("query", mapper.readTree(queryBuilder.toString()));

        final String queryPayload = searchQuery.toString();
        // size=0 asks the server to return no hits, only the total, so the body carries just the
        // query.
        final String endpoint = encodedURI(indexName, typeName, ElasticSearchConstants.ES_URI_SEARCH) + "?size=0";

        try {
            HttpEntity entity = new NStringEntity(queryPayload, ContentType.APPLICATION_JSON);
            Response response = performRequest("post", endpoint, Collections.emptyMap(), entity);

            // Reads /hits/total as a number. A missing or non-numeric node gives 0 from intValue
            // rather than an exception.
            final JsonNode node = getJsonNode(response, "/hits/total");

            return node.intValue();
        } catch (ResponseException responseException) {
            String errorMessage = getErrorMessage(responseException);
            String error = "Error while getting count for index - " + indexName + ", type - " + typeName + ". Message - " + errorMessage;

            throw throwDataStoreException(responseException, error);
        }

        catch (IOException ioe) {

            // ResponseException is itself an IOException, so it has to be caught in the clause
            // above. Other I/O failures are logged and replaced by a DataStoreException that
            // carries no cause.
            LOGGER.error("0300.8889",
                    new Object[] { "Exception while counting number of doc for search query. Search request cannot be completed due IOException " },
                    ioe);

            throw new DataStoreException("Search request cannot be completed");
        }
    }

    /**
     * Sends a POST to /index/type/docId through createOrUpdate; updateDocument takes the same path
     * with PUT.
     */
    @Override
    public void createDocument(String indexName, String typeName, String docId, String docPayload, boolean refresh) throws Exception {

        createOrUpdate(indexName, typeName, docId, docPayload, "post", refresh);
    }

    @Override
    public void createDocument(String endpoint, String docPayload, String method) throws Exception {

        // A caller-built endpoint and HTTP method are used as given. An empty endpoint makes the
        // method return without sending anything.
        if (CollectionUtils.eitherNullOrEmpty(endpoint)) {
            return;
        }

        try {
            LOGGER.debugString(() -> "Creating document for endpoint - " + endpoint + ", method - " + method);
            // On an error status the caller receives a DataStoreException with a fixed message, no
            // status code and no cause.
            final HttpEntity entity = new NStringEntity(docPayload, ContentType.APPLICATION_JSON);
            performRequest(method, endpoint, Collections.emptyMap(), entity);
        } catch (ResponseException responseException) {

            getJsonNode(responseException.getResponse(), "/error/reason");
            throw new DataStoreException("Error while saving the document");
        }
    }

    @Override
    public void createDocumentAsync(String indexName, String typeName, String docId, String docPayload) throws UnsupportedEncodingException {

        validateIndex(indexName);
        validateType(typeName);
        validateString(docPayload, "Document ");

        // docId is not validated here. A null or empty id is skipped by encodedURI, giving POST
        // /index/type, which lets the server generate the id.
        final String endpoint = encodedURI(indexName, typeName, docId);

        final HttpEntity entity = new NStringEntity(docPayload, ContentType.APPLICATION_JSON);

        final Request request = new Request("post", endpoint);
        request.setEntity(entity);

        request.setOptions(this.getRequestOptions());

        // The call is queued and the method returns at once. The listener only traces success and
        // logs failure, so no error from the server ever reaches the caller.
        restClient.performRequestAsync(request, new ResponseListener() {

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

        return createIndex(indexName, settings, mappings, null);
    }

    /**
     * Builds the create-index body from up to three optional JSON strings, parsing each and
     * attaching it under aliases, settings and mappings. With none supplied the body stays {}. The
     * method returns true or throws, so it never returns false.
     */
    @Override
    public boolean createIndex(String indexName, String settings, String mappings, String aliases) throws IOException {

        validateIndex(indexName);
        String payload = "{}";

        JsonNodeFactory factory = new JsonNodeFactory(false);
        ObjectNode node = new ObjectNode(factory);

        if (CollectionUtils.neitherNullNorEmpty(aliases)) {

            final JsonNode aliasesNode = mapper.readTree(aliases);
            node.set("aliases", aliasesNode);
            payload = mapper.writeValueAsString(node);
        }

        if (CollectionUtils.neitherNullNorEmpty(settings)) {

            JsonNode settingsNode = mapper.readTree(settings);
            node.set("settings", settingsNode);
            payload = mapper.writeValueAsString(node);
        }

        // If the mappings text already wraps its content in a top-level mappings key, the inner
        // object is used so the key is not nested twice. For example,
        // {"mappings":{"properties":{}}} and {"properties":{}} both give
        // "mappings":{"properties":{}}.
        if (CollectionUtils.neitherNullNorEmpty(mappings)) {

            final JsonNode mappingsNode = mapper.readTree(mappings);
            final JsonNode jsonNode = getJsonNode(mappings, "/mappings");
            if (!jsonNode.isMissingNode()) {
                node.set("mappings", jsonNode);
            } else {
                node.set("mappings", mappingsNode);
            }
            payload = node.toString();
        }

        final HttpEntity entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);

        try {

            String endpoint = encodedURI(indexName);
            final Response response = performRequest("put", endpoint, Collections.emptyMap(), entity);
            final JsonNode acknowledged = getJsonNode(response, "/acknowledged");
            // Creation counts as done when the status is 200 or when the acknowledged field has
            // the text true. Otherwise the reason phrase is logged with the host and a
            // DataStoreException is thrown.
            boolean isCreated = response.getStatusLine().getStatusCode() == 200
                    || "true".equalsIgnoreCase(acknowledged.textValue());

            if (!isCreated) {

                final String error = "Error while creating index - " + indexName + ". Message - " + response.getStatusLine().getReasonPhrase();
                printDataStoreDetails(error, new ResponseException(response));
                throw new DataStoreException(error);
            }

            LOGGER.debugString(() -> indexName + " Successfully created");

            return true;
        } catch (ResponseException responseException) {
            // The server's /error/reason becomes the exception message. That message is null when
            // the error body has no reason.
            final JsonNode reasonNode = getJsonNode(responseException.getResponse(), "/error/reason");
            final String error = reasonNode.textValue();

            throw throwDataStoreException(responseException, error);
        } finally {

            ((NStringEntity) entity).close();
        }
    }

    @Override
    public boolean createRepository(String repository, String type, Map<String, String> otherSettings) {

        validateRepository(repository);
        validateString(type, "Repository type");

        // Registers a snapshot repository with POST /_snapshot/name. The body holds the type, plus
        // each entry of otherSettings as a string field inside settings.
        final JsonNodeFactory jsonNodeFactory = new JsonNodeFactory(false);
        final ObjectNode repositoryPayload = new ObjectNode(jsonNodeFactory);
        repositoryPayload.put("type", type);

        ObjectNode settingsPayload = new ObjectNode(jsonNodeFactory);
        if (otherSettings != null) {
            // Each map key becomes a field name in settings, and each value becomes that field's
            // string value.
            otherSettings.forEach((repositoryName, repositoryType) -> settingsPayload.put(repositoryName, repositoryType));
        }

        repositoryPayload.set("settings", settingsPayload);

        try {
            String endpoint = encodedURI("_snapshot", repository);

            HttpEntity entity = new NStringEntity(mapper.writeValueAsString(repositoryPayload), ContentType.APPLICATION_JSON);
            Response response = performRequest("post", endpoint, Collections.emptyMap(), entity);

            JsonNode responseNode = getJsonNode(response, "/acknowledged");

            // Returns the reply's acknowledged flag. Error statuses and I/O errors are logged and
            // reported as false instead of being thrown, but invalid arguments still raise
            // IllegalArgumentException.
            return !(responseNode.isMissingNode()) && responseNode.asBoolean();
        } catch (ResponseException responseException) {

            String errorMessage = getErrorMessage(responseException);
            String error = "Error while creating repository - " + repository + ". Message - " + errorMessage;

            printDataStoreDetails(error, responseException);
            LOGGER.error("0300.9999", new Object[] { error }, responseException);
        } catch (IOException e) {

            LOGGER.error("0300.9999", new Object[] { "Error while creating repository - " + repository + ". Message - " + e.getMessage() }, e);
        }

        return false;
    }

    @Override
    public CreateSnapShotResponse createSnapShot(String repository, String snapShotName, boolean waitForCompletion, List<String> indices,
            boolean ignoreUnavailableIndex, boolean includeGlobalState, boolean partial) throws Exception {

        validateRepository(repository);
        validateSnapshot(snapShotName);

        final JsonNodeFactory jsonNodeFactory = new JsonNodeFactory(false);
        final ObjectNode snapShotPayload = new ObjectNode(jsonNodeFactory);

        if (CollectionUtils.neitherNullNorEmpty(indices)) {
            // Index names are sent as one comma-joined string; for example, [a, b] becomes "a,b".
            // When no names are given, the field is left out.
            snapShotPayload.put("indices", StringUtils.join(indices, ","));
        }
        snapShotPayload.put("ignoreUnavailable", ignoreUnavailableIndex);
        snapShotPayload.put("includeGlobalState", includeGlobalState);
        snapShotPayload.put("partial", partial);

        // waitForCompletion goes into the query string, and it decides below which part of the
        // reply sets the status.
        String endpoint = encodedURI("_snapshot", repository, snapShotName) + "?wait_for_completion=" + waitForCompletion;

        try {

            HttpEntity entity = new NStringEntity(mapper.writeValueAsString(snapShotPayload), ContentType.APPLICATION_JSON);
            final Response response = performRequest("post", endpoint, Collections.emptyMap(), entity);

            final CreateSnapShotResponse createSnapShotResponse = new CreateSnapShotResponse(snapShotName, repository);

            JsonNode payloadNode = mapper.readTree(response.getEntity().getContent());
            String payload = mapper.writeValueAsString(payloadNode);

            // Without waiting, the presence of an accepted field marks the snapshot IN_PROGRESS
            // and its absence marks it FAILED; the field's value is not checked.
            if (!waitForCompletion) {
                final JsonNode acceptedNode = getJsonNode(payload, "/accepted");
                if (acceptedNode.isMissingNode()) {
                    createSnapShotResponse.setStatus(SnapshotState.FAILED);
                } else {
                    createSnapShotResponse.setStatus(SnapshotState.IN_PROGRESS);
                }
            } else { // Wait for snapshot to finish

                final JsonNode snapShotStateNode = getJsonNode(payload, "/snapshot/state");
                // When waiting, the reply's state string is mapped through
                // snapShotStateFromString. A missing state gives null text, and that method then
                // returns null.
                createSnapShotResponse.setStatus(snapShotStateFromString(snapShotStateNode.textValue()));
            }
            return createSnapShotResponse;
        } catch (ResponseException responseException) {

            final String errorMessage = getErrorMessage(responseException);
            final String error = "Error while creating snapshot - " + snapShotName + ",  repository - " + repository + ". Message - " + errorMessage;

            throw throwDataStoreException(responseException, error);
        }
    }

    @Override
    public void deleteDocument(String indexName, String typeName, String docId, boolean refresh) throws IndexNotFoundException, TypeMissingException,
            DocumentMissingException, IOException {

        validateIndex(indexName);
        validateType(typeName);
        validateDocumentID(docId);
        // With refresh set, ?refresh is appended so the change becomes visible to search before
        // the call returns.
        String refreshQueryString = refresh ? "?refresh" : "";

        final String endpoint = encodedURI(indexName, typeName, docId) + refreshQueryString;
        try {

            performRequest("delete", endpoint);
        } catch (ResponseException responseException) {

            final String error = "Error while deleting the record indexName - " + indexName + ", type - " + typeName + ", doc ID - " + docId
                    + ". Message - " + responseException.getResponse().getStatusLine().getReasonPhrase();

            throw throwDataStoreException(responseException, error);
        }
    }

    @Override
    public long deleteDocuments(String indexName, String typeName, String queryPayload) throws IndexNotFoundException, TypeMissingException, IOException {

        validateIndex(indexName);
        validateString(queryPayload, "Delete query");

        // typeName is not validated. When it is empty, encodedURI drops it and the endpoint
        // becomes /index/_delete_by_query.
        String endpoint = encodedURI(indexName, typeName, "_delete_by_query");

        try {

            final HttpEntity entity = new NStringEntity(queryPayload, ContentType.APPLICATION_JSON);

            LOGGER.traceString(() -> "delete Payload - endpoint " + endpoint + " payload -" + queryPayload);

            final Response response = performRequest("post", endpoint, Collections.emptyMap(), entity);

            final JsonNode deletedRecords = getJsonNode(response, "/deleted");
            // The deleted node's JSON text is parsed, so a reply with "deleted":42 gives 42. A
            // reply without the field has no numeric text, and parsing then fails with
            // NumberFormatException.
            return Long.parseLong(deletedRecords.toString());
        } catch (ResponseException responseException) {

            // The body is read once as a string so that both the index check and the reason lookup
            // can use it.
            String response = getResponseAsString(responseException.getResponse());
            // Throws ResourceNotFoundException for a 404 whose error type is
            // index_not_found_exception. Any other error falls through to the generic
            // DataStoreException below.
            handleIndexNotFoundException(responseException, response);

            final JsonNode errorReason = getJsonNode(response, "/error/reason");

            LOGGER.traceString(() -> "Exception while Delete by query index - " + indexName + ", type Name - " + typeName + ", payload - " + queryPayload);

            // The reason node is added as JSON, so a string reason appears in the message with its
            // quotes.
            final String error = "Error while bulk deleting on index - " + indexName + ", type - " + typeName + ". Message - " + errorReason;
            throw throwDataStoreException(responseException, error);
        }
    }

    /**
     * Returns 0 without contacting the server, whatever the arguments are.
     */
    @Override
    public long deleteDocuments(String indexName, String typeName, String queryPayload, boolean versionConflictProceed) {

        // not supported
        return 0;
    }

    @Override
    public void deleteIndex(String indexName) throws Exception {

        validateIndex(indexName);
        String endpoint = encodedURI(indexName);
        // There is no error translation here: a ResponseException, including a 404 for a missing
        // index, reaches the caller unchanged.
        performRequest("delete", endpoint);
    }

    @Override
    public void deleteRepository(String repository) throws Exception {

        validateRepository(repository);

        try {
            // Sends DELETE /_snapshot/name. An error status becomes a DataStoreException carrying
            // the status code and the extracted message.
            String endpoint = encodedURI("_snapshot", repository);
            performRequest("delete", endpoint, Collections.emptyMap());
        } catch (ResponseException responseException) {

            final String errorMessage = getErrorMessage(responseException);
            final String error = "Error while deleting repository - " + repository + ". Message - " + errorMessage;

            throw throwDataStoreException(responseException, error);
        }
    }

    @Override
    public void deleteSnapShot(String repository, String snapShotName) throws Exception {

        validateRepository(repository);
        validateSnapshot(snapShotName);

        // Sends DELETE /_snapshot/repository/snapshot, and errors are translated the same way as
        // in deleteRepository.
        String endpoint = encodedURI("_snapshot", repository, snapShotName);

        try {

            performRequest("delete", endpoint, Collections.emptyMap());
        } catch (ResponseException responseException) {

            final String errorMessage = getErrorMessage(responseException);
            final String error = "Exception while deleting snapshot - " + snapShotName + ", repository - " + repository + ". message - " + errorMessage;

            throw throwDataStoreException(responseException, error);
        }
    }

    @Override
    public boolean documentExists(String indexName, String typeName, String docId) throws IndexNotFoundException, TypeMissingException, IOException {

        validateIndex(indexName);
        validateType(typeName);
        validateDocumentID(docId);

        // Checks existence with HEAD /index/type/docId after all three parts have been validated.
        return documentExists(encodedURI(indexName, typeName, docId), "head");
    }

    @Override
    public boolean documentExists(String endpoint, String method) throws IndexNotFoundException, TypeMissingException, IOException {

        // Only status 200 counts as existing. A 404 is logged as a warning, any other error status
        // is ignored, and both give false, while I/O failures of other kinds propagate.
        try {
            final Response response = performRequest(method, endpoint);
            return response.getStatusLine().getStatusCode() == 200;
        } catch (ResponseException responseException) {
            final Response response = responseException.getResponse();
            if (response.getStatusLine().getStatusCode() == 404) {

                LOGGER.warnString(endpoint + " Not exists");
            }
        }
        return false;
    }

    @Override
    public List<SnapShotInfo> getAllSnapShot(String repository) throws Exception {

        validateRepository(repository);
        String endpoint = encodedURI("_snapshot", repository, "_all");

        try {
            Response response = performRequest("get", endpoint, Collections.emptyMap());
            // Converts each element of the snapshots array through convertToSnapShotInfo. A reply
            // without that array gives an empty list.
            return getSnapShotInfoWrapperList(getJsonNode(response, "/snapshots"));
        } catch (ResponseException responseException) {

            final String errorMessage = getErrorMessage(responseException);
            final String error = "Error while getting all snapshots on repository - " + repository + ". Message - " + errorMessage;

            throw throwDataStoreException(responseException, error);
        }
    }

    @Override
    public String getDocument(String... uri) throws Exception {
        // Joins the given segments with encodedURI, skipping empty ones, and returns the raw reply
        // body.
        String endpoint = encodedURI(uri);
        try {
            final Response response = performRequest("get", endpoint, Collections.emptyMap(), null);
            return getResponseAsString(response);
        } catch (ResponseException responseException) {

            final Response response = responseException.getResponse();
            // A 404 gives null. Any other error status throws ResourceNotFoundException with the
            // HTTP reason phrase, after logging it with the host.
            if (response.getStatusLine().getStatusCode() != 404) {
                final String error = response.getStatusLine().getReasonPhrase();
                printDataStoreDetails(error, responseException);
                throw new ResourceNotFoundException(error, responseException);
            }
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T getDocument(String indexName, String typeName, String docId, Class<T> entityClass)
            throws IndexNotFoundException, TypeMissingException, DocumentMissingException, IOException {

        validateIndex(indexName);
        validateType(typeName);
        validateDocumentID(docId);

        // Fetches only the _source of the document and maps it with Jackson onto entityClass.
        String endpoint = encodedURI(indexName, typeName, docId, "_source");

        try {

            final Response response = performRequest("get", endpoint, Collections.emptyMap(), null);
            String responseStr = getResponseAsString(response);

            return mapper.readValue(responseStr, entityClass);
        } catch (ResponseException responseException) {

            final Response response = responseException.getResponse();
            // A 404 gives null. Other error statuses throw ResourceNotFoundException with a
            // message saying the id does not exist.
            if (response.getStatusLine().getStatusCode() != 404) {
                final String error = docId + " does not exists";
                printDataStoreDetails(error, responseException);
                throw new ResourceNotFoundException(error, responseException);
            }
            return null;
        }
    }

    /**
     * Returns the mappings found under the index name, converted to a Map, or null when the status
     * is not 200 or the node's text is empty. A 404 with index_not_found_exception throws
     * ResourceNotFoundException, and other error statuses are swallowed, giving null.
     */
    @Override
    public Map<String, Object> getMappings(String indexName) throws IndexNotFoundException, IOException {

        validateIndex(indexName);

        Map<String, Object> esMapping = null;
        try {
            String endpoint = encodedURI(indexName, "_mapping");
            Response response = performRequest("get", endpoint, Collections.emptyMap(), null);

            final String responseStr = getResponseAsString(response);
            // The pointer is built from the raw index name; for example, logs gives
            // /logs/mappings.
            final JsonNode mappingNode = getJsonNode(responseStr, "/" + indexName + "/mappings");

            final boolean isMappingAvailable = response.getStatusLine().getStatusCode() == 200
                    && CollectionUtils.neitherNullNorEmpty(mappingNode.toString());

            if (isMappingAvailable) {
                String json = mapper.writeValueAsString(mappingNode);
                esMapping = mapper.readValue(json, new TypeReference<Map<String, Object>>() {});
            }
        } catch (ResponseException responseException) {
            final String response = getResponseAsString(responseException.getResponse());

            handleIndexNotFoundException(responseException, response);
        }
        return esMapping;
    }

    /**
     * Unlike the index-only form, this one returns an empty map when the mapping is unavailable.
     * The mapping is still read from /index/mappings, and a 404 of type type_missing_exception
     * throws ResourceNotFoundException naming the type.
     */
    @Override
    public Map<String, Object> getMappings(String indexName, String typeName) throws IndexNotFoundException, TypeMissingException, IOException {

        validateIndex(indexName);
        validateType(typeName);

        Map<String, Object> esMapping = null;
        try {

            final String endpoint = encodedURI(indexName, typeName, "_mapping");

            Response response = performRequest("get", endpoint, Collections.emptyMap(), null);

            final String responseStr = getResponseAsString(response);
            final JsonNode mappingNode = getJsonNode(responseStr, "/" + indexName + "/mappings");

            final boolean isMappingAvailable = response.getStatusLine().getStatusCode() == 200
                    && CollectionUtils.neitherNullNorEmpty(mappingNode.toString());

            if (isMappingAvailable) {
                String json = mapper.writeValueAsString(mappingNode);
                esMapping = mapper.readValue(json, new TypeReference<Map<String, Object>>() {});
            } else {
                return Collections.emptyMap();
            }
        } catch (ResponseException responseException) {
            final String response = getResponseAsString(responseException.getResponse());
            handleIndexNotFoundException(responseException, response);
            handleTypeNotFoundException(typeName, responseException, response);
        }
        return esMapping;
    }

    /**
     * Returns the settings found under the index name as a Map, or null when they are unavailable.
     * A missing index throws ResourceNotFoundException, and other error statuses are swallowed,
     * giving null.
     */
    @Override
    public Map<String, Object> getSettings(String indexName) throws IndexNotFoundException, IOException {

        validateIndex(indexName);
        Map<String, Object> esSettings = null;
        try {
            String endpoint = encodedURI(indexName, "_settings");
            Response response = performRequest("get", endpoint, Collections.emptyMap(), null);

            final String responseStr = getResponseAsString(response);
            final JsonNode settingsNode = getJsonNode(responseStr, "/" + indexName + "/settings");

            final boolean isSettingsAvailable = response.getStatusLine().getStatusCode() == 200
                    && CollectionUtils.neitherNullNorEmpty(settingsNode.toString());

            if (isSettingsAvailable) {
                String json = mapper.writeValueAsString(settingsNode);
                esSettings = mapper.readValue(json, new TypeReference<Map<String, Object>>() {});
            }
        } catch (ResponseException responseException) {
            final String response = getResponseAsString(responseException.getResponse());
            handleIndexNotFoundException(responseException, response);
        }
        return esSettings;
    }

    @Override
    public SnapShotInfo getSnapShot(String repository, String snapShotName) throws Exception {

        validateRepository(repository);
        validateSnapshot(snapShotName);

        String endpoint = encodedURI("_snapshot", repository, snapShotName);

        try {

            Response response = performRequest("get", endpoint, new HashMap<>(), null);
            List<SnapShotInfo> snapShotInfoWrapperList = getSnapShotInfoWrapperList(getJsonNode(response, "/snapshots"));

            // The endpoint names one snapshot, so the first element of the list is returned, or
            // null when none is listed.
            if (snapShotInfoWrapperList.isEmpty()) {
                return null;
            } else {
                return snapShotInfoWrapperList.get(0);
            }

        } catch (ResponseException responseException) {
            final String errorMessage = getErrorMessage(responseException);
            final String error = "Error while getting snapshot - " + snapShotName + ",  repository - " + repository + ". Message - " + errorMessage;

            throw throwDataStoreException(responseException, error);
        }
    }

    /**
     * Logs the message together with the URI of the host that answered, taken from the exception's
     * response.
     */
    protected void printDataStoreDetails(String errorMessage, ResponseException responseException) {

        LOG_RES.logger().error("0300.9999", new Object[] { errorMessage + ". Datastore Details - " + responseException.getResponse().getHost().toURI() });
    }

    @Override
    public SnapshotState getSnapShotState(String repository, String snapShotName) throws Exception {

        validateRepository(repository);
        validateSnapshot(snapShotName);

        // Uses the _status endpoint and reads state from the first element of the snapshots array.
        String endpoint = encodedURI("_snapshot", repository, snapShotName, "_status");
        try {
            Response response = performRequest("get", endpoint, new HashMap<>(), null);
            JsonNode snapShotsNode = getJsonNode(response, "/snapshots");

            // A missing or empty snapshots array gives null, which snapShotExists treats as
            // absence.
            if (snapShotsNode.isMissingNode() || !snapShotsNode.elements().hasNext()) {
                return null;
            }

            JsonNode snapShotStateNode = snapShotsNode.elements().next().at("/state");
            return snapShotStateFromString(snapShotStateNode.textValue());
        } catch (ResponseException responseException) {

            final String errorMessage = getErrorMessage(responseException);
            final String error = "Error while getting snapshot state for snapshot - " + snapShotName + ", repository - " + repository + ". Message - "
                    + errorMessage;

            // Unlike the other snapshot calls, this one builds the DataStoreException directly, so
            // the host is not logged.
            throw new DataStoreException(error, responseException.getResponse().getStatusLine().getStatusCode(), responseException);
        }
    }

    /**
     * Sends HEAD /index, and only status 200 counts as existing. An empty name, an error status or
     * an I/O failure all give false without throwing.
     */
    @Override
    public boolean indexExists(String indexName) {

        if (CollectionUtils.eitherNullOrEmpty(indexName)) {
            return false;
        }

        try {
            final Response response = performRequest("head", encodedURI(indexName));
            return response.getStatusLine().getStatusCode() == 200;
        } catch (ResponseException resEx) {
            if (resEx.getResponse().getStatusLine().getStatusCode() == 404) {
                LOGGER.debugString(() -> indexName + " Not found. " + resEx.getMessage());
            }
        } catch (IOException e) {
            LOGGER.info("0300.9999", new Object[] { e.getMessage() });
        }

        return false;
    }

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
            indicesBuilder.append(encodeURI(index));
        }

        // Uses the same comma-joined encoding as closeIndex; for example, a and b give
        // /a,b/_open?allow_no_indices=false. The flag is put in the path, so the empty parameter
        // map adds nothing.
        String endpoint = "/" + indicesBuilder.toString() + "/_open?allow_no_indices=" + allowNoIndices;

        try {
            performRequest("post", endpoint, new HashMap<>());
        } catch (ResponseException responseException) {
            final String errorMessage = getErrorMessage(responseException);
            final String error = "Error while opening indices - " + indicesBuilder.toString() + ". Message - " + errorMessage;

            throw throwDataStoreException(responseException, error);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void openIndex(String... indices) throws Exception {

        // Sends allow_no_indices=false.
        openIndex(false, indices);
    }

    @Override
    public Map<String, Object> reIndex(String sourceIndex, String targetIndex) throws Exception {

        // Runs synchronously, waiting on the server until the reindex has finished.
        return reIndex(sourceIndex, targetIndex, false);
    }

    @Override
    public Map<String, Object> reIndex(String sourceIndex, String targetIndex, boolean async) throws UnsupportedOperationException, Exception {

        validateString(sourceIndex, "Source Index");
        validateString(targetIndex, "Destination Index");

        // The names are inserted with String.format; for example, a and b give
        // {"source":{"index":"a"},"dest":{"index":"b"}}.
        String payloadTemplate = "{\"source\":{\"index\":\"%s\"},\"dest\":{\"index\":\"%s\"}}";

        String reindexPayload = String.format(payloadTemplate, sourceIndex, targetIndex);
        return reIndex(reindexPayload, async);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> reIndex(String sourceURL, String userName, String password, String sourceIndex, String destIndex, String size,
            boolean async) throws Exception {

        validateString(sourceIndex, "Source Index");
        validateString(destIndex, "Destination Index");
        validateString(size, "Batch size for remote reindex");

        // size is inserted without quotes as a JSON number, so it must be numeric text such as
        // 500. Otherwise the body is not valid JSON, and either readTree below or the server
        // rejects it.
        final String payload = "{\"source\":{\"index\":\"%s\", \"size\" : %s},\"dest\":{\"index\":\"%s\"}}";
        String remoteReindexPayload = String.format(payload, sourceIndex, size, destIndex);

        // With a source URL, the payload is parsed back into a tree, and a remote object is
        // attached under source. That object holds the host, and also the username and password
        // when the user name is not blank.
        if (CollectionUtils.neitherNullNorEmpty(sourceURL)) {
            RemoteESHostDetails remoteESHostDetails = new RemoteESHostDetails(sourceURL);

            if (null != userName && userName.trim().length() > 0) {
                remoteESHostDetails.setUsername(userName);
                remoteESHostDetails.setPassword(password);
            }

            final JsonNode node = mapper.readTree(remoteReindexPayload);
            final JsonNode sourceIndexNode = node.at("/source");

            final JsonNode remoteNode = mapper.readTree(mapper.writeValueAsBytes(remoteESHostDetails));
            ((ObjectNode) sourceIndexNode).put("remote", remoteNode);

            remoteReindexPayload = mapper.writeValueAsString(node);
        }
        return reIndex(remoteReindexPayload, async);
    }

    /**
     * {@inheritDoc}
     */
    public Map<String, Object> reIndex(String sourceURL, String userName, String password, String sourceIndex, String type,
            Map<String, String> typesField, String destIndex, String size, boolean async) throws Exception {

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getTaskStatus(String taskId) throws Exception {

        // Sends GET /_tasks/id and returns the whole reply as an untyped Map. The reply of an
        // asynchronous reIndex carries a task field whose value can be passed here.
        validateString(taskId, "Task Id");
        String endpoint = encodedURI("_tasks", taskId);

        try {
            Response response = performRequest("get", endpoint, new HashMap<>(), null);
            return mapper.readValue(response.getEntity().getContent(), Map.class);
        } catch (ResponseException rex) {
            final String errorMessage = getErrorMessage(rex);
            final String error = "Error while getting task details for taks id - " + taskId + ". Message - " + errorMessage;

            throw throwDataStoreException(rex, error);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Map<String, Object> reIndex(String payload, boolean async) throws Exception {

        validateString(payload, "Reindex payload");
        String endpoint = encodedURI("_reindex");

        final HttpEntity entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);
        try {
            // async is inverted into wait_for_completion. For example, async true sends
            // wait_for_completion=false, and the reply then carries a task reference instead of
            // the results.
            endpoint = endpoint + "?wait_for_completion=" + !async;
            Response response = performRequest("post", endpoint, new HashMap<>(), entity);

            String responseAsString = getResponseAsString(response);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debugString(() -> responseAsString);
            }
            return mapper.readValue(responseAsString, Map.class);
        } catch (ResponseException responseException) {
            final String errorMessage = getErrorMessage(responseException);
            // The payload is masked before it enters the error text, because
            // throwDataStoreException logs that text.
            final String error = "Error while reindexing - " + maskRemotePassword(payload) + ". Message - " + errorMessage;

            throw throwDataStoreException(responseException, error);
        } finally {

            ((NStringEntity) entity).close();
        }
    }

    /**
     * Replaces the remote cluster password of a reindex payload so the payload can be logged
     */
    private String maskRemotePassword(String payload) {
        // Returns the payload unchanged when it is not valid JSON or has no non-null
        // source.remote.password. Parse errors are only traced.
        try {
            final JsonNode node = mapper.readTree(payload);
            final JsonNode remoteNode = node.at("/source/remote");
            if (remoteNode.isObject() && remoteNode.hasNonNull("password")) {
                ((ObjectNode) remoteNode).put("password", "****");
                return node.toString();
            }
        } catch (Exception ex) {
            LOGGER.traceString(ex::getMessage);
        }
        return payload;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refreshIndex(String indexName, String typeName) {
        validateIndex(indexName);

        // Any failure, including an error status, is only traced, so the caller cannot tell
        // whether the refresh happened.
        try {
            String endpoint = encodedURI(indexName, "_refresh");
            performRequest("get", endpoint);
        } catch (IOException e) {

            LOGGER.traceString(e::getMessage);
        }
    }

    @Override
    public boolean repositoryExists(String repository) {

        validateRepository(repository);

        try {

            String endpoint = encodedURI("_snapshot", repository);
            Response response = performRequest("get", endpoint, new HashMap<>());

            // The reply is an object keyed by repository name; for example, backups is looked up
            // at /backups.
            JsonNode repoNode = getJsonNode(response, "/" + repository);
            if (repoNode.isMissingNode()) {
                LOG_RES.logger().debugString(() -> repository + " not exists");
                return false;
            }

            // The entry is mapped into RepositoryDetails, and existence means the mapping produced
            // an object.
            RepositoryDetails repositoryDetails = mapper.readValue(mapper.writeValueAsBytes(repoNode), new TypeReference<RepositoryDetails>() {});

            return repositoryDetails != null;
        } catch (ResponseException responseException) {

            // A 404 means the repository is absent. Other error statuses and I/O errors are logged
            // and also give false.
            if (responseException.getResponse().getStatusLine().getStatusCode() == 404) {
                LOG_RES.logger().debugString(() -> repository + " not exists");
                return false;
            }
            final String errorMessage = getErrorMessage(responseException);
            final String error = "Error while checking existence for repository - " + repository + ". Message - " + errorMessage;

            printDataStoreDetails(error, responseException);
        } catch (IOException e) {
            LOG_RES.logger().error("0300.9999", e);
        }

        return false;
    }

    @Override
    public RestoreResponse restoreSnapShot(String repositoryName, String snapShot,
            com.zallador.apigateway.core.datastore.ElasticsearchClientImpl.RestoreRequest request, boolean waitForCompletion) throws Exception {

        validateRepository(repositoryName);
        validateSnapshot(snapShot);

        // A null request sends {}; otherwise the request object is serialised by the shared
        // mapper.
        String payload = "{}";
        if (request != null) {
            payload = mapper.writeValueAsString(request);
        }

        final String endpoint = encodedURI("_snapshot", repositoryName, snapShot, "_restore")
                + "?wait_for_completion=" + waitForCompletion;
        final HttpEntity entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);
        try {
            Response response = performRequest("post", endpoint, new HashMap<>(), entity);
            String responsePayload = getResponseAsString(response);

            RestoreResponse restoreResponse = new RestoreResponse(repositoryName, snapShot);

            // Without waiting, ACCEPTED requires accepted to be true. When waiting, SUCCESS
            // requires a snapshot.indices array, whose names are returned. Every other case is
            // FAILED.
            if (!waitForCompletion) {

                JsonNode acceptedNode = getJsonNode(responsePayload, "/accepted");
                if (!acceptedNode.isMissingNode() && acceptedNode.asBoolean()) {
                    restoreResponse.setStatus("ACCEPTED");
                } else {
                    restoreResponse.setStatus("FAILED");
                }
            } else {
                JsonNode indicesNode = getJsonNode(responsePayload, "/snapshot/indices");
                if (indicesNode.isMissingNode()) {
                    restoreResponse.setStatus("FAILED");
                } else {
                    restoreResponse.setStatus("SUCCESS");
                    restoreResponse.setIndices(mapper.readValue(mapper.writeValueAsString(indicesNode), new TypeReference<List<String>>() {}));
                }
            }
            return restoreResponse;
        } catch (ResponseException responseException) {

            final String errorMessage = getErrorMessage(responseException);
            final String error = "Error while restoring snapshot - " + snapShot + ", repository - " + repositoryName + ". Message - " + errorMessage;

            throw throwDataStoreException(responseException, error);
        } finally {

            ((NStringEntity) entity).close();
        }
    }

    @Override
    public <T> DataStoreSearchResult<T> scrollDocuments(String scrollId, long scrollTimeOut, Class<T> entityClass) throws Exception {

        validateString(scrollId, "Scroll ID");
        String endpoint = encodedURI(ElasticSearchConstants.ES_URI_SEARCH, "scroll");
        // TimeValue takes milliseconds and the keep-alive is sent in its shortest form; for
        // example, 60000 goes out as 1m.
        final TimeValue timeValue = new TimeValue(scrollTimeOut);
        final String payloadTemplate = "{\"scroll\" : \"%s\", \"scroll_id\" : \"%s\"}";
        final String payload = String.format(payloadTemplate, timeValue.getStringRep(), scrollId);

        try {

            return searchDoc(endpoint, payload, entityClass);
        } catch (ResponseException responseException) {
            final String errorMessage = getErrorMessage(responseException);
            final String error = "Error while searching scroll ID - " + scrollId + ". Message - " + errorMessage;

            throw throwDataStoreException(responseException, error);
        } catch (Exception ex) {

            // Catches any other failure, such as an I/O or mapping error, logs it and replaces it
            // with a generic DataStoreException. The exception thrown by the clause above is not
            // caught again here.
            LOGGER.error("0300.9999", ex);
            throw new DataStoreException("Search request cannot be completed");
        }
    }

    /**
     * Builds the search body with the query under query, from in every case, size unless it is -1,
     * an optional _source includes list and an optional sort. The body is posted to
     * /index/type/_search, with a scroll keep-alive unless scrollTimeOut is -1.
     */
    public <T> DataStoreSearchResult<T> searchDocuments(String indexName, String typeName, String query, long scrollTimeOut, int from, int size,
            List<String> includeFields, GatewayQuery.SortBy sortBy, Class<T> entityClass) throws IOException {

        validateIndex(indexName);
        validateType(typeName);
        validateString(query, "Query");

        JsonNode searchQuery = new ObjectNode(new JsonNodeFactory(false));
        ((ObjectNode) searchQuery).set("query", mapper.readTree(query));
        // For example, from 20 and size 10 add "from":20,"size":10, while a size of -1 leaves the
        // size to the server.
        addPagination(from, (ObjectNode) searchQuery, size);

        if (CollectionUtils.neitherNullNorEmpty(includeFields)) {
            includeFields(includeFields, (ObjectNode) searchQuery);
        }
        addSortField(sortBy, (ObjectNode) searchQuery);

        // -1 means no scroll. Any other value is in milliseconds; for example, 30000 appends
        // ?scroll=30s.
        final String scroll = scrollTimeOut == -1 ? "" : addScroll(scrollTimeOut);
        String endpoint = encodedURI(indexName, typeName, ElasticSearchConstants.ES_URI_SEARCH) + scroll;

        final String queryPayload = searchQuery.toString();
        LOGGER.errorString(queryPayload);

        try {
            return searchDoc(endpoint, queryPayload, entityClass);
        } catch (ResponseException responseException) {

            // On an error status, the root causes are scanned for a result-window error so that a
            // localized message can report the limit and the requested size.
            final String responseAsString = getResponseAsString(responseException.getResponse());
            final JsonNode jsonNode = getJsonNode(responseAsString, "/error/root_cause");
            List<Object> rootCauseList = mapper.readValue(mapper.writeValueAsString(jsonNode), new TypeReference<List<Object>>() {});

            if (!jsonNode.isMissingNode() && rootCauseList != null) {
                for (Object cause : rootCauseList) {

                    Map<String, Object> causeAsMap = (Map<String, Object>) cause;
                    String type = (String) causeAsMap.get("type");
                    String reason = (String) causeAsMap.get("reason");

                    if ("query_phase_execution_exception".equals(type)
                            && reason.startsWith("Result window")) {
                        // The limit is taken from the first bracketed value. For example, a reason
                        // starting with Result window and containing [10000] but was [10020] gives
                        // actualWindowSize 10000.
                        int endIndex = reason.indexOf(']');
                        String actualWindowSize = reason.substring(reason.indexOf('[') + 1, endIndex);

                        String configuredSize = String.valueOf(size);
                        // When no size was given, the requested value comes from the second
                        // bracketed value, 10020 in that example; otherwise the caller's size is
                        // reported.
                        if (size == -1) {
                            String substring = reason.substring(endIndex + 1);
                            endIndex = substring.indexOf(']');
                            configuredSize = substring.substring(substring.indexOf('[') + 1, endIndex);
                        }

                        final String msg = LOG_RES.getLocalizedMessage("0300.0129", new Object[] { actualWindowSize, configuredSize });
                        final String error = "Error while searching index - " + indexName + ", type - " + typeName + ". Message - " + msg;
                        throw throwDataStoreException(responseException, error);
                    }
                }
            }

            final String errorMessage = getErrorMessage(responseException);
            final String error = "Error while searching index - " + indexName + ", type - " + typeName + ". Message - " + errorMessage;

            throw throwDataStoreException(responseException, error);
        } catch (IOException ioe) {

            // Plain I/O failures are logged and replaced by a generic DataStoreException with no
            // cause. The ResponseException clause above comes first because ResponseException is
            // itself an IOException.
            LOGGER.error("0300.8889",
                    new Object[] { "Exception while searching index. Search request cannot be completed due IOException " },
                    ioe);

            throw new DataStoreException("Search request cannot be completed");
        }
    }

    @Override
    public <T> DataStoreSearchResult<T> searchDocuments(String indexName, String typeName, GatewayQuery.RootQuery<T> query, long scrollTimeout,
            int size, Class<T> entityClass) throws IOException {

        validateIndex(indexName);
        validateType(typeName);
        if (query == null) {
            throw new IllegalArgumentException("Query cannot be empty");
        }

        // Converts the gateway query and delegates, taking from, the included fields and the sort
        // from the query, and the size from the argument.
        QueryBuilder queryBuilder = ElasticSearchQueryBuilder.getQuery(query.getBaseQuery());
        return searchDocuments(indexName, typeName, queryBuilder.toString(), scrollTimeout, query.getFrom(), size, query.getIncludedFields(),
                query.getSortBy(), entityClass);
    }

    @Override
    public boolean snapShotExists(String repository, String snapShotName) {

        try {
            // Any failure, including invalid names, is reported as false. Existence means the
            // status endpoint listed the snapshot and its state mapped to a non-null value.
            return getSnapShotState(repository, snapShotName) != null;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public boolean typeExists(String indexName, String typeName) {

        if (CollectionUtils.eitherNullOrEmpty(indexName) || CollectionUtils.eitherNullOrEmpty(typeName)) {
            return false;
        }

        try {
            // The endpoint form depends on the stored version: below 5 it is HEAD /index/type,
            // otherwise HEAD /index/_mapping/type. Only 200 counts as present, and I/O errors give
            // false.
            final String endpoint = isElasticSearchVerLessThan5() ? encodedURI(indexName, typeName)
                    : encodedURI(indexName, "_mapping", typeName);

            final Response response = performRequest("head", endpoint);
            return response.getStatusLine().getStatusCode() == 200;
        } catch (IOException e) {
            LOGGER.info("0300.9999", new Object[] { e.getMessage() });
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateDocument(String indexName, String typeName, String docId, String docPayload, boolean refresh) throws Exception {

        // Sends a PUT through createOrUpdate, the same path that createDocument uses with POST.
        createOrUpdate(indexName, typeName, docId, docPayload, "put", refresh);
    }

    @Override
    public void updateMappings(String indexName, String typeName, String mappingPayload) throws Exception {

        // Sends PUT /index/_mapping/type with the caller's body. A missing index throws
        // ResourceNotFoundException, and other error statuses throw a plain Exception whose
        // message carries the server's reason.
        validateIndex(indexName);
        validateType(typeName);
        validateMapping(mappingPayload);

        final HttpEntity entity = new NStringEntity(mappingPayload, ContentType.APPLICATION_JSON);
        try {
            final String endpoint = encodedURI(indexName, "_mapping", typeName);
            final Response response = performRequest("put", endpoint, new HashMap<>(), entity);

            // Success means status 200 or an acknowledged field with the text true. Otherwise the
            // host is logged and a DataStoreException is thrown.
            final JsonNode acknowledged = getJsonNode(response, "/acknowledged");
            boolean isUpdated = response.getStatusLine().getStatusCode() == 200
                    || "true".equalsIgnoreCase(acknowledged.textValue());

            if (!isUpdated) {

                String error = "Error while updating mapping on index - " + indexName + "type - " + typeName + ". Message - "
                        + response.getStatusLine().getReasonPhrase();
                LOG_RES.logger().error("0300.9999", new Object[] { error + response.getHost().toURI() });
                throw new DataStoreException(error);
            }

            LOGGER.debugString(() -> indexName + "[" + typeName + "] mappings Successfully updated");
            LOGGER.traceString(() -> "Mapping - " + mappingPayload);
        } catch (ResponseException responseException) {
            final String response = getResponseAsString(responseException.getResponse());

            handleIndexNotFoundException(responseException, response);

            final JsonNode reasonNode = getJsonNode(response, "/error/reason");
            String error = "Error while updating mappings for index- " + indexName + ", type - " + typeName + "[ " + reasonNode.textValue() + "]";

            printDataStoreDetails(error, responseException);
            throw new Exception(error, responseException);
        } finally {

            ((NStringEntity) entity).close();
        }
    }

    /**
     * Does nothing and contacts no server.
     */
    @Override
    public void updateMappings(String indexName, String mappingPayload) throws Exception {

        // not supported
    }

    @Override
    public void updateSettings(String indexName, String settingsPayload) throws Exception {

        // Sends PUT /index/_settings. Error handling matches updateMappings: a missing index
        // throws ResourceNotFoundException, and other error statuses throw a plain Exception
        // carrying the reason.
        validateIndex(indexName);
        validateSettings(settingsPayload);

        final HttpEntity entity = new NStringEntity(settingsPayload, ContentType.APPLICATION_JSON);

        try {
            final String endpoint = encodedURI(indexName, "_settings");
            final Response response = performRequest("put", endpoint, new HashMap<>(), entity);

            final JsonNode acknowledged = getJsonNode(response, "/acknowledged");
            boolean isUpdated = response.getStatusLine().getStatusCode() == 200
                    || "true".equalsIgnoreCase(acknowledged.textValue());

            if (!isUpdated) {
                throw new DataStoreException("Error while updating settings on index - " + indexName + ". Message - "
                        + response.getStatusLine().getReasonPhrase());
            }

            LOGGER.debugString(() -> indexName + " Settings Successfully updated");
            LOGGER.traceString(() -> "settings - " + settingsPayload);
        } catch (ResponseException responseException) {

            final String response = getResponseAsString(responseException.getResponse());

            handleIndexNotFoundException(responseException, response);

            final JsonNode reasonNode = getJsonNode(response, "/error/reason");
            final String error = "Error while updating settings for index- " + indexName + " [ " + reasonNode.textValue() + "]";

            printDataStoreDetails(error, responseException);
            throw new Exception(error, responseException);
        } finally {

            ((NStringEntity) entity).close();
        }
    }

    /**
     * Encodes a BulkRequest in the newline-delimited bulk format. Each action gets a one-line JSON
     * header keyed by its operation type; for index, create and update actions, the document or
     * update body follows on the next line. Each line ends with the JSON stream separator, and
     * delete actions contribute only the header.
     */
    public static HttpEntity getEntity(BulkRequest request) throws IOException {

        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (DocWriteRequest<?> docWriteRequest : request.requests()) {

            // For example, an index action with index logs and id 1 gives the header
            // {"index":{"_index":"logs","_id":"1"}}. Each field is written only when the request
            // has a non-empty value for it.
            DocWriteRequest.OpType opType = docWriteRequest.opType();

            // The header must include the target index, type and id/auto-generated id.
            final XContentType bulkContentType = XContentType.JSON;
            final XContent xContent = bulkContentType.xContent();
            try (XContentBuilder metadata = XContentBuilder.builder(xContent)) {

                metadata.startObject();
                {
                    metadata.startObject(opType.getLowercase());
                    if (Strings.hasLength(docWriteRequest.index())) {
                        metadata.field("_index", docWriteRequest.index());
                    }
                    if (Strings.hasLength(docWriteRequest.type())) {
                        metadata.field("_type", docWriteRequest.type());
                    }
                    if (Strings.hasLength(docWriteRequest.id())) {
                        metadata.field("_id", docWriteRequest.id());
                    }
                    if (Strings.hasLength(docWriteRequest.routing())) {
                        metadata.field("_routing", docWriteRequest.routing());
                    }

                    // When the version is -3L, _version is left out; any other value is sent.
                    if (docWriteRequest.version() != -3L) {
                        metadata.field("_version", docWriteRequest.version());
                    }

                    VersionType versionType = docWriteRequest.versionType();
                    // INTERNAL is never written, so the server applies its own default. Only the
                    // two other version types get an explicit _version_type.
                    if (versionType != VersionType.INTERNAL) {
                        if (versionType == VersionType.EXTERNAL) {
                            metadata.field("_version_type", "external");
                        } else if (versionType == VersionType.EXTERNAL_GTE) {
                            metadata.field("_version_type", "external_gte");
                        }
                    }

                    // The casts rely on INDEX and CREATE actions coming from IndexRequest and
                    // UPDATE actions from UpdateRequest.
                    if (opType == DocWriteRequest.OpType.INDEX || opType == DocWriteRequest.OpType.CREATE) {
                        IndexRequest indexRequest = (IndexRequest) docWriteRequest;
                        if (Strings.hasLength(indexRequest.getPipeline())) {
                            metadata.field("pipeline", indexRequest.getPipeline());
                        }

                    } else if (opType == DocWriteRequest.OpType.UPDATE) {
                        UpdateRequest updateRequest = (UpdateRequest) docWriteRequest;
                        if (updateRequest.retryOnConflict() > 0) {
                            metadata.field("_retry_on_conflict", updateRequest.retryOnConflict());
                        }
                        // The update's fetch-source setting, when present, goes into the header as
                        // _source.
                        if (updateRequest.fetchSource() != null) {
                            metadata.field("_source", updateRequest.fetchSource());
                        }
                    }
                    metadata.endObject();
                }
                metadata.endObject();
                BytesRef metadataSource = BytesReference.bytes(metadata).toBytesRef();
                // The bytes are copied using offset and length because a BytesRef can be a view
                // into a larger array.
                content.write(metadataSource.bytes, metadataSource.offset, metadataSource.length);
                content.write(xContent.streamSeparator());
            }

            // then the source of the document must follow immediately on its own line.
            BytesRef source = null;
            if (opType == DocWriteRequest.OpType.INDEX || opType == DocWriteRequest.OpType.CREATE) {

                IndexRequest indexRequest = (IndexRequest) docWriteRequest;
                BytesReference indexSource = indexRequest.source();
                XContentType indexXContentType = indexRequest.getContentType();

                // The document is re-encoded from its own content type into JSON, so a source held
                // in another XContent type still fits the JSON body.
                try (XContentParser parser = XContentHelper.createParser(NamedXContentRegistry.EMPTY, DeprecationHandler.THROW_UNSUPPORTED_OPERATION,
                        indexSource, indexXContentType)) {
                    try (XContentBuilder builder = XContentBuilder.builder(bulkContentType.xContent())) {
                        builder.copyCurrentStructure(parser);
                        source = BytesReference.bytes(builder).toBytesRef();
                    }
                }
            } else if (opType == DocWriteRequest.OpType.UPDATE) {
                // The update body (doc, script, upsert and related options) is rendered by the
                // request's own toXContent.
                source = XContentHelper.toXContent((UpdateRequest) docWriteRequest, bulkContentType, false).toBytesRef();
            }

            if (source != null) {
                content.write(source.bytes, source.offset, source.length);
                content.write(xContent.streamSeparator());
            }
        }

        // The whole body is buffered in memory and sent as a single byte array.
        return new ByteArrayEntity(content.toByteArray(), 0, content.size(), ContentType.APPLICATION_JSON);
    }

    /**
     * from is written in every case, even when it is 0.
     */
    protected void addPagination(int from, ObjectNode searchQuery, int size) {

        searchQuery.put("from", from);
        if (size != -1) {
            searchQuery.put("size", size);
        }
    }

    /**
     * For example, 90000 milliseconds gives ?scroll=90s.
     */
    protected String addScroll(long scrollTimeout) {
        final TimeValue timeValue = new TimeValue(scrollTimeout);
        return "?scroll=" + timeValue.getStringRep();
    }

    /**
     * Adds a single-field sort only when the sort, its field name and its order are all present.
     * For example, field created with an order whose text is DESC gives {"created":"desc"}.
     */
    protected void addSortField(GatewayQuery.SortBy sort, ObjectNode searchQuery) throws IOException {
        if (sort != null && CollectionUtils.neitherNullNorEmpty(sort.fieldName) && sort.sortOrder != null) {
            String sortBy = String.format("{ \"%s\" : \"%s\" }", sort.fieldName, sort.sortOrder.toString().toLowerCase());
            searchQuery.set("sort", mapper.readTree(sortBy));
        }
    }

    /**
     * Throws ResourceNotFoundException only when the status is 404 and /error/type matches the
     * given type, ignoring case. Otherwise the method returns normally and the caller continues
     * with its own handling.
     */
    protected void checkResourceExistsOrThrow(String resourceName, ResponseException responseException, String responsePayload, String type) {
        final Response response = responseException.getResponse();
        if (response.getStatusLine().getStatusCode() == 404) {

            final JsonNode node = getJsonNode(responsePayload, "/error/type");

            boolean indexNotFound = type.equalsIgnoreCase(node.textValue());
            if (indexNotFound) {

                // For index errors the name is JSON text, so the message reads with quotes, for
                // example "logs" not found.
                final String error = resourceName + " not found";
                printDataStoreDetails(error, responseException);

                throw new ResourceNotFoundException(error);
            }
        }
    }

    protected SnapShotInfo convertToSnapShotInfo(JsonNode node) throws IOException {

        // The node is turned back into a string so each field can be read through the string form
        // of getJsonNode. Absent numbers become 0 and absent strings become null, because missing
        // nodes give 0 from asInt and asLong and null from textValue.
        String payload = node.toString();

        String snapshotName = getJsonNode(payload, "/snapshot").textValue();
        String uuid = getJsonNode(payload, "/uuid").textValue();
        int versionId = getJsonNode(payload, "/version_id").asInt();
        String version = getJsonNode(payload, "/version").textValue();

        JsonNode indicesNode = getJsonNode(payload, "/indices");
        List<String> indices = new ArrayList<>();
        if (!indicesNode.isMissingNode()) {
            indices = mapper.readValue(mapper.writeValueAsString(indicesNode), new TypeReference<List<String>>() {});
        }

        SnapshotState state = null;
        final JsonNode snapShotStateNode = getJsonNode(payload, "/state");
        if (!snapShotStateNode.isMissingNode()) {
            state = snapShotStateFromString(snapShotStateNode.textValue());
        }

        long startTimeInMilli = getJsonNode(payload, "/start_time_in_millis").asLong();
        long endTimeInMilli = getJsonNode(payload, "/end_time_in_millis").asLong();

        int totalShards = getJsonNode(payload, "/shards/total").asInt();
        int failedShards = getJsonNode(payload, "/shards/failed").asInt();
        int successfulShards = getJsonNode(payload, "/shards/successful").asInt();

        JsonNode failuresNode = getJsonNode(payload, "/failures");
        List<SnapshotShardFailure> failedShardsList = new ArrayList<>();
        // Each failure object becomes a SnapshotShardFailure built from its index, index UUID,
        // shard id, node id and reason. A missing or non-array failures field leaves the list
        // empty.
        if (!failuresNode.isMissingNode() && failuresNode.isArray()) {

            ArrayNode failuresNodeArray = (ArrayNode) failuresNode;
            if (failuresNodeArray.size() > 0) {

                Iterator<JsonNode> nodeIterator = failuresNodeArray.elements();
                while (nodeIterator.hasNext()) {

                    String failedShardDetails = mapper.writeValueAsString(nodeIterator.next());

                    String indexName = getJsonNode(failedShardDetails, "/index").textValue();
                    String indexUUID = getJsonNode(failedShardDetails, "/index_uuid").textValue();
                    String nodeId = getJsonNode(failedShardDetails, "/node_id").textValue();
                    String errorReason = getJsonNode(failedShardDetails, "/reason").textValue();
                    int shardId = getJsonNode(failedShardDetails, "/shard_id").asInt();

                    Index index = new Index(indexName, indexUUID);
                    ShardId shard = new ShardId(index, shardId);

                    failedShardsList.add(new SnapshotShardFailure(nodeId, shard, errorReason));
                }
            }
        }
        return new SnapShotInfo(snapshotName, uuid, indices, versionId, version, state, startTimeInMilli, endTimeInMilli, failedShardsList, totalShards,
                failedShards, successfulShards, getJsonNode(payload, "/duration_in_millis").asLong());

    }

    protected void createOrUpdate(String indexName, String typeName, String docId, String docPayload, String verb, boolean refresh) throws IOException {

        validateIndex(indexName);
        validateType(typeName);
        validateString(docPayload, "Document ");
        String refreshQueryString = refresh ? "?refresh" : "";

        // docId is not validated. An empty id is dropped by encodedURI, so the request then
        // targets /index/type, and refresh adds ?refresh.
        final String endpoint = encodedURI(indexName, typeName, docId) + refreshQueryString;

        final HttpEntity entity = new NStringEntity(docPayload, ContentType.APPLICATION_JSON);

        try {
            performRequest(verb, endpoint, new HashMap<>(), entity);
        } catch (ResponseException responseException) {

            // The server's reason node is added as JSON with quotes, and the HTTP status travels
            // with the thrown DataStoreException.
            final JsonNode node = getJsonNode(responseException.getResponse(), "/error/reason");

            throw new DataStoreException(
                    "Error while saving the document. doc Id - " + docId + ", type name - " + typeName + ", message - " + node,
                    responseException.getResponse().getStatusLine().getStatusCode(),
                    responseException);
        } finally {

            ((NStringEntity) entity).close();
        }
    }

    /**
     * Form-encodes one path segment with the gateway charset; for example, a/b becomes a%2Fb, so a
     * slash inside a name cannot split the path.
     */
    private String encodeURI(String endpoint) throws UnsupportedEncodingException {

        return URLEncoder.encode(endpoint, Utils.getAPIGatewayCharsetEncoding());
    }

    /**
     * Encodes each non-empty segment and prefixes it with a slash, skipping null or empty ones.
     * For example, logs, null and _search give /logs/_search, and input with no usable segment
     * gives an empty string.
     */
    private String encodedURI(String... uris) throws UnsupportedEncodingException {

        StringBuilder encodeURI = new StringBuilder();
        for (String uri : uris) {

            if (CollectionUtils.neitherNullNorEmpty(uri)) {

                encodeURI.append('/').append(encodeURI(uri));
            }
        }

        return encodeURI.toString();
    }

    /**
     * Construct error message based on responseException
     *
     * @param responseException
     * @return
     */
    protected String getErrorMessage(ResponseException responseException) {

        StringBuilder errorMessage = new StringBuilder();

        // With no error.reason in the body, the exception's own message is returned at once.
        JsonNode errorNode = getJsonNode(responseException.getResponse(), "/error/reason");

        if (errorNode == null || errorNode.isMissingNode()) {
            return responseException.getMessage();
        }

        // The first root cause's reason comes first. Then the caused_by reason is added after ".
        // ". When both are absent, error.reason is used, and as a last resort the exception
        // message.
        JsonNode rootCauseNode = getJsonNode(responseException.getResponse(), "/error/root_cause");
        try {
            if (rootCauseNode != null && !rootCauseNode.isMissingNode()) {
                List<Object> rootCauseList = mapper.readValue(mapper.writeValueAsString(rootCauseNode), new TypeReference<List<Object>>() {});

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
     * Any read or parse failure, including an empty body, returns MissingNode instead of throwing.
     * Callers therefore test isMissingNode, or rely on the null or 0 that MissingNode yields.
     */
    protected JsonNode getJsonNode(Response response, String nodeExpression) {

        try {

            final JsonNode node = mapper.readTree(response.getEntity().getContent());
            return node.at(nodeExpression);
        } catch (Exception ex) {
            return MissingNode.getInstance();
        }
    }

    /**
     * For example, the payload {"a":{"b":1}} with /a/b gives the number node 1, while /a/c gives
     * MissingNode.
     */
    protected JsonNode getJsonNode(String payload, String nodeExpression) {

        try {

            final JsonNode node = mapper.readTree(payload);
            return node.at(nodeExpression);
        } catch (Exception ex) {
            return MissingNode.getInstance();
        }
    }

    /**
     * Reads the whole body into a String using the gateway charset.
     */
    protected String getResponseAsString(Response response) throws IOException {

        final StringWriter writer = new StringWriter();
        IOUtils.copy(response.getEntity().getContent(), writer, Utils.getAPIGatewayCharsetEncoding());
        return writer.toString();
    }

    /**
     * Input that is not an array, including a missing node, gives an immutable empty list.
     */
    protected List<SnapShotInfo> getSnapShotInfoWrapperList(JsonNode snapShotListNode) throws IOException {

        if (snapShotListNode.isMissingNode() || !snapShotListNode.isArray()) {
            return Collections.emptyList();
        }

        List<SnapShotInfo> snapShotInfoWrappers = new ArrayList<>();
        final Iterator<JsonNode> elements = snapShotListNode.elements();
        while (elements.hasNext()) {

            snapShotInfoWrappers.add(convertToSnapShotInfo(elements.next()));
        }
        return snapShotInfoWrappers;
    }

    protected void includeFields(List<String> includeFields, ObjectNode searchQuery) throws IOException {
        if (CollectionUtils.neitherNullNorEmpty(includeFields)) {
            // For example, [id, name] gives {"includes" : [ "id","name"] }, which limits each
            // returned _source to those fields.
            String sourceFields = String.format("{\"includes\" : [ %s] }", "\"" + StringUtils.join(includeFields.iterator(), "\",\"") + "\"");
            searchQuery.set("_source", mapper.readTree(sourceFields));
        }
    }

    protected void handleIndexNotFoundException(ResponseException responseException, String responsePayload) {

        // The index name is taken from /error/index as JSON text, so the not-found message shows
        // it in quotes.
        final JsonNode indexNameNode = getJsonNode(responsePayload, "/error/index");
        checkResourceExistsOrThrow(indexNameNode.toString(), responseException, responsePayload, ERROR_INDEX_NOT_FOUND_EXCEPTION);
    }

    protected void handleTypeNotFoundException(String typeName, ResponseException responseException, String responsePayload) {

        checkResourceExistsOrThrow(typeName, responseException, responsePayload, ERROR_TYPE_MISSING_EXCEPTION);
    }

    /**
     * Posts the body, maps each hit's _source onto entityClass and indexes the results by _id. A
     * reply without hits.hits gives an empty result with an empty scroll id.
     */
    protected <T> DataStoreSearchResult<T> searchDoc(String endpoint, String payload, Class<T> entityClass) throws IOException {
        LOGGER.traceString(() -> "Search Payload - endpoint " + endpoint + " payload -" + payload);

        HttpEntity entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);
        Response response = performRequest("post", endpoint, new HashMap<>(), entity);

        String responseStr = getResponseAsString(response);

        final JsonNode hits = getJsonNode(responseStr, "/hits/hits");
        if (!hits.isMissingNode()) {
            List<T> resultList = new ArrayList<>();
            Map<String, T> entityIdMap = new HashMap<>();
            for (int i = 0; i < hits.size(); i++) {

                JsonNode hit = hits.get(i);
                JsonNode source = hit.at("/_source");
                JsonNode id = hit.at("/_id");
                String json = mapper.writeValueAsString(source);
                T e = mapper.readValue(json, entityClass);

                // When two hits share an id, the map keeps the later entity, but the list holds
                // both.
                entityIdMap.put(id.textValue(), e);
                resultList.add(e);
            }
            // The count passed on is the number of hits in this page, not the total number of
            // matches. A reply without a scroll id gives null here.
            JsonNode scrollId = getJsonNode(responseStr, "/_scroll_id");
            return new DataStoreSearchResult<T>(resultList, entityIdMap, scrollId.textValue(), resultList.size());
        }
        return new DataStoreSearchResult<T>(Collections.emptyList(), Collections.emptyMap(), "", 0);
    }

    /**
     * Maps Elasticsearch state names onto SnapshotState by exact enum name, such as SUCCESS, and
     * treats unknown names as IN_PROGRESS. Null text makes valueOf throw NullPointerException,
     * which the last clause swallows, so the method returns null.
     */
    protected SnapshotState snapShotStateFromString(String state) {

        try {
            return SnapshotState.valueOf(state);
        } catch (IllegalArgumentException illegalEx) {
            LOG_RES.logger()
                    .debugString(() -> " state - " + state + " is not available in snapshot state. Returning in progress state");

            return SnapshotState.IN_PROGRESS;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Logs the error with the host and returns the exception, carrying the HTTP status, rather
     * than throwing it. Callers write throw throwDataStoreException(...) themselves.
     */
    protected DataStoreException throwDataStoreException(ResponseException responseException, String error) {
        printDataStoreDetails(error, responseException);
        return new DataStoreException(error, responseException.getResponse().getStatusLine().getStatusCode(), responseException);
    }

    protected void validateDocumentID(String docId) {
        validateString(docId, "Document ID ");
    }

    protected void validateIndex(String indexName) {
        validateString(indexName, "Index Name");

    }

    protected void validateMapping(String mappingPayload) {
        validateString(mappingPayload, "Mapping");
    }

    protected void validateRepository(String repositoryName) {

        validateString(repositoryName, "Repository name");
    }

    protected void validateSettings(String settingsPayload) {
        validateString(settingsPayload, "Settings");
    }

    protected void validateSnapshot(String snapShotName) {

        validateString(snapShotName, "Snapshot name");
    }

    /**
     * Rejects null and empty text with IllegalArgumentException; for example, the label Index Name
     * gives the message Index Name cannot be empty.
     */
    protected void validateString(String str, String msg) {
        if (CollectionUtils.eitherNullOrEmpty(str)) {
            throw new IllegalArgumentException(msg + " cannot be empty");
        }
    }

    private void validateType(String typeName) {
        validateString(typeName, "Type Name");
    }

    /**
     * Internal class for holding repository details
     *
     *
     */
    public static class RepositoryDetails {
        /**
         * Filled from the repository's settings object in the _snapshot reply. Fields that this
         * class lacks are not an error under the mapper settings.
         */
        private Map<String, String> settings;
        private String type;

        public Map<String, String> getSettings() {
            return settings;
        }

        public void setSettings(Map<String, String> settings) {
            this.settings = settings;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
