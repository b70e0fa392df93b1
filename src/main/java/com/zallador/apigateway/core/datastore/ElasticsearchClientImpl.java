/*
 * Wraps the Elasticsearch low-level REST client for index, document, alias, mapping, snapshot,
 * restore, reindex and cluster-health operations. Each endpoint is built with GatewayDataStoreUtil
 * and each JSON body with the shared Jackson mapper. Requests pass through the performRequest
 * overloads into one static call that counts IO errors before rethrowing them. A createClient
 * overload must run first: it builds restClient and sniffer, blocks until cluster health is not
 * red, then caches the server version that later version checks read. Server errors arrive as
 * ResponseException and are either wrapped through getErrorMessage and throwDataStoreException, or
 * logged and turned into false, null or empty results.
 */
package com.zallador.apigateway.core.datastore;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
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
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.metrics.ComponentMetrics;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.Utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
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

import org.apache.commons.io.IOUtils;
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
 * The restClient, sniffer, esConfiguration, LOGGER and LOG_RES members used throughout are
 * inherited, not declared here. Most helpers are protected, so a subclass can change how
 * endpoints, payloads or error texts are built without touching the public operations.
 */
public class ElasticsearchClientImpl extends AbstractElasticsearchClient {

  /**
   * Paired with HEALTH_URI_NAME or "allocation" segments and passed to
   * GatewayDataStoreUtil.encodedURI to form cluster-level endpoints such as _cluster/health.
   */
  public static final String CLUSTER_URI_NAME = "_cluster";

  public static final String NODES_URI_NAME = "_nodes";

  /**
   * Compared case-insensitively with the /error/type field of a 404 body in
   * checkResourceExistsOrThrow, which tells a missing index apart from other 404 causes.
   */
  private static final String ERROR_INDEX_NOT_FOUND_EXCEPTION = "index_not_found_exception";

  /**
   * Used the same way as the index constant, but for a missing mapping type in getMappings(index,
   * type).
   */
  private static final String ERROR_TYPE_MISSING_EXCEPTION = "type_missing_exception";

  public static final String HEALTH_URI_NAME = "health";

  public static final String SETTINGS_URI_NAME = "settings";

  /**
   * The polling loops keep waiting only while the status equals this text, ignoring case. Any
   * other value, including a missing status, ends the wait.
   */
  public static final String ES_STATUS_RED = "red";

  /**
   * Separator placed between the context of an error text and the server's reason, for example
   * "Error while deleting repository - r1. Message - <reason>".
   */
  private static final String MESSAGE = ". Message - ";

  /**
   * Document path segment placed between the index name and the document id. createDocument and
   * updateDocument pass it into the typeName parameter of createOrUpdate.
   */
  private static final String _DOC = "_doc";

  /**
   * JSON pointer that createIndex uses to detect a mappings payload already wrapped in a top-level
   * "mappings" key.
   */
  private static final String MAPPINGS_NODE_EXPR = "/mappings";

  /**
   * Shared by every request and by the nested DTO bindings. It is private, and within this class
   * only createClient(List, Properties) turns off failing on unknown JSON properties.
   */
  private final ObjectMapper mapper = new ObjectMapper();

  /**
   * Null until setElasticSearchVersion runs inside createClient. getESMajorVersion,
   * isElasticSearchVerLessThan5, deleteDocuments and typeExists all parse it, so they need a
   * created client.
   */
  private String elasticSearchVersion = null;

  /**
   * Leaves restClient unset; a createClient overload has to be called before any request method.
   */
  public ElasticsearchClientImpl() {
    super();
  }

  /**
   * Hands nodes and properties to the superclass; whether a client is created there is decided by
   * that constructor, not here.
   */
  public ElasticsearchClientImpl(List<String> clusterNodes, Properties properties) {
    super(clusterNodes, properties);
  }

  /**
   * The configuration is set before createClient runs, because building the client and its sniffer
   * reads it. The constructor returns only after the cluster leaves red status and the version has
   * been read.
   */
  public ElasticsearchClientImpl(List<String> clusterNodes, ElasticSearchConfiguration esConfiguration)
    throws Exception {
    super();
    super.setEsConfiguration(esConfiguration);
    createClient(clusterNodes, esConfiguration);
  }

  /**
   * Starts from RequestOptions.DEFAULT and swaps in the response consumer factory from
   * esConfiguration, which controls how response bodies are buffered in memory. Each non-null
   * header map entry is added as a request header; a null map adds none. Only the six-argument
   * performRequest and createDocumentAsync use these options. The other overloads leave the client
   * defaults in place.
   */
  protected RequestOptions getRequestOptions(Map<String, String> headers) {
    RequestOptions.Builder builder = RequestOptions.DEFAULT.toBuilder();
    builder.setHttpAsyncResponseConsumerFactory(esConfiguration.getHeapBufferedResponseConsumerFactory());
    if (headers != null) {
      headers.entrySet().forEach(entry -> {
        builder.addHeader(entry.getKey(), entry.getValue());
      });
    }
    return builder.build();
  }

  @Override
  public String getESVersion() {
    // Text read from /version/number of the root endpoint, such as "7.10.2"; null before
    // createClient has run.
    return elasticSearchVersion;
  }

  @Override
  public String getESMajorVersion() {
    // Empty string when the server is older than version 5; otherwise the server major as
    // text.
    if (isElasticSearchVerLessThan5()) {
      return "";
    }
    // For a stored version "7.10.2" the major is 7, so the method returns "7".
    Version version = Version.fromString(elasticSearchVersion);
    return String.valueOf(version.major);
  }

  @Override
  public void createClient(List<String> clusterNodes, Properties properties) throws Exception {
    // Has to happen before any mapper.readValue call so that response fields without a matching
    // DTO property are skipped instead of failing deserialization.
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    esConfiguration.copyProperties(clusterNodes, properties);
    esConfiguration.hideSecrets();
    // The new client replaces the field immediately. changeClient keeps its own reference to the
    // previous client so it can close it afterwards.
    restClient = esConfiguration.createClient();
    setEsConfiguration(esConfiguration);
    // The sniffer is attached to the client just built, so both are replaced together.
    sniffer = esConfiguration.addSniffer(restClient);

    setClusterNodes(clusterNodes);
    setProperties(properties);
    // Blocks, polling once a second, until cluster health is not red; the version request below
    // needs a reachable cluster.
    waitForYellowStatus();
    setElasticSearchVersion();

    LOG_RES.logger()
      .info("0300.8887", new Object[] { "Elasticsearch client Version - " + getESVersion() });
  }

  /**
   * Same sequence as the Properties overload, but the configuration arrives ready-made, so nothing
   * is copied into it and the mapper setting is not changed.
   */
  @Override
  public void createClient(List<String> clusterNodes, ElasticSearchConfiguration esConfiguration) throws Exception {
    esConfiguration.hideSecrets();
    restClient = esConfiguration.createClient();
    sniffer = esConfiguration.addSniffer(restClient);
    setClusterNodes(clusterNodes);
    setEsConfiguration(esConfiguration);
    waitForYellowStatus();
    setElasticSearchVersion();

    LOG_RES.logger()
      .info("0300.8887", new Object[] { "Elasticsearch client Version - " + getESVersion() });
  }

  @Override
  public Map<String, Object> getHealthData() throws IOException {
    String endpoint = GatewayDataStoreUtil.encodedURI(CLUSTER_URI_NAME, HEALTH_URI_NAME);
    Response response = performRequest("get", endpoint);
    return mapper.readValue(response.getEntity()
      .getContent(), Map.class);
  }

  @Override
  public Map<String, Object> getNodesSettings() throws IOException {
    String endpoint = GatewayDataStoreUtil.encodedURI(NODES_URI_NAME, SETTINGS_URI_NAME);
    Response response = performRequest("get", endpoint);
    return mapper.readValue(response.getEntity()
      .getContent(), Map.class);
  }

  /**
   * Sends the request with the client's default options, without the buffering factory from
   * getRequestOptions.
   */
  protected Response performRequest(String operation, String url) throws IOException {
    Request request = new Request(operation, url);
    return performRequest(restClient, request);
  }

  /**
   * requestParams must not be null because forEach is called on it; each entry becomes a URL query
   * parameter.
   */
  protected Response performRequest(String operation, String url, final Map<String, String> requestParams)
    throws IOException {
    Request request = new Request(operation, url);
    requestParams.entrySet()
      .forEach(param -> request.addParameter(param.getKey(), param.getValue()));
    return performRequest(restClient, request);
  }

  /**
   * Delegates with null headers, so the request gets the configured response consumer factory and
   * no extra headers.
   */
  protected Response performRequest(String operation, String url, Map<String, String> requestParams, HttpEntity entity)
    throws IOException {
    return performRequest(restClient, operation, url, requestParams, entity, null);
  }

  /**
   * Lets callers pass a client other than the shared field; createSnapShot uses this with its own
   * short-lived client.
   */
  private Response performRequest(RestClient restClient, String operation, String url, Map<String, String> requestParams,
    HttpEntity entity) throws IOException {
    return performRequest(restClient, operation, url, requestParams, entity, null);
  }

  /**
   * Builds the request, sets the body (null is allowed and means no body), adds every query
   * parameter and applies options with the given headers. requestParams must not be null.
   */
  private Response performRequest(RestClient restClient, String operation, String url,
    Map<String, String> requestParams, HttpEntity entity, Map<String, String> headers) throws IOException {
    Request request = new Request(operation, url);
    request.setEntity(entity);
    requestParams.forEach(request::addParameter);
    request.setOptions(getRequestOptions(headers));
    return performRequest(restClient, request);
  }

  /**
   * Single exit point for all requests. ResponseException extends IOException, so error status
   * codes are counted in the Elasticsearch component error metric as well as transport failures
   * before the exception is rethrown unchanged.
   */
  protected static Response performRequest(RestClient restClient, Request request) throws IOException {
    try {
      return restClient.performRequest(request);
    } catch (IOException ioException) {
      ComponentMetrics.incrementErrorCount(ComponentMetrics.Component.ELASTICSEARCH);
      throw ioException;
    }
  }

  protected void setElasticSearchVersion() throws Exception {
    // GET on the root path returns the cluster banner, which contains version.number.
    Response response = performRequest("get", "/");
    JsonNode version = getJsonNode(response, ElasticSearchConstants.ES_FIELD_VERSION_NUMBER);
    // A missing field yields a MissingNode whose textValue is null, leaving the version null.
    this.elasticSearchVersion = version.textValue();
  }

  /**
   * True when the server's major version is below 5. Needs setElasticSearchVersion to have run.
   */
  protected boolean isElasticSearchVerLessThan5() {
    Version version = Version.fromString(elasticSearchVersion);
    // Example: "2.4.6" parses to major 2, giving true; "5.0.0" gives false.
    return version.major < 5;
  }

  /**
   * Polls _cluster/health once a second until the status is not red. When the loop ends it logs
   * the status and sets the system property ZALLADOR_APIGATEWAY_ELASTICSEARCH_IS_UP to true for
   * other components to read. Request IOExceptions are not caught, so a failing request ends the
   * wait by propagating.
   */
  protected void waitForYellowStatus() throws IOException {
    String endpoint = GatewayDataStoreUtil.encodedURI(CLUSTER_URI_NAME, HEALTH_URI_NAME);
    while (true) {
      Response response = performRequest("get", endpoint);
      JsonNode statusNode = getJsonNode(response, ElasticSearchConstants.ELASTIC_SEARCH_STATUS_FIELD_NAME);
      String status = statusNode.textValue();
      if (!ES_STATUS_RED.equalsIgnoreCase(status)) {
        LOGGER.info("0300.8887", new Object[] { "Elastic Search cluster status is - " + status });
        LOGGER.info("0300.0138");
        System.setProperty("ZALLADOR_APIGATEWAY_ELASTICSEARCH_IS_UP", Boolean.TRUE.toString());
        break;
      }
      LOGGER.info("0300.0139");
      try {
        // One-second pause between health polls; there is no upper bound on the number of polls.
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        // Restores the interrupt flag and converts the interruption into an IOException subtype so
        // callers that declare only IOException still see it.
        Thread.currentThread().interrupt();
        throw new InterruptedIOException("Interrupted while waiting for Elastic Search cluster status");
      }
    }
  }

  /**
   * Variant that checks health for one index when index is non-null, using
   * _cluster/health/<index>; null checks the whole cluster, as the no-argument version does. It
   * sets the same system property on success.
   */
  public void waitForYellowStatus(String index) throws IOException {
    String endpoint = GatewayDataStoreUtil.encodedURI(CLUSTER_URI_NAME, HEALTH_URI_NAME);
    if (index != null) {
      endpoint = GatewayDataStoreUtil.encodedURI(CLUSTER_URI_NAME, HEALTH_URI_NAME, index);
    }
    while (true) {
      Response response = performRequest("get", endpoint);
      JsonNode statusNode = getJsonNode(response, ElasticSearchConstants.ELASTIC_SEARCH_STATUS_FIELD_NAME);
      String status = statusNode.textValue();
      if (!ES_STATUS_RED.equalsIgnoreCase(status)) {
        LOGGER.info("0300.8887",
          new Object[] { String.format("Elastic Search index %s status is - %s", index, status) });
        LOGGER.info("0300.0138");
        System.setProperty("ZALLADOR_APIGATEWAY_ELASTICSEARCH_IS_UP", Boolean.TRUE.toString());
        break;
      }
      LOGGER.info("0300.0139");
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new InterruptedIOException("Interrupted while waiting for Elastic Search index status");
      }
    }
  }

  /**
   * The old client and sniffer are closed only after createClient returns normally, and the
   * sniffer is closed before the client it was attached to. If createClient throws, nothing is
   * closed here.
   */
  @Override
  public void changeClient(List<String> clusterNodes, Properties properties) throws Exception {
    RestClient oldRestClient = restClient;
    Closeable oldSniffer = sniffer;
    createClient(clusterNodes, properties);
    if (oldSniffer != null) {
      oldSniffer.close();
    }
    if (oldRestClient != null) {
      oldRestClient.close();
    }
  }

  @Override
  public Map<String, Object> aggregations(String indexName, String typeName, SearchSourceBuilder searchSourceBuilder)
    throws IOException {
    validateIndex(indexName);
    if (searchSourceBuilder == null) {
      throw new IllegalArgumentException("Invalid aggregation request");
    }
    String endPoint = GatewayDataStoreUtil.encodedURI(indexName + (StringUtils.isEmpty(typeName) ? ""
      : ("_" + typeName.toLowerCase())), ElasticSearchConstants.ES_URI_SEARCH);
    try {
      HashMap<String, String> requestParams = new HashMap<>();
      HttpEntity entity = new NStringEntity(searchSourceBuilder.toString(), ContentType.APPLICATION_JSON);
      Response response = performRequest("post", endPoint, requestParams, entity);
      // The response is parsed to a tree, written back to text for the pointer lookup, then
      // converted to a map. The aggregation section reaches the caller as generic maps and lists.
      JsonNode node = mapper.readTree(response.getEntity()
        .getContent());
      JsonNode aggregationsNode = getJsonNode(node.toString(), ElasticSearchConstants.ES_URI_AGGREGATIONS);
      String jsonPayload = mapper.writeValueAsString(aggregationsNode);
      return mapper.readValue(jsonPayload, new TypeReference<Map<String, Object>>() {
      });
    } catch (ResponseException responseException) {
      // The server reason is put into ES_GENERAL_ERROR_TEMPLATE together with the index and type,
      // and the HTTP status is carried on the DataStoreException.
      String errorMessage = getErrorMessage(responseException);
      String error = String.format(ElasticSearchConstants.ES_GENERAL_ERROR_TEMPLATE, indexName, typeName,
        errorMessage);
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
      // The request's timeout and refresh policy become the timeout and refresh query parameters,
      // so the server applies the same settings the BulkRequest carries.
      params.put("timeout", String.valueOf(bulkRequest.timeout()
        .toString()));
      params.put("refresh", bulkRequest.getRefreshPolicy()
        .getValue());
      // GatewayDataStoreUtil turns the BulkRequest into the newline-delimited bulk body.
      HttpEntity entity = GatewayDataStoreUtil.getEntity(bulkRequest);
      Response response = performRequest("post", endpoint, params, entity);
      return mapper.readValue(response.getEntity()
        .getContent(), BulkResponse.class);
    } catch (ResponseException responseException) {
      String errorMessage = getErrorMessage(responseException);
      String error = "Error while doing bulk operation" + MESSAGE + errorMessage;
      throw throwDataStoreException(responseException, error);
    }
  }

  @Override
  public void clearScroll(String scrollId) throws IOException {
    validateString(scrollId, "Scroll ID");
    String endpoint = GatewayDataStoreUtil.encodedURI(ElasticSearchConstants.ES_URI_SEARCH, "scroll");
    String payloadTemplate = "{\"scroll_id\" : [\"%s\"]}";
    // The scroll id is put into the JSON template as is, without escaping.
    String payload = String.format(payloadTemplate, scrollId);
    try {
      HttpEntity entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);
      performRequest("delete", endpoint, Collections.emptyMap(), entity);
    } catch (ResponseException responseException) {
      LOGGER.warn("0300.9999",
        new Object[] { "Error while clearing scroll ID - " + scrollId + " from data store - "
          + responseException.getResponse()
            .getHost()
            .toURI() },
        responseException);
    }
  }

  @Override
  public void closeIndex(String... indices) throws Exception {
    if (indices.length == 0) {
      throw new IllegalArgumentException("Require at least one index name to close");
    }
    StringBuilder indicesBuilder = new StringBuilder();
    for (String index : indices) {
      if (indicesBuilder.length() > 0) {
        indicesBuilder.append(",");
      }
      // Each name is URL-encoded on its own, and the commas are added afterwards so they stay
      // literal separators; ("a", "b") gives "/a,b/_close".
      indicesBuilder.append(GatewayDataStoreUtil.encodeURI(index));
    }
    String endpoint = "/" + indicesBuilder.toString() + "/_close";
    try {
      performRequest("post", endpoint, Collections.emptyMap());
    } catch (ResponseException responseException) {
      String errorMessage = getErrorMessage(responseException);
      String error = "Error while closing indices - " + indicesBuilder.toString() + MESSAGE + errorMessage;
      throw throwDataStoreException(responseException, error);
    }

  }

  @Override
  public <T> int count(String indexName, String typeName, GatewayQuery.RootQuery<T> query) throws IOException {
    validateIndex(indexName);
    if (query == null) {
      throw new IllegalArgumentException("Query cannot be empty");
    }
    QueryBuilder queryBuilder = ElasticSearchQueryBuilder.getQuery(query.getBaseQuery());
    JsonNode searchQuery = new ObjectNode(new JsonNodeFactory(false));
    ((ObjectNode) searchQuery).set("query", mapper.readTree(queryBuilder.toString()));
    String queryPayload = searchQuery.toString();
    String endpoint = GatewayDataStoreUtil.encodedURI(indexName + (StringUtils.isEmpty(typeName) ? ""
      : ("_" + typeName.toLowerCase())), ElasticSearchConstants.ES_URI_COUNT);
    try {
      HttpEntity entity = new NStringEntity(queryPayload, ContentType.APPLICATION_JSON);
      Response response = performRequest("post", endpoint, Collections.emptyMap(), entity);
      // A missing count field reads as MissingNode, whose intValue is 0.
      return getJsonNode(response, "/count").intValue();
    } catch (ResponseException responseException) {
      String errorMessage = getErrorMessage(responseException);
      String error = "Error while getting count for index - " + indexName + ", type - " + typeName + MESSAGE
        + errorMessage;
      throw throwDataStoreException(responseException, error);
    } catch (IOException ioe) {
      LOGGER.error("0300.8889",
        new Object[] { "Exception while counting number of doc for search query. Search request cannot be completed due IOException " },
        ioe);
      throw new DataStoreException("Search request cannot be completed");
    }
  }

  @Override
  public void createDocument(String indexName, String typeName, String docId, String docPayload, boolean refresh)
    throws Exception {
    // The type is folded into the index name (lower-cased, after an underscore) and the document
    // is posted to <index>/_doc/<docId>, optionally with ?refresh.
    createOrUpdate(indexName + (StringUtils.isEmpty(typeName) ? "" : ("_" + typeName.toLowerCase())), _DOC, docId,
      docPayload, "post", refresh);
  }

  /**
   * Creates a document at the given endpoint.
   *
   * @param endpoint
   *          the encoded URI of the document
   * @param docPayload
   *          the JSON document
   * @param method
   *          the request method
   * @throws Exception
   *           if the document cannot be saved
   */
  @Override
  public void createDocument(String endpoint, String docPayload, String method)
    throws Exception {
    // A null or empty endpoint returns silently without sending anything.
    if (CollectionUtils.eitherNullOrEmpty(endpoint)) {
      return;
    }
    try {
      LOGGER.debugString(() -> "Creating document for endpoint - " + endpoint + ", method - " + method);
      HttpEntity entity = new NStringEntity(docPayload, ContentType.APPLICATION_JSON);
      // The endpoint is used as given, so it must already be encoded and the method must be one
      // the server accepts for that path.
      performRequest(method, endpoint, Collections.emptyMap(), entity);
    } catch (ResponseException responseException) {
      // Only error statuses are converted here; other IOExceptions propagate unchanged. The thrown
      // exception carries a fixed message without the server's reason.
      throw new DataStoreException("Error while saving the document");
    }
  }

  @Override
  public void createDocumentAsync(String indexName, String typeName, String docId, String docPayload)
    throws UnsupportedEncodingException {
    validateIndex(indexName);
    validateString(docPayload, "Document ");
    String endpoint = GatewayDataStoreUtil.encodedURI(
      indexName + (StringUtils.isEmpty(typeName) ? "" : ("_" + typeName.toLowerCase())), _DOC, docId);
    HttpEntity entity = new NStringEntity(docPayload, ContentType.APPLICATION_JSON);
    Request request = new Request("post", endpoint);
    request.setEntity(entity);
    request.setOptions(getRequestOptions(null));
    // The listener runs on the client's I/O thread, so it only logs and must not block.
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

  @Override
  public boolean createTemplate(String templateName, String payload) throws IOException {
    validateIndex(templateName);
    HttpEntity entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);
    try {
      String endpoint = GatewayDataStoreUtil.encodedURI("_index_template", templateName);
      Response response = performRequest("put", endpoint, Collections.emptyMap(), entity);
      JsonNode acknowledged = getJsonNode(response, "/acknowledged");
      // Success is status 200 or an acknowledged value whose text is "true". Otherwise the status
      // reason is logged with the host and thrown.
      boolean isCreated = response.getStatusLine()
        .getStatusCode() == 200 || "true".equalsIgnoreCase(acknowledged.textValue());
      if (!isCreated) {
        String error = "Error while creating template - " + templateName + MESSAGE
          + response.getStatusLine()
            .getReasonPhrase();
        printDataStoreDetails(error, new ResponseException(response));
        throw new DataStoreException(error);
      }
      LOGGER.debugString(() -> templateName + " Successfully created");
      return true;
    } catch (ResponseException responseException) {
      // The error text is whatever /error/reason holds. If the body has no reason, the text is
      // null.
      JsonNode reasonNode = getJsonNode(responseException.getResponse(), "/error/reason");
      String error = reasonNode.textValue();
      throw throwDataStoreException(responseException, error);
    } finally {
      ((NStringEntity) entity).close();
    }
  }

  @Override
  public boolean createIndex(String indexName, String settings, String mappings, String aliases) throws IOException {
    validateIndex(indexName);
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
    if (CollectionUtils.neitherNullNorEmpty(mappings)) {
      JsonNode mappingsNode = mapper.readTree(mappings);
      // Two mappings shapes are accepted: {"mappings":{"properties":{...}}} contributes its inner
      // object, while a bare {"properties":{...}} is used whole. Both end up as the same
      // "mappings" value.
      JsonNode jsonNode = getJsonNode(mappings, MAPPINGS_NODE_EXPR);
      if (!jsonNode.isMissingNode()) {
        node.set("mappings", jsonNode);
      } else {
        node.set("mappings", mappingsNode);
      }
      // The payload is rewritten after each part is added, so it always reflects every part set so
      // far.
      payload = node.toString();
    }
    HttpEntity entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);
    try {
      String endpoint = GatewayDataStoreUtil.encodedURI(indexName);
      Response response = performRequest("put", endpoint, Collections.emptyMap(), entity);
      JsonNode acknowledged = getJsonNode(response, "/acknowledged");
      boolean isCreated = response.getStatusLine()
        .getStatusCode() == 200 || "true".equalsIgnoreCase(acknowledged.textValue());
      if (!isCreated) {
        String error = "Error while creating index - " + indexName + MESSAGE
          + response.getStatusLine()
            .getReasonPhrase();
        printDataStoreDetails(error, new ResponseException(response));
        throw new DataStoreException(error);
      }
      LOGGER.debugString(() -> indexName + " Successfully created");
      return true;
    } catch (ResponseException responseException) {
      // A 4xx or 5xx reply lands here. The reason text becomes the exception message and the
      // status is kept on the DataStoreException.
      JsonNode reasonNode = getJsonNode(responseException.getResponse(), "/error/reason");
      String error = reasonNode.textValue();
      throw throwDataStoreException(responseException, error);
    } finally {
      ((NStringEntity) entity).close();
    }
  }

  @Override
  public boolean createIndexAlias(String indexName, String aliasName) throws Exception {
    try {
      validateIndex(indexName);
      validateIndexAlias(aliasName);
      if (indexAliasExists(indexName, aliasName)) {
        return false;
      }
      String endpoint = GatewayDataStoreUtil.encodedURI(indexName, "_alias", aliasName);
      Response response = performRequest("post", endpoint);
      JsonNode acceptedNode = getJsonNode(getResponseAsString(response), "/acknowledged");
      return response.getStatusLine()
        .getStatusCode() == 200 && !acceptedNode.isMissingNode() && acceptedNode.asBoolean();
    } catch (ResponseException responseException) {
      String errorMessage = getErrorMessage(responseException);
      String error = "Error while creating alias " + aliasName + " for index " + indexName + MESSAGE + errorMessage;
      throw throwDataStoreException(responseException, error);
    }
  }

  @Override
  public boolean createIndexAlias(String indexName, String aliasName, boolean writeIndex) throws Exception {
    try {
      validateIndex(indexName);
      validateIndexAlias(aliasName);
      if (indexAliasExists(indexName, aliasName)) {
        return false;
      }
      String endpoint = GatewayDataStoreUtil.encodedURI("_aliases");
      AddAliasAction addAlias = new AddAliasAction.AddAliasActionBuilder().withAlias(aliasName)
        .withIndex(indexName)
        .withWriteIndex(writeIndex)
        .build();
      String payload = mapper.writeValueAsString(AliasActions.getAdd(addAlias));
      LOGGER.traceString(() -> "Add Alias payload - " + payload);
      HttpEntity entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);
      Response response = performRequest("post", endpoint, Collections.emptyMap(), entity);
      JsonNode acceptedNode = getJsonNode(getResponseAsString(response), "/acknowledged");
      return response.getStatusLine()
        .getStatusCode() == 200 && !acceptedNode.isMissingNode() && acceptedNode.asBoolean();
    } catch (ResponseException responseException) {
      String errorMessage = getErrorMessage(responseException);
      String error = "Error while creating alias " + aliasName + " for index " + indexName + MESSAGE + errorMessage;
      throw throwDataStoreException(responseException, error);
    }
  }

  @Override
  public boolean indexAliasExists(String indexName, String aliasName) {
    if (CollectionUtils.eitherNullOrEmpty(aliasName)) {
      return false;
    }
    try {
      String endpoint = GatewayDataStoreUtil.encodedURI(indexName, "_alias", aliasName);
      Response response = performRequest("head", endpoint);
      return response.getStatusLine()
        .getStatusCode() == 200;
    } catch (ResponseException resEx) {
      /**
       * In case of not found, not throwing dataStoreException, because 404 is not require any trace
       */
      if (resEx.getResponse()
        .getStatusLine()
        .getStatusCode() == 404) {
        LOGGER.debugString(() -> aliasName + " Not found. " + resEx.getMessage());
      }
    } catch (IOException e) {
      LOGGER.info("0300.9999", new Object[] { e.getMessage() });
    }
    return false;
  }

  @Override
  public boolean deleteIndexAlias(String indexName, String aliasName) throws Exception {
    try {
      validateIndex(indexName);
      validateIndexAlias(aliasName);
      if (!indexAliasExists(indexName, aliasName)) {
        return false;
      }
      String endpoint = GatewayDataStoreUtil.encodedURI("_aliases");
      DeleteAliasAction removeAlias = new DeleteAliasAction.DeleteAliasActionBuilder().withAlias(aliasName)
        .withIndex(indexName)
        .build();
      String payload = mapper.writeValueAsString(AliasActions.getRemove(removeAlias));
      LOGGER.traceString(() -> "Remove Alias payload - " + payload);
      HttpEntity entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);
      Response response = performRequest("post", endpoint, Collections.emptyMap(), entity);
      JsonNode acceptedNode = getJsonNode(getResponseAsString(response), "/acknowledged");
      return response.getStatusLine()
        .getStatusCode() == 200 && !acceptedNode.isMissingNode() && acceptedNode.asBoolean();
    } catch (ResponseException responseException) {
      String errorMessage = getErrorMessage(responseException);
      String error = "Error while deleting alias " + aliasName + " for index " + indexName + MESSAGE + errorMessage;
      throw throwDataStoreException(responseException, error);
    }
  }

  @Override
  public boolean createRepository(String repository, String type, Map<String, String> otherSettings) {
    validateRepository(repository);
    validateString(type, "Repository type");
    JsonNodeFactory jsonNodeFactory = new JsonNodeFactory(false);
    ObjectNode repositoryPayload = new ObjectNode(jsonNodeFactory);
    repositoryPayload.put("type", type);
    ObjectNode settingsPayload = new ObjectNode(jsonNodeFactory);
    if (otherSettings != null) {
      otherSettings.forEach(settingsPayload::put);
    }
    repositoryPayload.set("settings", settingsPayload);
    try {
      String endpoint = GatewayDataStoreUtil.encodedURI("_snapshot", repository);
      HttpEntity entity = new NStringEntity(mapper.writeValueAsString(repositoryPayload), ContentType.APPLICATION_JSON);
      Response response = performRequest("post", endpoint, Collections.emptyMap(), entity);
      JsonNode responseNode = getJsonNode(response, "/acknowledged");
      // True only when the reply has acknowledged set to true; a missing field gives false.
      return !responseNode.isMissingNode() && responseNode.asBoolean();
    } catch (ResponseException responseException) {
      String errorMessage = getErrorMessage(responseException);
      String error = "Error while creating repository - " + repository + MESSAGE + errorMessage;
      printDataStoreDetails(error, responseException);
      LOGGER.error("0300.9999", new Object[] { error }, responseException);
    } catch (IOException e) {
      LOGGER.error("0300.9999",
        new Object[] { "Error while creating repository - " + repository + MESSAGE + e.getMessage() }, e);
    }
    return false;
  }

  @Override
  public CreateSnapShotResponse createSnapShot(String repository, String snapShotName, boolean waitForCompletion,
    List<String> indices, boolean ignoreUnavailableIndex, boolean includeGlobalState, boolean partial)
    throws Exception {
    return createSnapShot(repository, snapShotName, waitForCompletion, indices, ignoreUnavailableIndex,
      includeGlobalState, partial, null);
  }

  @Override
  public CreateSnapShotResponse createSnapShot(String repository, String snapShotName, boolean waitForCompletion,
    List<String> indices, boolean ignoreUnavailableIndex, boolean includeGlobalState, boolean partial, Object metadata)
    throws Exception {
    validateRepository(repository);
    validateSnapshot(snapShotName);
    JsonNodeFactory jsonNodeFactory = new JsonNodeFactory(false);
    ObjectNode snapShotPayload = new ObjectNode(jsonNodeFactory);
    // Indices are sent as one comma-joined string. The single feature state named here is added
    // when no indices are given, or when the list contains "dashboard".
    if (CollectionUtils.neitherNullNorEmpty(indices)) {
      snapShotPayload.put("indices", StringUtils.join(indices, ","));
      if (indices.contains("dashboard")) {
        snapShotPayload.set("feature_states", mapper.createArrayNode().add("kibana"));
      }
    } else {
      snapShotPayload.set("feature_states", mapper.createArrayNode().add("kibana"));
    }
    snapShotPayload.put("ignore_unavailable", ignoreUnavailableIndex);
    snapShotPayload.put("include_global_state", includeGlobalState);
    snapShotPayload.put("partial", partial);
    if (metadata != null) {
      // putPOJO defers serialization of metadata to the mapper when the payload is written.
      snapShotPayload.putPOJO("metadata", metadata);
    }
    String endpoint = GatewayDataStoreUtil.encodedURI("_snapshot", repository, snapShotName) + "?wait_for_completion="
      + waitForCompletion;
    RestClient restClient = null;
    try {
      HttpEntity entity = new NStringEntity(mapper.writeValueAsString(snapShotPayload), ContentType.APPLICATION_JSON);
      // dedicated client without socket timeout, snapshot creation can take long
      restClient = esConfiguration.createClient(builder -> {
        // Zero turns off the socket timeout for this client only, so a long wait_for_completion
        // call is not cut off. The shared client keeps its own timeout.
        builder.setSocketTimeout(0);
        return builder;
      });
      Response response = performRequest(restClient, "post", endpoint, Collections.emptyMap(), entity);
      CreateSnapShotResponse createSnapShotResponse = new CreateSnapShotResponse(repository, snapShotName);
      JsonNode payloadNode = mapper.readTree(response.getEntity()
        .getContent());
      String payload = mapper.writeValueAsString(payloadNode);
      if (!waitForCompletion) {
        JsonNode acceptedNode = getJsonNode(payload, "/accepted");
        // Only the presence of accepted is checked, not its value: any accepted field yields
        // IN_PROGRESS and a missing one yields FAILED.
        if (acceptedNode.isMissingNode()) {
          createSnapShotResponse.setStatus(SnapshotState.FAILED);
        } else {
          createSnapShotResponse.setStatus(SnapshotState.IN_PROGRESS);
        }
      } else {
        JsonNode snapShotStateNode = getJsonNode(payload, "/snapshot/state");
        // Example: state "SUCCESS" maps to SnapshotState.SUCCESS; a missing state gives null text,
        // which snapShotStateFromString turns into null.
        createSnapShotResponse.setStatus(snapShotStateFromString(snapShotStateNode.textValue()));
      }
      return createSnapShotResponse;
    } catch (ResponseException responseException) {
      String errorMessage = getErrorMessage(responseException);
      String error = "Error while creating snapshot - " + snapShotName + ", " + " repository - " + repository + MESSAGE
        + errorMessage;
      throw throwDataStoreException(responseException, error);
    } finally {
      // The dedicated client is closed on every path; a close failure is only logged, so it cannot
      // hide the method's own result or exception.
      if (restClient != null) {
        try {
          restClient.close();
        } catch (Exception e) {
          LOGGER.debugString(() -> "Error while closing rest client in createSnapShot - " + e.getMessage());
        }
      }
    }
  }

  @Override
  public void deleteDocument(String indexName, String typeName, String docId, boolean refresh) throws IOException {
    deleteDocument(indexName, typeName, docId, refresh, false);
  }

  @Override
  public void deleteDocument(String indexName, String typeName, String docId, boolean refresh, boolean graceful)
    throws IOException {
    validateIndex(indexName);
    validateDocumentID(docId);

    String refreshQueryString = refresh ? "?refresh" : "";

    String endpoint = GatewayDataStoreUtil.encodedURI(
      indexName + (StringUtils.isEmpty(typeName) ? "" : ("_" + typeName.toLowerCase())), _DOC, docId)
      + refreshQueryString;
    try {
      performRequest("delete", endpoint);
    } catch (ResponseException responseException) {
      String error = "Error while deleting the record indexName - " + indexName + ", type - " + typeName + ", doc ID - "
        + docId + MESSAGE
        + responseException.getResponse()
          .getStatusLine()
          .getReasonPhrase();
      /**
       * In case of not found, not throwing dataStoreException, because 404 is not require any trace
       */
      if (graceful && responseException.getResponse()
        .getStatusLine()
        .getStatusCode() == 404) {
        LOGGER.debugStackTrace(() -> "Gracefully ignored: " + error, responseException);
      } else {
        throw throwDataStoreException(responseException, error);
      }
    }
  }

  /**
   * Builds the delete-by-query query string. (true, false) gives "?conflicts=proceed"; (false,
   * true) gives "?wait_for_completion=false&requests_per_second=<purgeThrottle>"; (true, true)
   * joins both with "&".
   */
  private String formQueryParameters(boolean versionConflictProceed, boolean asynchronous) {
    String result = "";
    if (versionConflictProceed) {
      result = "?conflicts=proceed";
    }

    if (asynchronous) {
      // The throttle is read from extended configuration on every call, so a changed value applies
      // to the next purge.
      String purgeThrottle = CommonUtils.getExtendedConfigurationStringValue("purgeThrottle");
      result += ((versionConflictProceed ? "&" : "?") + "wait_for_completion=false&requests_per_second="
        + purgeThrottle);
    }
    return result;
  }

  @Override
  public long deleteDocuments(String indexName, String typeName, String queryPayload) throws IOException {
    return Long.parseLong(deleteDocuments(indexName, typeName, queryPayload, false, false));
  }


  /**
   * Returns the task id when asynchronous, otherwise the deleted count as text. Servers older than
   * version 5 use the DELETE _query endpoint and report the count under
   * _indices/_all/deleted.
   */
  @Override
  public String deleteDocuments(String indexName, String typeName, String queryPayload, boolean versionConflictProceed,
                              boolean asynchronous) throws IOException {
    // A blank index or query is rejected before the version check or any request.
    validateIndex(indexName);
    validateString(queryPayload, "Delete query");

    // The version decides both the endpoint (_query before 5, _delete_by_query otherwise) and the
    // HTTP method (DELETE before 5, POST otherwise).
    boolean elasticSearchVerLessThan5 = isElasticSearchVerLessThan5();
    String endpoint = GatewayDataStoreUtil.encodedURI(indexName + (StringUtils.isEmpty(typeName) ? "" : ("_" + typeName.toLowerCase())),
        elasticSearchVerLessThan5 ? "_query" : "_delete_by_query");

    try {
      HttpEntity entity = new NStringEntity(queryPayload, ContentType.APPLICATION_JSON);
      String method = elasticSearchVerLessThan5 ? "delete" : "post";
      LOGGER.traceString(() -> "delete Payload - endpoint " + endpoint + " payload -" + queryPayload);
      // The query string is appended after the path is encoded, so its "?" and "&" are not
      // escaped.
      Response response = performRequest(method, endpoint + formQueryParameters(versionConflictProceed, asynchronous), Collections.emptyMap(), entity);
      LOGGER.traceString(() -> "Delete documents is completed in a synchronous way : " + asynchronous);

      String responseAsString = getResponseAsString(response);
      LOGGER.traceString(() -> "Bulk delete response " + responseAsString);
      if (asynchronous) {
        JsonNode asynchronousResponse = getJsonNode(responseAsString, "/task");
        // With wait_for_completion=false the server returns a task reference instead of counts; it
        // is returned as text for use with getTaskStatus.
        String taskId = asynchronousResponse.asText();
        LOGGER.debugString(() -> "Task id " + taskId);
        return taskId;
      }

      String jsonPath = elasticSearchVerLessThan5 ? "/_indices/_all/deleted" : "/deleted";

      JsonNode deletedRecords = getJsonNode(responseAsString, jsonPath);
      LOGGER.traceString(() -> "Value of deleted field from the response " + deletedRecords);
      // A missing field yields empty text from MissingNode.asText.
      return deletedRecords.asText();
    } catch (ResponseException responseException) {
      String response = getResponseAsString(responseException.getResponse());
      // A 404 whose error type is index_not_found_exception becomes ResourceNotFoundException
      // here. Other errors continue to the generic message below.
      handleIndexNotFoundException(responseException, response);
      JsonNode errorReason = getJsonNode(response, "/error/reason");
      LOGGER.traceString(() -> "Exception while Delete by query index - " + indexName + ", type Name - " + typeName + ", payload - "
          + queryPayload);
      // errorReason is a JsonNode, so the reason appears in quotes, as JSON text.
      String error = "Error while bulk deleting on index - " + indexName + ", type - " + typeName + MESSAGE
          + errorReason;

      throw throwDataStoreException(responseException, error);
    }
  }

  @Override
  public void deleteIndex(String indexName) throws Exception {
    validateIndex(indexName);
    String endpoint = GatewayDataStoreUtil.encodedURI(indexName);
    performRequest("delete", endpoint);
  }

  @Override
  public void deleteRepository(String repository) throws Exception {
    validateRepository(repository);
    try {
      // A blank repository name is rejected before the request.
      String endpoint = GatewayDataStoreUtil.encodedURI("_snapshot", repository);
      performRequest("delete", endpoint, Collections.emptyMap());
    } catch (ResponseException responseException) {
      String errorMessage = getErrorMessage(responseException);
      String error = "Error while deleting repository - " + repository + MESSAGE + errorMessage;
      throw throwDataStoreException(responseException, error);
    }
  }

  @Override
  public void deleteSnapShot(String repository, String snapShotName) throws Exception {
    validateRepository(repository);
    /**
     * snapshot names given as comma separated list
     */
    String[] snapshots = snapShotName.split(",");
    for (String snapshot : snapshots) {
      validateSnapshot(snapshot);
    }
    // The names are appended after encoding, so commas stay literal and one DELETE removes every
    // listed snapshot.
    String endpoint = GatewayDataStoreUtil.encodedURI("_snapshot", repository) + "/" + snapShotName;
    try {
      performRequest("delete", endpoint, Collections.emptyMap());
    } catch (ResponseException responseException) {
      String errorMessage = getErrorMessage(responseException);
      String error = "Exception while deleting snapshot - " + snapShotName + ", repository - " + repository + MESSAGE
        + errorMessage;
      throw throwDataStoreException(responseException, error);
    }
  }

  @Override
  public List<String> getAllSnapshotsOlderThan(String repository, Integer days) throws Exception {
    List<SnapShotInfo> allSnapshots = getAllSnapShot(repository);
    LocalDate deleteBeforeDate = LocalDate.now()
      .minusDays(days - 1);
    List<String> filteredSnapshots = allSnapshots.stream()
      .filter(
        s -> (Instant.ofEpochMilli(s.getStart_time_in_millis())
          .atZone(ZoneId.systemDefault())
          .toLocalDate()).isBefore(deleteBeforeDate))
      .map(sm -> sm.getSnapshot())
      .collect(Collectors.toList());

    return filteredSnapshots;
  }

  @Override
  public void deleteSnapShotsOlderThan(String repository, Integer days) throws Exception {
    List<String> filteredSnapshots = getAllSnapshotsOlderThan(repository, days);

    String toBeDeletedSnapshots = "";
    if (!filteredSnapshots.isEmpty()) {
      toBeDeletedSnapshots = StringUtils.join(filteredSnapshots, ',');
    }
    if (!toBeDeletedSnapshots.isEmpty()) {
      deleteSnapShot(repository, toBeDeletedSnapshots);
    }
  }

  @Override
  public RolloverResponse rolloverIndex(String aliasName, String maxAge, String maxDocs, String maxSize,
                                        String maxPrimaryShardSize, Boolean dryRun, String targetIndexSuffix) throws IOException {
    Map<String, Object> conditions = new HashMap<>();
    if (maxAge != null) {
      conditions.put("max_age", maxAge);
    }

    if (maxDocs != null) {
      conditions.put("max_docs", Integer.valueOf(maxDocs));
    }

    if (maxSize != null) {
      conditions.put("max_size", maxSize);
    }
    if (maxPrimaryShardSize != null) {
      conditions.put("max_primary_shard_size", maxPrimaryShardSize);
    }

    Map<String, Object> jsonPayload = new HashMap<>();
    jsonPayload.put("conditions", conditions);

    // The new index name is computed locally and put in the path rather than left to the server's
    // own naming.
    String targetIndexName = getTargetIndexName(aliasName, targetIndexSuffix);
    HttpEntity entity = null;
    if (conditions.size() > 0) {
      String payload = new JSONObject(jsonPayload).toString();
      entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);
    }

    try {
      String endpoint = GatewayDataStoreUtil.encodedURI(aliasName, "_rollover", targetIndexName);
      // dry_run asks the server to evaluate the conditions without creating the index.
      if (dryRun)
        endpoint += "?dry_run";
      Response response = performRequest("post", endpoint, Collections.emptyMap(), entity);
      RolloverResponse rolloverResponse = mapper.readValue(response.getEntity().getContent(), RolloverResponse.class);
      if (rolloverResponse.getRolledOver()) {
        LOGGER.debugString(() -> "Successfully created the roll over for the alias " + aliasName + ". Rollover Response: " + rolloverResponse);
        return rolloverResponse;
      } else {
        if (dryRun) {
          LOGGER.debugString(() -> "Successfully executed dry run for the alias. Rollover Response: " + rolloverResponse.toString());
          return rolloverResponse;
        }
        // Example: conditions {"[max_docs: 1000]": false, "[max_age: 7d]": false} collapse to the
        // set {false}, so the response is returned as "conditions not met". A mix of true and
        // false, or an empty conditions map, without a rollover falls through to the exception
        // below.
        if (rolloverResponse.getConditions().size() > 0) {
          Set<Boolean> values = new HashSet<>(rolloverResponse.getConditions().values());
          if (values.size() == 1 && values.contains(false)) {
            LOGGER.debugString(() -> "Unable to perform rollover since the given conditions are not met. Rollover Response: " + rolloverResponse);
            return rolloverResponse;
          }
        }
        //If neither rollover nor condition failures happens, might be some other type of error.
        throw new DataStoreException(rolloverResponse.toString());
      }
    } catch (ResponseException responseException) {
      // The alias or target name conflicts reported by the server arrive here. Their reason is
      // logged and carried with the status.
      JsonNode reasonNode = getJsonNode(responseException.getResponse(), "/error/reason");
      String error = reasonNode.textValue();
      LOG_RES.logger().error("0300.9999", new String[]{"Error while creating rollover for the alias : " + error});
      throw throwDataStoreException(responseException, error);
    } finally {
      if (entity != null) {
        ((NStringEntity) entity).close();
      }
    }
  }

  /**
   * The new index is <alias>_<suffix>, or <alias>_ followed by the local time as yyyyMMddHHmm. HH
   * is the 24-hour field, so 14:05 contributes 1405 as the last four digits.
   */
  private String getTargetIndexName(String aliasName, String targetIndexSuffix) {
    String dateTime = DateTimeFormatter.ofPattern("yyyyMMddHHmm").format(LocalDateTime.now());
    // Example: alias "audit" with suffix "000002" gives "audit_000002"; with a null suffix at
    // 14:05 the name ends in "_<yyyyMMdd>1405".
    return aliasName + "_" + (targetIndexSuffix != null ? targetIndexSuffix : dateTime);
  }

  @Override
  public boolean documentExists(String indexName, String typeName, String docId) throws IOException {

    validateIndex(indexName);
    validateDocumentID(docId);
    String endpoint = GatewayDataStoreUtil.encodedURI(indexName, typeName, docId);
    return documentExists(endpoint, "head");
  }

  @Override
  public boolean documentExists(String endpoint, String method)
    throws IOException {
    try {
      Response response = performRequest(method, endpoint);
      return response.getStatusLine()
        .getStatusCode() == 200;
    } catch (ResponseException responseException) {
      Response response = responseException.getResponse();
      /**
       * In case of not found, not throwing dataStoreException, because 404 is not require any trace
       */
      if (response.getStatusLine()
        .getStatusCode() == 404) {
        LOGGER.warnString(endpoint + " Not exists");
      }
    }
    return false;
  }

  @Override
  public Map<String, RepositoryDetails> getAllRepository() throws Exception {
    String endpoint = GatewayDataStoreUtil.encodedURI("_snapshot", "_all");
    try {
      Response response = performRequest("get", endpoint, Collections.emptyMap());
      if (response.getStatusLine()
        .getStatusCode() == 200) {
        String payload = getResponseAsString(response);
        return mapper.readValue(payload, new TypeReference<Map<String, RepositoryDetails>>() {
        });
      }
    } catch (ResponseException responseException) {
      String errorMessage = getErrorMessage(responseException);
      LOGGER.error("0300.9999",
        new Object[] {
          "Error while retrieving all repository details. Message - " + errorMessage + ". Data Store details - "
            + responseException.getResponse()
              .getHost()
              .toURI() },
        responseException);
    }
    return new java.util.HashMap<>();
  }

  @Override
  public List<SnapShotInfo> getAllSnapShot(String repository) throws Exception {
    validateRepository(repository);
    String endpoint = GatewayDataStoreUtil.encodedURI("_snapshot", repository, "_all");
    try {
      Response response = performRequest("get", endpoint, Collections.emptyMap());
      return getSnapShotInfoWrapperList(getJsonNode(response, "/snapshots"));
    } catch (ResponseException responseException) {
      LOGGER.error("0300.9999",
        new Object[] { "Error while getting list of all snapshots. Message - " + responseException.getMessage()
          + ". Data Store details - " + responseException.getResponse()
            .getHost()
            .toURI() },
        responseException);
      String errorMessage = getErrorMessage(responseException);
      String error = "Error while getting all snapshots on repository - " + repository + MESSAGE + errorMessage;
      throw throwDataStoreException(responseException, error);
    }
  }

  @Override
  public List<String> listAllIndices() throws Exception {
    String endpoint = GatewayDataStoreUtil.encodedURI("_cat", "indices");
    try {
      Response response = performRequest("get", endpoint, Collections.singletonMap("h", "i"));
      if (response.getStatusLine()
        .getStatusCode() == 200) {
        String payload = getResponseAsString(response);
        return Arrays.stream(payload.split("\\n"))
          .collect(Collectors.toList());
      }
    } catch (ResponseException responseException) {
      String errorMessage = getErrorMessage(responseException);
      LOGGER.error("0300.9999",
        new Object[] {
          "Error while getting list of all aliases. Message - " + errorMessage + ". Data Store details - "
            + responseException.getResponse()
              .getHost()
              .toURI() },
        responseException);
    }
    return Collections.emptyList();
  }

  @Override
  public Map<String, IndexAliases> getAllAliases() throws Exception {
    String endpoint = GatewayDataStoreUtil.encodedURI("_alias", "_all");
    try {
      Response response = performRequest("get", endpoint, Collections.emptyMap());
      if (response.getStatusLine()
        .getStatusCode() == 200) {
        String payload = getResponseAsString(response);
        return mapper.readValue(payload, new TypeReference<Map<String, IndexAliases>>() {
        });
      }
    } catch (ResponseException responseException) {
      String errorMessage = getErrorMessage(responseException);
      LOGGER.error("0300.9999",
        new Object[] {
          "Error while getting list of all aliases. Message - " + errorMessage + ". Data Store details - "
            + responseException.getResponse()
              .getHost()
              .toURI() },
        responseException);
    }
    return new java.util.HashMap<>();
  }

  @Override
  public Map<String, Object> getAliasDetails(String indexName) throws Exception {
    try {
      validateIndex(indexName);
      String endpoint = GatewayDataStoreUtil.encodedURI(indexName, "_alias");
      Response response = performRequest("get", endpoint);
      if (response.getStatusLine().getStatusCode() == 200) {

        Map<String, Object> indexAliasesMap = mapper.readValue(response.getEntity().getContent(),
                new TypeReference<Map<String, Object>>() {
                });
        if (indexAliasesMap != null && indexAliasesMap.containsKey(indexName)) {
          Map<String, Object> aliasesMap = (Map<String, Object>) indexAliasesMap.get(indexName);
          if (aliasesMap != null && aliasesMap.containsKey("aliases")) {
            return (Map<String, Object>) aliasesMap.get("aliases");
          }
        }

      }
    } catch (ResponseException e) {
      String errorMessage = getErrorMessage(e);
      LOGGER.error("0300.9999", new Object[]{"Error while getting alias details for " + indexName + MESSAGE
              + errorMessage + ". Data Store details - " + e.getResponse().getHost().toURI()}, e);
    }
    return new java.util.HashMap<>();
  }

  @Override
  public boolean aliasExists(String aliasName) {
    try {
      validateIndexAlias(aliasName);
      String endpoint = GatewayDataStoreUtil.encodedURI("_alias", aliasName);
      Response response = performRequest("head", endpoint);
      return response.getStatusLine().getStatusCode() == 200;
    } catch (Exception ex) {
      LOGGER.error("0300.9999", new Object[]{ex.getMessage()});
    }
    return false;
  }

  @Override
  public long deleteDocuments(String indexName, String typeName, String queryPayload, boolean versionConflictProceed)
      throws IOException {
    return Long.parseLong(deleteDocuments(indexName, typeName, queryPayload, versionConflictProceed, false));
  }

  @Override
  public int getAvailableHeapSpace() {
    Map<String, String> headers = new HashMap<>();
    // Without the JSON Accept header _cat answers in plain text, which getJsonNode could not read
    // as an array.
    headers.put("Accept", "application/json");
    Map<String, String> params = new HashMap<>();
    params.put("h", "heap.current");
    params.put("bytes", "mb");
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
    return minHeapSpace / 2;
  }

  @Override
  public JsonNode getNodesStats(String endpoint) {
    try {
      Request request = new Request("get", endpoint);
      Response response = performRequest(restClient, request);
      String responseStr = getResponseAsString(response);
      return getJsonNode(responseStr, "/nodes");
    } catch (IOException e) {
      LOG_RES.logger().debugString(e::getMessage);
    }
    return null;
  }

  @Override
  public String getIndicesWithStoreSize(String endpoint) {
    try {
      Request request = new Request("get", endpoint);
      Response response = performRequest(restClient, request);
      return getResponseAsString(response);
    } catch (IOException e) {
      LOG_RES.logger().debugString(e::getMessage);
    }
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
        if (arrayElement != null && pluginName.equals(arrayElement.get("component").asText())) {
          return true;
        }
      }
    } catch (IOException e) {
      LOG_RES.logger().debugString(() -> e.getMessage());
    }
    return false;
  }

  @Override
  public String getDocument(String...uri) throws Exception {
    String endpoint = GatewayDataStoreUtil.encodedURI(uri);
    try {
      Response response = performRequest("get", endpoint, Collections.emptyMap(), null);
      return getResponseAsString(response);
    } catch (ResponseException responseException) {
      Response response = responseException.getResponse();
      if (response.getStatusLine().getStatusCode() != 404) {
        String error = response.getStatusLine().getReasonPhrase();
        printDataStoreDetails(error, responseException);
        throw new ResourceNotFoundException(error, responseException);
      }
      return null;
    }
  }

  @Override
  public <T> T getDocument(String indexName, String typeName, String docId, Class<T> entityClass) throws IOException {
    validateIndex(indexName);
    validateDocumentID(docId);

    String endpoint = GatewayDataStoreUtil.encodedURI(indexName + (StringUtils.isEmpty(typeName) ? ""
      : ("_" + typeName.toLowerCase())), "_source", docId);
    try {
      Response response = performRequest("get", endpoint, Collections.emptyMap(), null);
      String responseStr = getResponseAsString(response);
      return mapper.readValue(responseStr, entityClass);
    } catch (ResponseException responseException) {
      Response response = responseException.getResponse();
      if (response.getStatusLine()
        .getStatusCode() != 404) {
        String error = docId + " does not exists";
        printDataStoreDetails(error, responseException);
        throw new ResourceNotFoundException(error, responseException);
      }
      return null;
    }
  }

  @Override
  public Map<String, Object> getFieldMappingForWriteIndex(String aliasName, String... fields) throws Exception {
    validateIndex(aliasName);
    try {
      String indexName = getWriteIndexForAlias(aliasName);
      if (indexName == null) {
        throw new DataStoreException(LOG_RES.getLocalizedMessage("0300.0247", new Object[] { aliasName }), 404);
      }
      return getMappingsWithSpecificFields(indexName, fields);
    } catch (ResponseException responseException) {
      String response = getResponseAsString(responseException.getResponse());
      handleIndexNotFoundException(responseException, response);
    }
    return java.util.Collections.emptyMap();
  }

  @Override
  public String getWriteIndexForAlias(String aliasName) throws Exception {
    // getAllAliases returns an empty map rather than null on failure, so an unreachable server
    // ends up in the log line below with a null result.
    Map<String, IndexAliases> allAliases = getAllAliases();
    if (allAliases != null) {
      // Keeps every index whose alias map contains aliasName; more than one index can hold the
      // same alias.
      List<Map.Entry<String, IndexAliases>> collect = allAliases.entrySet()
          .stream()
          .filter(entry -> {
            IndexAliasProperties aliasProperties = entry.getValue()
                .getAliases()
                .get(aliasName);
            return aliasProperties != null;
          })
          .collect(Collectors.toList());
      /**
       * A single index holding the alias is the write index unless it is explicitly marked otherwise. With several
       * indices, the one flagged as write index is taken.
       */
      if (collect.size() == 1) {
        IndexAliases value = collect.get(0)
            .getValue();
        IndexAliasProperties aliasProperties = value.aliases.get(aliasName);
        // A null is_write_index counts as a write index here, but only in the single-index case.
        if (aliasProperties != null && (aliasProperties.isWriteIndex == null || aliasProperties.isWriteIndex)) {
          return collect.get(0)
              .getKey();
        }
      } else {
        // With zero or several holders, only an explicit is_write_index of true qualifies, and the
        // first one found is taken.
        Map.Entry<String, IndexAliases> aliasesEntry = collect.stream()
            .filter(entry -> {
              IndexAliasProperties aliasProperties = entry.getValue()
                  .getAliases()
                  .get(aliasName);
              return aliasProperties != null && aliasProperties.isWriteIndex != null && aliasProperties.isWriteIndex;
            })
            .findFirst()
            .orElse(null);
        if (aliasesEntry != null) {
          return aliasesEntry.getKey();
        }
      }
      LOGGER.errorString(() -> "Not able to find the elasticsearch write index for alias - " + aliasName
          + ". List of indices found for alias - " + allAliases);
    }
    return null;
  }

  @Override
  public List<AliasDetail> getAllAliasDetails(String gatewayIndexForTenant) throws Exception {
    String endpoint = GatewayDataStoreUtil.encodedURI("_cat", "aliases", gatewayIndexForTenant);
    try {
      // The wildcard and format parameter are appended after encoding so that "*" and "?" reach
      // the server unescaped.
      Response response = performRequest("get", endpoint + "*?format=JSON", Collections.emptyMap());
      if (response.getStatusLine()
          .getStatusCode() != 200) {
        return null;
      }

      String payload = getResponseAsString(response);
      return mapper.readValue(payload, new TypeReference<List<AliasDetail>>() {
      });
    } catch (ResponseException responseException) {
      String errorMessage = getErrorMessage(responseException);
      LOGGER.error("0300.9999",
          new Object[] {
              "Error while getting list of all aliases. Message - " + errorMessage + ". Data Store details - "
                  + responseException.getResponse()
                      .getHost()
                      .toURI() },
          responseException);
    }
    return null;
  }

  @Override
  public boolean updateAlias(String payload) throws Exception {
    HttpEntity entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);
    try {
      String endpoint = GatewayDataStoreUtil.encodedURI("_aliases");
      Response response = performRequest("post", endpoint, new java.util.HashMap<>(), entity);
      JsonNode acknowledged = getJsonNode(response, "/acknowledged");
      boolean isUpdated = response.getStatusLine()
          .getStatusCode() == 200 || "true".equalsIgnoreCase(acknowledged.textValue());
      if (isUpdated) {
        LOGGER.debugString(() -> "Alias Successfully updated");
        LOGGER.traceString(() -> "Payload - " + payload);
      } else {
        LOGGER.debugString(() -> "Error while updating alias - " + MESSAGE
            + response.getStatusLine()
                .getReasonPhrase()
            + "Payload: " + payload);
      }
      return isUpdated;
    } catch (ResponseException responseException) {
      String response = getResponseAsString(responseException.getResponse());
      JsonNode reasonNode = getJsonNode(response, "/error/reason");
      String error = "Error while updating alias. Error Reason: [ " + reasonNode.textValue() + " ] Payload: " + payload;
      printDataStoreDetails(error, responseException);
    } finally {
      ((NStringEntity) entity).close();
    }
    return false;
  }

  @Override
  public Map<String, Object> getMappingsWithSpecificFields(String indexName, String... fields) throws IOException {
    validateIndex(indexName);
    if (!indexExists(indexName)) {
      throw new DataStoreException(indexName + " not found", 404);
    }
    if (fields == null || fields.length == 0) {
      throw new DataStoreException(LOG_RES.getLocalizedMessage("0300.0248", new Object[] { indexName }), 400);
    }
    try {
      String endpoint = GatewayDataStoreUtil.encodedURI(indexName, "_mapping");
      endpoint += "/field/";
      endpoint += String.join(",", fields);

      Response response = performRequest("get", endpoint, Collections.emptyMap(), null);
      String responseStr = getResponseAsString(response);
      // The reply is keyed by the concrete index name. If that key differs from indexName, the
      // lookup misses and an empty map is returned.
      JsonNode mappingNode = getJsonNode(responseStr, "/" + indexName + "/mappings");
      if (!mappingNode.isMissingNode()) {
        String json = mapper.writeValueAsString(mappingNode);
        return mapper.readValue(json, new TypeReference<Map<String, Object>>() {
        });
      }
    } catch (ResponseException responseException) {
      String response = getResponseAsString(responseException.getResponse());
      handleIndexNotFoundException(responseException, response);
    }
    return Collections.emptyMap();
  }

  @Override
  public Map<String, Object> getMappings(String indexName) throws IOException {
    validateIndex(indexName);
    Map<String, Object> esMapping = null;
    try {
      String endpoint = GatewayDataStoreUtil.encodedURI(indexName, "_mapping");
      Response response = performRequest("get", endpoint, Collections.emptyMap(), null);
      String responseStr = getResponseAsString(response);
      // Lets a name such as "logs" read the reply key "logs_000001" when the server reports the
      // data under a concrete index whose name starts with the one given.
      indexName = findIndexName(indexName, responseStr);
      JsonNode mappingNode = getJsonNode(responseStr, "/" + indexName + "/mappings");
      boolean isMappingAvailable = response.getStatusLine()
        .getStatusCode() == 200
        && CollectionUtils.neitherNullNorEmpty((mappingNode.toString())) && !mappingNode.isMissingNode();
      if (isMappingAvailable) {
        String json = mapper.writeValueAsString(mappingNode);
        esMapping = mapper.readValue(json, new TypeReference<Map<String, Object>>() {
        });
      }
    } catch (ResponseException responseException) {
      String response = getResponseAsString(responseException.getResponse());
      handleIndexNotFoundException(responseException, response);
    }
    return esMapping;
  }

  @Override
  public Map<String, Object> getMappings(String indexName, String typeName) throws IOException {
    validateIndex(indexName);
    Map<String, Object> esMapping = null;
    try {
      String endpoint = GatewayDataStoreUtil.encodedURI(indexName, typeName, "_mapping");
      Response response = performRequest("get", endpoint, Collections.emptyMap(), null);
      String responseStr = getResponseAsString(response);
      JsonNode mappingNode = getJsonNode(responseStr, "/" + indexName + "/mappings");
      boolean isMappingAvailable = response.getStatusLine()
        .getStatusCode() == 200
        && CollectionUtils.neitherNullNorEmpty(mappingNode.toString());
      if (isMappingAvailable) {
        String json = mapper.writeValueAsString(mappingNode);
        esMapping = mapper.readValue(json, new TypeReference<Map<String, Object>>() {
        });
      } else {
        return Collections.emptyMap();
      }
    } catch (ResponseException responseException) {
      String response = getResponseAsString(responseException.getResponse());
      handleIndexNotFoundException(responseException, response);
      handleTypeNotFoundException(typeName, responseException, response);
    }
    return esMapping;
  }

  @Override
  public RepositoryDetails getRepository(String repository) throws Exception {
    validateRepository(repository);
    String endpoint = GatewayDataStoreUtil.encodedURI("_snapshot", repository);
    try {
      Response response = performRequest("get", endpoint, new java.util.HashMap<>(), null);
      JsonNode repoNode = getJsonNode(response, "/" + repository);
      if (repoNode.isMissingNode()) {
        return null;
      }
      return mapper.readValue(mapper.writeValueAsBytes(repoNode), new TypeReference<RepositoryDetails>() {
      });
    } catch (ResponseException responseException) {
      String errorMessage = getErrorMessage(responseException);
      String error = "Error while getting repository - " + repository + MESSAGE + errorMessage;
      throw throwDataStoreException(responseException, error);
    }
  }

  @Override
  public Map<String, Object> getSettings(String indexName) throws IOException {
    validateIndex(indexName);
    Map<String, Object> esSettings = null;
    try {
      String endpoint = GatewayDataStoreUtil.encodedURI(indexName, "_settings");
      Response response = performRequest("get", endpoint, Collections.emptyMap(), null);
      String responseStr = getResponseAsString(response);
      indexName = findIndexName(indexName, responseStr);
      JsonNode settingsNode = getJsonNode(responseStr, "/" + indexName + "/settings");
      boolean isSettingsAvailable = response.getStatusLine()
        .getStatusCode() == 200
        && CollectionUtils.neitherNullNorEmpty(settingsNode.toString());
      if (isSettingsAvailable) {
        String json = mapper.writeValueAsString(settingsNode);
        esSettings = mapper.readValue(json, new TypeReference<Map<String, Object>>() {
        });
      }
    } catch (ResponseException responseException) {
      String response = getResponseAsString(responseException.getResponse());
      handleIndexNotFoundException(responseException, response);
    }
    return esSettings;
  }

  @Override
  public SnapShotInfo getSnapShot(String repository, String snapShotName) throws Exception {
    validateRepository(repository);
    validateSnapshot(snapShotName);
    String endpoint = GatewayDataStoreUtil.encodedURI("_snapshot", repository, snapShotName);
    try {
      Response response = performRequest("get", endpoint, new java.util.HashMap<>(), null);
      /**
       * Response payload will have 1 element if no exception thrown from data store.
       */
      List<SnapShotInfo> snapShotInfoWrapperList = getSnapShotInfoWrapperList(getJsonNode(response, "/snapshots"));
      if (snapShotInfoWrapperList.isEmpty()) {
        return null;
      }
      return snapShotInfoWrapperList.get(0);
    } catch (ResponseException responseException) {
      String errorMessage = getErrorMessage(responseException);
      String error = "Error while getting snapshot - " + snapShotName + ", " + " repository - " + repository + MESSAGE
        + errorMessage;
      throw throwDataStoreException(responseException, error);
    }
  }

  /**
   * Logs the message together with the URI of the node that answered, to identify which cluster
   * member reported the error.
   */
  protected void printDataStoreDetails(String errorMessage, ResponseException responseException) {
    LOG_RES.logger()
      .error("0300.9999", new Object[] { errorMessage + ". Datastore Details - "
        + responseException.getResponse()
          .getHost()
          .toURI() });
  }

  /**
   * Shared by the snapshot status readers; error statuses become DataStoreException with the
   * server reason and the HTTP status.
   */
  private Response performSnapshotStatusRequest(String repository, String snapShotName) throws Exception {
    validateRepository(repository);
    validateSnapshot(snapShotName);
    /**
     * End point template: _snapshot/repository_name/snapshot_name/_status
     */
    String endpoint = GatewayDataStoreUtil.encodedURI("_snapshot", repository, snapShotName, "_status");
    try {
      return performRequest("get", endpoint, new java.util.HashMap<>(), null);
    } catch (ResponseException responseException) {
      String errorMessage = getErrorMessage(responseException);
      String error = "Error while getting snapshot state for snapshot - " + snapShotName + ", " + "repository - "
          + repository + MESSAGE + errorMessage;
      throw new DataStoreException(error, responseException.getResponse()
          .getStatusLine()
          .getStatusCode(), responseException);
    }
  }

  /**
   * Takes the first entry of the snapshots array and re-parses it with the Elasticsearch
   * SnapshotStatus parser so that shard and file statistics are typed. An empty array makes
   * JSONArray.get(0) throw.
   */
  public SnapshotStatus getCompleteSnapshotStatus(String repository, String snapShotName) throws Exception {
    Response response = performSnapshotStatusRequest(repository, snapShotName);

    Object[] snapshots = mapper.readValue(response.getEntity()
      .getContent(), new TypeReference<HashMap<String, Object[]>>(){})
      .get("snapshots");

    return SnapshotStatus.fromXContent(XContentType.JSON.xContent()
          .createParser(NamedXContentRegistry.EMPTY, DeprecationHandler.THROW_UNSUPPORTED_OPERATION, new JSONArray(snapshots).get(0).toString()));
  }

  @Override
  public SnapshotStatusResponse getSnapshotStatus(String repository, String snapShotName) throws Exception {
    SnapshotStatus snapshotStatus = getCompleteSnapshotStatus(repository, snapShotName);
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
    // The start time is formatted in the JVM default time zone, so the same snapshot can show
    // different text on servers in different zones.
    response.setStartDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(startDateTime));

    return response;
  }

  @Override
  public SnapshotState getSnapShotState(String repository, String snapShotName) throws Exception {
    Response response = performSnapshotStatusRequest(repository, snapShotName);
    JsonNode snapShotsNode = getJsonNode(response, "/snapshots");
    /**
     * If snapshot busy in creating, then snapshots data can be empty. Ignoring NPE check, instead using boolean
     * expression.
     */
    if (!snapShotsNode.isMissingNode() && snapShotsNode.elements()
      .hasNext()) {
      // For a single snapshot status the state is taken from the first element of the snapshots array.
      JsonNode snapShotStateNode = snapShotsNode.elements()
        .next()
        .at("/state");
      return snapShotStateFromString(snapShotStateNode.textValue());
    }
    return null;
  }

  @Override
  public boolean indexExists(String indexName) {
    if (CollectionUtils.eitherNullOrEmpty(indexName)) {
      return false;
    }
    try {
      Response response = performRequest("head", GatewayDataStoreUtil.encodedURI(indexName));
      return response.getStatusLine()
        .getStatusCode() == 200;
    } catch (ResponseException resEx) {
      /**
       * In case of not found, not throwing dataStoreException, because 404 is not require any trace
       */
      if (resEx.getResponse()
        .getStatusLine()
        .getStatusCode() == 404) {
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
      indicesBuilder.append(GatewayDataStoreUtil.encodeURI(index));
    }
    String endpoint = "/" + indicesBuilder + "/_open" + "?allow_no_indices=" + allowNoIndices;
    try {
      performRequest("post", endpoint, new java.util.HashMap<>());
    } catch (ResponseException responseException) {
      String errorMessage = getErrorMessage(responseException);
      String error = "Error while opening indices - " + indicesBuilder + MESSAGE + errorMessage;
      throw throwDataStoreException(responseException, error);
    }
  }

  @Override
  public void openIndex(String... indices) throws Exception {
    openIndex(false, indices);
  }

  /**
   * Returns active shard recoveries for one index from _cat/recovery as a JSON tree. The Accept
   * header makes _cat reply in JSON, and failures propagate.
   */
  public JsonNode getRestoreStatus(String indexName) throws Exception {
    String endpoint = GatewayDataStoreUtil.encodedURI("_cat", "recovery", indexName) + "?active_only";
    Response response = performRequest(restClient, "get", endpoint, new java.util.HashMap<>(), null,
        Collections.singletonMap("Accept", "application/json"));
    String responseBody = EntityUtils.toString(response.getEntity());
    ObjectMapper mapper = new ObjectMapper();
    return mapper.readTree(responseBody);
  }

  @Override
  public RestoreStatusInfo getRestoreStatus(String repository, String snapShotName) throws Exception {
    validateRepository(repository);
    validateSnapshot(snapShotName);
    String endpoint = GatewayDataStoreUtil.encodedURI("_cat", "recovery") + "?active_only";
    try {
      Response response = performRequest("get", endpoint, new java.util.HashMap<>(), null);
      String responseBody = EntityUtils.toString(response.getEntity());
      RestoreStatusInfo restoreStatusInfo = new RestoreStatusInfo();
      if (responseBody.length() != 0) {
        restoreStatusInfo.setCompleted(false);
        restoreStatusInfo.setMessage("inProgress");
        return restoreStatusInfo;
      }
      // A null health means the health request returned an error status, which is reported as a
      // failed status check.
      ClusterHealthResponse clusterHealthResponse = getClusterHealth();
      if (clusterHealthResponse == null) {
        throw new DataStoreException("Error while getting cluster health for restore status of snapshot - " + snapShotName + ", repository - " + repository);
      }
      String clusterStatus = clusterHealthResponse.getStatus();
      boolean isStandalone = clusterHealthResponse.getNumberOfNodes() == 1;
      restoreStatusInfo.setClusterStatus(clusterStatus);
      restoreStatusInfo.setCompleted(true);
      if (clusterStatus.equals("green")) {
        restoreStatusInfo.setMessage("completed successfully");
      } else if (clusterStatus.equals("yellow") && isStandalone) {
        restoreStatusInfo.setMessage("completed successfully");
      } else {
        if (clusterStatus.equals("yellow") && !isStandalone) {
          restoreStatusInfo.setMessage("completed with warnings");
        }
        if (clusterStatus.equals("red")) {
          restoreStatusInfo.setMessage("failed");
        }
        // Health details and the list of unassigned or initializing shards, each with its
        // allocation explanation, are attached only in the cases that were not judged successful.
        restoreStatusInfo.setClusterHealthResponse(clusterHealthResponse);
        restoreStatusInfo.setShardStatus(getShardStatus(false));
      }
      return restoreStatusInfo;
    } catch (ResponseException responseException) {
      String errorMessage = getErrorMessage(responseException);
      String error = "Error while getting restore status for snapshot - " + snapShotName + ", " + "repository - "
        + repository + MESSAGE + errorMessage;
      throw new DataStoreException(error, responseException.getResponse()
        .getStatusLine()
        .getStatusCode(), responseException);
    }
  }

  public ClusterHealthResponse getClusterHealth() throws IOException {
    // Binds _cluster/health to ClusterHealthResponse. An error status gives null, while transport
    // failures still throw.
    String endpoint = GatewayDataStoreUtil.encodedURI(CLUSTER_URI_NAME, HEALTH_URI_NAME);
    try {
      Response response = performRequest("get", endpoint, new HashMap<>(), null);
      return mapper.readValue(response.getEntity().getContent(), ClusterHealthResponse.class);
    } catch (ResponseException responseException) {
      return null;
    }
  }

  public AllocationExplainResponse getAllocationExplain(String entity) throws IOException {
    // Sends the shard description as a GET body to _cluster/allocation/explain. The reply says why
    // the shard is or is not allocated; error statuses give null.
    String endpoint = GatewayDataStoreUtil.encodedURI(CLUSTER_URI_NAME, "allocation", "explain");
    try {
      Response response = performRequest("get", endpoint, new java.util.HashMap<>(),
          new NStringEntity(entity, ContentType.APPLICATION_JSON));
      return mapper.readValue(response.getEntity()
          .getContent(), AllocationExplainResponse.class);
    } catch (ResponseException responseException) {
      return null;
    }
  }

  public List<ShardDetails> getShardStatus(boolean allStates) throws IOException {
    // Lists shards through _cat/shards with only the needed columns. Unless allStates is set, only
    // UNASSIGNED and INITIALIZING shards are kept.
    String endpoint = GatewayDataStoreUtil.encodedURI("_cat", "shards")
        + "?h=index,shard,primaryOrReplica,state,unassigned.reason&format=JSON";
    List<ShardDetails> shardList = new ArrayList<>();
    try {
      Response response = performRequest("get", endpoint, new HashMap<>(), null);
      if (response.getStatusLine()
          .getStatusCode() == 200) {
        JsonNode arrNode = new ObjectMapper().readTree(response.getEntity()
            .getContent());
        if (arrNode.isArray()) {
          for (final JsonNode objNode : arrNode) {
            if (allStates || objNode.at("/state").textValue().equals("UNASSIGNED")
                || objNode.at("/state").textValue().equals("INITIALIZING")) {
              ShardDetails sd = new ShardDetails();
              sd.setIndex(objNode.at("/index").textValue());
              sd.setShard(objNode.at("/shard").asInt());
              sd.setState(objNode.at("/state").textValue());
              if (objNode.at("/primaryOrReplica").textValue().equalsIgnoreCase("p")) {
                sd.setPrimary(true);
              }
              // For index "i", shard 0 and a primary, the body is
              // {"index":"i","shard":0,"primary":true}. Each selected shard costs one extra
              // explain request.
              String entity = "{\n" +
                  "  \"index\": \"" + objNode.at("/index").textValue() + "\"," +
                  "  \"shard\":  " + objNode.at("/shard").asInt() + "," +
                  "  \"primary\": " + sd.getPrimary() +
                  "}";
              sd.setExplain(getAllocationExplain(entity));
              shardList.add(sd);
            }
          }
        }
      }
      return shardList;
    } catch (ResponseException responseException) {
      return null;
    }
  }

  @Override
  public Map<String, Object> reIndex(String sourceIndex, String targetIndex) throws Exception {
    return reIndex(sourceIndex, targetIndex, false);
  }

  @Override
  public Map<String, Object> reIndex(String sourceIndex, String targetIndex, boolean async) throws Exception {
    validateString(sourceIndex, "Source Index");
    validateString(targetIndex, "Destination Index");
    // Index names go into the JSON unescaped.
    String payloadTemplate = "{\"source\":{\"index\":\"%s\"},\"dest\":{\"index\":\"%s\"}}";
    String reindexPayload = String.format(payloadTemplate, sourceIndex, targetIndex);
    return reIndex(reindexPayload, async);
  }

  @Override
  public Map<String, Object> reIndex(String sourceURL, String userName, String password, String sourceIndex,
      String destIndex, String size, boolean async) throws
      Exception {
    // Delegates with an empty type and considerType true, so no type is added to either index name
    // and the body has no type field.
    return reIndex(sourceURL, userName, password, sourceIndex, "", true, null, destIndex, size, async);
  }

  @Override
  public Map<String, Object> reIndex(String sourceURL, String userName, String password, String sourceIndex, String type, boolean considerType, Map<String, String>
      typesField, String destIndex, String size, boolean async) throws Exception {
    validateString(sourceIndex, "Source Index");
    validateString(destIndex, "Destination Index");
    validateString(size, "Batch size for remote reindex");
    String payload = "{\"source\":{\"index\":\"%s\", ";
    if ((typesField != null) && typesField.containsKey(type)) {
      // With typesField {"Api": "a,b"} and type "Api", this adds "_source" : {"include" :
      // ["a","b"]}, copying only those fields.
      payload = payload + "\"_source\" : {\"include\" : [\""+ String.join("\",\"", typesField.get(type).split(",")) +"\"]}, ";
    }

    if (considerType && !StringUtils.isEmpty(type)) {
      payload = payload + "\"type\" : \"" + type + "\", ";
    }
    payload += "\"size\" : %s},\"dest\":{\"index\":\"%s\"}";

    payload +="}";

    String sourceIndexWithType = sourceIndex;

    // when the type is not part of the request, it is appended to the source index name
    if (!considerType && CollectionUtils.neitherNullNorEmpty(type)) {
      sourceIndexWithType = sourceIndex + "_" + type.toLowerCase();
    }
    LOGGER.trace("0300.8889", new String[]{"Consider type - " + considerType + " and type - " + type + ". Source Index With type - "
        + sourceIndexWithType});
    String remoteReindexPayload = String.format(payload, sourceIndexWithType, size,
        StringUtils.isEmpty(type) ? destIndex : destIndex + "_" + type.toLowerCase());
    /**
     * In case of remote reindex, user can enter specific remote host for migrating or can continue to have local host.
     * Based on that payload will be modified to have host details and credentials of remote host.
     */
    if (CollectionUtils.neitherNullNorEmpty(sourceURL)) {
      // The host details are serialized through their getters into source.remote; credentials are
      // set only when a non-blank user name is given.
      RemoteESHostDetails remoteESHostDetails = new RemoteESHostDetails(sourceURL);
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
    return reIndex(remoteReindexPayload, async);
  }

  @Override
  public Map<String, Object> getTaskStatus(String taskId) throws Exception {
    validateString(taskId, "Task Id");
    String endpoint = GatewayDataStoreUtil.encodedURI("_tasks", taskId);
    try {
      Response response = performRequest("get", endpoint, new java.util.HashMap<>(), null);
      return mapper.readValue(response.getEntity()
        .getContent(), Map.class);
    } catch (ResponseException rex) {
      String errorMessage = getErrorMessage(rex);
      String error = "Error while getting task details for taks id - " + taskId + MESSAGE + errorMessage;
      throw throwDataStoreException(rex, error);
    }
  }

  @Override
  public Map<String, Object> reIndex(String payload, boolean async) throws Exception {
    validateString(payload, "Reindex payload");
    /**
     * In case of async Elastic search will return task id for tracking.
     */
    String endpoint = GatewayDataStoreUtil.encodedURI("_reindex");
    HttpEntity entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);
    try {
      endpoint += "?wait_for_completion=" + !async;
      // Both this log line and the error text below pass the body through maskPassword, so remote
      // credentials are not written out.
      LOGGER.traceString(() -> "Reindex payload - " + maskPassword(payload));

      Response response = performRequest("post", endpoint, new java.util.HashMap<>(), entity);
      String responseAsString = getResponseAsString(response);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debugString(() -> responseAsString);
      }
      return mapper.readValue(responseAsString, Map.class);
    } catch (ResponseException responseException) {
      String errorMessage = getErrorMessage(responseException);
      String error = "Error while reindexing - " + maskPassword(payload) + MESSAGE + errorMessage;
      throw throwDataStoreException(responseException, error);
    } finally {
      ((NStringEntity) entity).close();
    }
  }

  // hides the remote host password of a reindex payload before it is logged
  private String maskPassword(String payload) {
    // The group keeps `"password" : "` and the rest of the value, escaped quotes included, is
    // replaced: `"password":"p\"q"` becomes `"password":"****"`.
    return payload.replaceAll("(\"password\"\\s*:\\s*\")(?:[^\"\\\\]|\\\\.)*\"", "$1****\"");
  }

  @Override
  public void refreshIndex(String indexName, String typeName) {
    String index = indexName + (StringUtils.isEmpty(typeName) ? "" : "_" + typeName.toLowerCase());
    validateIndex(index);
    try {
      LOGGER.traceString(() -> "Refreshing index - " + index);
      String endpoint = GatewayDataStoreUtil.encodedURI(index, "_refresh");
      performRequest("get", endpoint);
    } catch (IOException e) {
      LOGGER.traceString(e::getMessage);
    }
  }

  @Override
  public boolean repositoryExists(String repository) {
    validateRepository(repository);
    try {
      String endpoint = GatewayDataStoreUtil.encodedURI("_snapshot", repository);
      Response response = performRequest("get", endpoint, new java.util.HashMap<>());
      JsonNode repoNode = getJsonNode(response, "/" + repository);
      if (repoNode.isMissingNode()) {
        LOG_RES.logger().debugString(() -> repository + " not exists");
        return false;
      }
      RepositoryDetails repositoryDetails = mapper.readValue(mapper.writeValueAsBytes(repoNode),
        new TypeReference<RepositoryDetails>() {});
      return repositoryDetails != null;
    } catch (ResponseException responseException) {
      if (responseException.getResponse()
        .getStatusLine()
        .getStatusCode() == 404) {
        LOG_RES.logger().debugString(() -> repository + " not exists");
        return false;
      }
      String errorMessage = getErrorMessage(responseException);
      String error = "Error while checking existence for repository - " + repository + MESSAGE + errorMessage;
      printDataStoreDetails(error, responseException);
    } catch (IOException e) {
      LOG_RES.logger().error("0300.9999", e);
    }
    return false;
  }

  @Override
  public RestoreResponse restoreSnapShot(String repositoryName, String snapShot, RestoreRequest request,
    boolean waitForCompletion) throws Exception {
    validateRepository(repositoryName);
    validateSnapshot(snapShot);
    String payload = "{}";
    if (request != null) {
      payload = mapper.writeValueAsString(request);
    }
    /**
     * End point template: _snapshot/repository_name/snapshot_name/_restore
     */
    String endpoint = GatewayDataStoreUtil.encodedURI("_snapshot", repositoryName, snapShot, "_restore")
      + "?wait_for_completion=" + waitForCompletion;
    HttpEntity entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);
    try {
      Response response = performRequest("post", endpoint, new java.util.HashMap<>(), entity);
      String responsePayload = getResponseAsString(response);
      RestoreResponse restoreResponse = new RestoreResponse(repositoryName, snapShot);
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
          restoreResponse.setIndices(mapper.readValue(mapper.writeValueAsString(indicesNode),
            new TypeReference<List<String>>() {
            }));
        }
      }
      return restoreResponse;
    } catch (ResponseException responseException) {
      String errorMessage = getErrorMessage(responseException);
      String error = "Error while restoring snapshot - " + snapShot + ", repository - " + repositoryName + MESSAGE
        + errorMessage;
      throw throwDataStoreException(responseException, error);
    } finally {
      ((NStringEntity) entity).close();
    }
  }

  @Override
  public <T> DataStoreSearchResult<T> scrollDocuments(String scrollId, long scrollTimeOut, Class<T> entityClass)
    throws Exception {
    validateString(scrollId, "Scroll ID");
    String endpoint = GatewayDataStoreUtil.encodedURI(ElasticSearchConstants.ES_URI_SEARCH, "scroll");
    TimeValue timeValue = new TimeValue(scrollTimeOut);
    String payloadTemplate = "{\"scroll\" : \"%s\", \"scroll_id\" : \"%s\"}";
    String payload = String.format(payloadTemplate, timeValue.getStringRep(), scrollId);
    try {
      return searchDoc(endpoint, payload, entityClass);
    } catch (ResponseException responseException) {
      String errorMessage = getErrorMessage(responseException);
      String error = "Error while searching scroll ID - " + scrollId + MESSAGE + errorMessage;
      throw throwDataStoreException(responseException, error);
    } catch (Exception ex) {
      LOGGER.error("0300.9999", ex);
      throw new DataStoreException("Search request cannot be completed");
    }
  }

  @Override
  public ArrayNode getDocumentsSize(String indexName, String typeName, String query, int from, int size, String sortByField, String sortOrder) {
    try {
      JsonNode searchQuery = new ObjectNode(new JsonNodeFactory(false));
      ((ObjectNode) searchQuery).set("query", mapper.readTree(query));
      ((ObjectNode) searchQuery).set("_source", BooleanNode.FALSE);
      ((ObjectNode) searchQuery).set("fields", mapper.createArrayNode().add("_size"));
      ObjectNode orderNode = mapper.createObjectNode().put("order", sortOrder);
      ObjectNode sizeNode = mapper.createObjectNode().putPOJO(sortByField, orderNode);
      ((ObjectNode) searchQuery).set("sort", mapper.createArrayNode().add(sizeNode));
      addPagination(from, (ObjectNode) searchQuery, size);
      String endpoint = GatewayDataStoreUtil.encodedURI(indexName + (StringUtils.isEmpty(typeName) ? ""
          : ("_" + typeName.toLowerCase())), ElasticSearchConstants.ES_URI_SEARCH);
      String queryPayload = searchQuery.toString();
      LOGGER.traceString(() -> "Retrieve documents size - endpoint " + endpoint + " payload -" + queryPayload + " from " + from + " size " + size);
      HttpEntity entity = new NStringEntity(queryPayload, ContentType.APPLICATION_JSON);
      Response response = performRequest("post", endpoint, new java.util.HashMap<>(), entity);
      return (ArrayNode) getJsonNode(response, "/hits/hits");
    } catch (IOException e) {
      LOGGER.debugString(() -> "Error during retrieving the documents sizes : " + e.getMessage());
      return mapper.createArrayNode();
    }
  }

  @Override
  public <T> DataStoreSearchResult<T> searchDocuments(String indexName, String typeName, String query, long scrollTimeOut,
      int from, int size, List<String> includeFields, List<String> excludeFields, GatewayQuery.SortBy sortBy,
      Class<T> entityClass) throws IOException {
    validateIndex(indexName);
    validateString(query, "Query");
    JsonNode searchQuery = new ObjectNode(new JsonNodeFactory(false));
    ((ObjectNode) searchQuery).set("query", mapper.readTree(query));
    addPagination(from, (ObjectNode) searchQuery, size);
    if (CollectionUtils.neitherNullNorEmpty(includeFields)) {
      includeFields(includeFields, (ObjectNode) searchQuery);
    }
    if (CollectionUtils.neitherNullNorEmpty(excludeFields)) {
      excludeFields(excludeFields, (ObjectNode) searchQuery);
    }
    addSortField(sortBy, (ObjectNode) searchQuery);
    String scroll = scrollTimeOut == -1 ? "" : addScroll(scrollTimeOut);
    String endpoint = GatewayDataStoreUtil.encodedURI(indexName + (StringUtils.isEmpty(typeName) ? ""
      : ("_" + typeName.toLowerCase())), ElasticSearchConstants.ES_URI_SEARCH) + scroll;
    String queryPayload = searchQuery.toString();
    try {
      return searchDoc(endpoint, queryPayload, entityClass);
    } catch (ResponseException responseException) {
      String responseAsString = getResponseAsString(responseException.getResponse());
      JsonNode jsonNode = getJsonNode(responseAsString, "/error/root_cause");
      List<Object> rootCauseList = mapper.readValue(mapper.writeValueAsString(jsonNode),
        new TypeReference<List<Object>>() {
        });
      if (!jsonNode.isMissingNode() && rootCauseList != null) {
        for (Object cause : rootCauseList) {
          @SuppressWarnings("unchecked")
          Map<String, Object> causeAsMap = (Map<String, Object>) cause;
          String type = (String) causeAsMap.get("type");
          String reason = (String) causeAsMap.get("reason");
          // Example reason "Result window is too large, from + size must be less than or equal to:
          // [10000] but was [20000]." yields 10000 from the first brackets. With size -1, 20000 is
          // taken from the second brackets instead of using the size argument.
          if ("illegal_argument_exception".equals(type) && reason.startsWith("Result window")) {
            int endIndex = reason.indexOf(']');
            String actualWindowSize = reason.substring(reason.indexOf('[') + 1, endIndex);
            String configuredSize = String.valueOf(size);
            if (size == -1) {
              String substring = reason.substring(endIndex + 1);
              endIndex = substring.indexOf(']');
              configuredSize = substring.substring(substring.indexOf('[') + 1, endIndex);
            }
            String msg = LOG_RES.getLocalizedMessage("0300.0129", new Object[] { actualWindowSize, configuredSize });
            String error = "Error while searching index - " + indexName + ", type - " + typeName + MESSAGE + msg;
            throw throwDataStoreException(responseException, error);
          }
        }
      }
      String errorMessage = getErrorMessage(responseException);
      String error = "Error while searching index - " + indexName + ", type - " + typeName + MESSAGE + errorMessage;
      throw throwDataStoreException(responseException, error);
    } catch (IOException ioe) {
      LOGGER.error("0300.8889",
        new Object[] { "Exception while searching index. Search request cannot be completed due IOException " }, ioe);
      throw new DataStoreException("Search request cannot be completed");
    }
  }

  @Override
  public <T> DataStoreSearchResult<T> searchDocuments(String indexName, String typeName, GatewayQuery.RootQuery<T> query, long scrollTimeout, int size,
    Class<T> entityClass) throws IOException {
    validateIndex(indexName);
    if (query == null) {
      throw new IllegalArgumentException("Query cannot be empty");
    }
    QueryBuilder queryBuilder = ElasticSearchQueryBuilder.getQuery(query.getBaseQuery());
    return searchDocuments(indexName, typeName, queryBuilder.toString(), scrollTimeout, query.getFrom(), size,
      query.getIncludedFields(), query.getExcludedFields(), query.getSortBy(), entityClass);
  }

  @Override
  public boolean snapShotExists(String repository, String snapShotName) {
    try {
      return getSnapShotState(repository, snapShotName) != null;
    } catch (Exception ex) {
      LOGGER.error("0300.9999", new Object[] { ex.getMessage() });
    }
    return false;
  }

  @Override
  public boolean typeExists(String indexName, String typeName) {
    if (CollectionUtils.eitherNullOrEmpty(indexName) || CollectionUtils.eitherNullOrEmpty(typeName)) {
      return false;
    }
    try {
      String endpoint;
      if (isElasticSearchVerLessThan5()) {
        endpoint = GatewayDataStoreUtil.encodedURI(indexName, typeName);
      } else {
        endpoint = GatewayDataStoreUtil.encodedURI(indexName, "_mapping", typeName);
      }
      Response response = performRequest("head", endpoint);
      return response.getStatusLine()
        .getStatusCode() == 200;
    } catch (IOException e) {
      LOGGER.info("0300.9999", new Object[] { e.getMessage() });
    }
    return false;
  }

  /**
   * Writes the document with PUT at <index>_<type>/_doc/<docId>; the type is lower-cased and an
   * empty type uses the index alone.
   */
  @Override
  public void updateDocument(String indexName, String typeName, String docId, String docPayload, boolean refresh)
    throws Exception {
    createOrUpdate(indexName + (StringUtils.isEmpty(typeName) ? "" : ("_" + typeName.toLowerCase())), _DOC, docId,
      docPayload, "put", refresh);
  }

  @Override
  public void updateMappings(String indexName, String mappingPayload) throws Exception {
    updateMappings(indexName, "", mappingPayload);
  }

  @Override
  public void updateMappings(String indexName, String typeName, String mappingPayload) throws Exception {
    validateIndex(indexName);
    validateMapping(mappingPayload);

    HttpEntity entity = new NStringEntity(mappingPayload, ContentType.APPLICATION_JSON);
    try {
      String endpoint = GatewayDataStoreUtil.encodedURI(indexName, "_mapping", typeName);
      Response response = performRequest("put", endpoint, new java.util.HashMap<>(), entity);
      JsonNode acknowledged = getJsonNode(response, "/acknowledged");
      boolean isUpdated = response.getStatusLine()
        .getStatusCode() == 200 || "true".equalsIgnoreCase(acknowledged.textValue());
      if (!isUpdated) {
        String error = "Error while updating mapping on index - " + indexName + "type - " + typeName + MESSAGE
          + response.getStatusLine()
            .getReasonPhrase();
        LOG_RES.logger()
          .error("0300.9999", new Object[] { error + response.getHost()
            .toURI() });
        throw new DataStoreException(error);
      }
      LOGGER.debugString(() -> indexName + "[" + typeName + "] mappings Successfully updated");
      LOGGER.traceString(() -> "Mapping - " + mappingPayload);
    } catch (ResponseException responseException) {
      String response = getResponseAsString(responseException.getResponse());
      handleIndexNotFoundException(responseException, response);
      JsonNode reasonNode = getJsonNode(response, "/error/reason");
      String error = "Error while updating mappings for index- " + indexName + ", type - " + typeName + "[ "
        + reasonNode.textValue() + "]";
      printDataStoreDetails(error, responseException);
      throw new Exception(error, responseException);
    } finally {
      ((NStringEntity) entity).close();
    }
  }

  @Override
  public void updateSettings(String indexName, String settingsPayload) throws Exception {
    validateIndex(indexName);
    validateSettings(settingsPayload);
    HttpEntity entity = new NStringEntity(settingsPayload, ContentType.APPLICATION_JSON);
    try {
      String endpoint = GatewayDataStoreUtil.encodedURI(indexName, "_settings");
      Response response = performRequest("put", endpoint, new java.util.HashMap<>(), entity);
      JsonNode acknowledged = getJsonNode(response, "/acknowledged");
      boolean isUpdated = response.getStatusLine()
        .getStatusCode() == 200 || "true".equalsIgnoreCase(acknowledged.textValue());
      if (!isUpdated) {
        throw new DataStoreException("Error while updating settings on index - " + indexName + MESSAGE
          + response.getStatusLine()
            .getReasonPhrase());
      }
      LOGGER.debugString(() -> indexName + " Settings Successfully updated");
      LOGGER.traceString(() -> "settings - " + settingsPayload);
    } catch (ResponseException responseException) {
      String response = getResponseAsString(responseException.getResponse());
      handleIndexNotFoundException(responseException, response);
      JsonNode reasonNode = getJsonNode(response, "/error/reason");
      String error = "Error while updating settings for index- " + indexName + " [ " + reasonNode.textValue() + "]";
      printDataStoreDetails(error, responseException);
      throw new Exception(error, responseException);
    } finally {
      ((NStringEntity) entity).close();
    }
  }

  /**
   * from is written on every call, while size is left out when it is -1, so the server default
   * applies.
   */
  protected void addPagination(int from, ObjectNode searchQuery, int size) {
    searchQuery.put("from", from);
    // a size of -1 means no size limit is sent
    if (size != -1) {
      searchQuery.put("size", size);
    }
  }

  protected String addScroll(long scrollTimeout) {
    // Example: 30000 ms gives "?scroll=30000ms"; the string is meant to be appended to an already
    // encoded endpoint.
    TimeValue timeValue = new TimeValue(scrollTimeout);
    return "?scroll=" + timeValue.getStringRep();
  }

  /**
   * Sets sort only when field name and order are both present. "a,b" with DESC gives
   * [{"a":"desc","b":"desc"}], one order for every field. A single "a" gives {"a":"desc"}.
   */
  protected void addSortField(GatewayQuery.SortBy sort, ObjectNode searchQuery) throws IOException {
    if (sort != null && CollectionUtils.neitherNullNorEmpty(sort.fieldName)
      && sort.sortOrder != null) {
      String sortOrder = sort.sortOrder.toString()
        .toLowerCase();
      if (sort.fieldName.contains(",")) {
        String[] searchFields = sort.fieldName.split(",");
        JSONObject searchField = new JSONObject();
        JSONArray searchFieldArray = new JSONArray();

        for(String entry : searchFields) {
          searchField.put(entry, sortOrder);

        }
        searchFieldArray.put(searchField);
        searchQuery.set("sort",
          mapper.readTree(searchFieldArray.toString()));
      } else {
        searchQuery.set("sort",
          mapper.readTree(String.format("{ \"%s\" : \"%s\" }", sort.fieldName, sortOrder)));
      }
    }
  }

  /**
   * Throws ResourceNotFoundException only for a 404 whose /error/type equals the given type. For
   * anything else it returns, so the caller goes on to its own error handling.
   */
  protected void checkResourceExistsOrThrow(String resourceName, ResponseException responseException,
    String responsePayload, String type) {
    Response response = responseException.getResponse();
    if (response.getStatusLine()
      .getStatusCode() == 404) {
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
   * Re-reads each field from the snapshot JSON. Missing numbers become 0 and missing texts null,
   * while missing indices or failures give empty lists. Each failure entry becomes a
   * SnapshotShardFailure keyed by index name, index UUID and shard number.
   */
  protected SnapShotInfo convertToSnapShotInfo(JsonNode node) throws IOException {
    String payload = node.toString();
    String snapshotName = getJsonNode(payload, "/snapshot").textValue();
    String uuid = getJsonNode(payload, "/uuid").textValue();
    int versionId = getJsonNode(payload, "/version_id").asInt();
    String version = getJsonNode(payload, "/version").textValue();
    JsonNode indicesNode = getJsonNode(payload, "/indices");
    List<String> indices = new ArrayList<>();
    if (!indicesNode.isMissingNode()) {
      indices = mapper.readValue(mapper.writeValueAsString(indicesNode), new TypeReference<List<String>>() {
      });
    }
    SnapshotState state = null;
    JsonNode snapShotStateNode = getJsonNode(payload, "/state");
    if (!snapShotStateNode.isMissingNode()) {
      state = snapShotStateFromString(snapShotStateNode.textValue());
    }
    long startTimeInMilli = getJsonNode(payload, "/start_time_in_millis").asLong();
    long endTimeInMilli = getJsonNode(payload, "/end_time_in_millis").asLong();
    long durationInMilli = getJsonNode(payload, "/duration_in_millis").asLong();
    int totalShards = getJsonNode(payload, "/shards/total").asInt();
    int failedShards = getJsonNode(payload, "/shards/failed").asInt();
    int successfulShards = getJsonNode(payload, "/shards/successful").asInt();
    JsonNode failuresNode = getJsonNode(payload, "/failures");
    List<SnapshotShardFailure> failedShardsList = new ArrayList<>();
    if ((!failuresNode.isMissingNode()) && failuresNode.isArray()) {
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
    return new SnapShotInfo(snapshotName, uuid, indices, versionId, version, state, startTimeInMilli, endTimeInMilli,
      failedShardsList, totalShards, failedShards, successfulShards, durationInMilli);
  }

  /**
   * The three parts are encoded into <index>/<type>/<docId>, and ?refresh is added when requested.
   * Error statuses become DataStoreException with the server reason as JSON text, the status and
   * the cause.
   */
  protected void createOrUpdate(String indexName, String typeName, String docId, String docPayload, String method,
    boolean refresh) throws IOException {
    validateIndex(indexName);
    validateString(docPayload, "Document ");
    String refreshQueryString = refresh ? "?refresh" : "";

    String endpoint = GatewayDataStoreUtil.encodedURI(indexName, typeName, docId) + refreshQueryString;
    HttpEntity entity = new NStringEntity(docPayload, ContentType.APPLICATION_JSON);
    try {
      performRequest(method, endpoint, new java.util.HashMap<>(), entity);
    } catch (ResponseException responseException) {
      JsonNode node = getJsonNode(responseException.getResponse(), "/error/reason");
      throw new DataStoreException(
          "Error while saving the document. doc Id - " + docId + ", index name - " + indexName + ", message - " + node,
          responseException.getResponse()
              .getStatusLine()
              .getStatusCode(),
          responseException);
    } finally {
      ((NStringEntity) entity).close();
    }
  }

  /**
   * Reads the error body several times, so it depends on the response entity being readable more
   * than once.
   */
  protected String getErrorMessage(ResponseException responseException) {
    StringBuilder errorMessage = new StringBuilder();
    JsonNode errorNode = getJsonNode(responseException.getResponse(), "/error/reason");
    // When /error/reason is absent, for example when the body is not an error object, the
    // exception's own message is returned.
    if (errorNode == null || errorNode.isMissingNode()) {
      return responseException.getMessage();
    }

    JsonNode rootCauseNode = getJsonNode(responseException.getResponse(), "/error/root_cause");
    try {
      if (rootCauseNode != null && !rootCauseNode.isMissingNode()) {
        // Only the first root cause is used; a blank reason there adds nothing.
        List<Object> rootCauseList = mapper.readValue(mapper.writeValueAsString(rootCauseNode),
          new TypeReference<List<Object>>() {
          });
        if (CollectionUtils.neitherNullNorEmpty(rootCauseList)) {
          @SuppressWarnings("unchecked")
          Map<String, Object> causeAsMap = (Map<String, Object>) rootCauseList.get(0);
          if (causeAsMap != null) {
            Object reason = causeAsMap.get("reason");
            if (reason != null && reason.toString()
              .trim()
              .length() > 0) {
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
          // Example: root cause reason "A" and caused_by reason "B" give "A. B".
          if(errorMessage.length() > 0) {
            errorMessage.append(". ");
          }
          errorMessage.append(causedByReasonNode.textValue());
        }
      } catch (JsonProcessingException e) {
        LOG_RES.logger().debugString(e::getMessage);
      }
    }

    // Falls back first to /error/reason and then to the exception message, so the result is
    // non-empty whenever either has text.
    if (CollectionUtils.eitherNullOrEmpty(errorMessage.toString())) {
      errorMessage.append(errorNode.textValue());
    }
    if (CollectionUtils.eitherNullOrEmpty(errorMessage.toString())) {
      errorMessage.append(responseException.getMessage());
    }
    return errorMessage.toString();
  }

  /**
   * Parses the whole body and applies a JSON pointer such as "/error/reason". An unreadable body
   * gives MissingNode instead of an exception.
   */
  protected JsonNode getJsonNode(Response response, String nodeExpression) {
    JsonNode node = getJsonNode(response);
    if (node.isMissingNode()) {
      return node;
    }
    return node.at(nodeExpression);
  }

  /**
   * Any parse or read error is swallowed and reported as MissingNode, so callers check
   * isMissingNode instead of catching.
   */
  private JsonNode getJsonNode(Response response) {
    try {
      return mapper.readTree(response.getEntity()
        .getContent());
    } catch (Exception ex) {
    }
    return MissingNode.getInstance();
  }

  /**
   * Same contract as the response form, for a body already read into a string.
   */
  protected JsonNode getJsonNode(String payload, String nodeExpression) {
    try {
      JsonNode node = mapper.readTree(payload);
      return node.at(nodeExpression);
    } catch (Exception ex) {
    }
    return MissingNode.getInstance();
  }

  protected String getResponseAsString(Response response) throws IOException {
    StringWriter writer = new StringWriter();
    // Decodes with the gateway's configured charset rather than one from the response headers.
    IOUtils.copy(response.getEntity()
      .getContent(), writer, Utils.getAPIGatewayCharsetEncoding());
    return writer.toString();
  }

  /**
   * Converts each element of a snapshots array. A missing node or a non-array gives an immutable
   * empty list.
   */
  protected List<SnapShotInfo> getSnapShotInfoWrapperList(JsonNode snapShotListNode) throws IOException {
    if ((!snapShotListNode.isMissingNode()) && snapShotListNode.isArray()) {
      List<SnapShotInfo> snapShotInfoWrappers = new ArrayList<>();
      Iterator<JsonNode> elements = snapShotListNode.elements();
      while (elements.hasNext()) {
        snapShotInfoWrappers.add(convertToSnapShotInfo(elements.next()));
      }
      return snapShotInfoWrappers;
    }
    return Collections.emptyList();
  }

  /**
   * Example: ["a","b"] sets _source to {"includes":["a","b"]}. Names are placed in the JSON
   * without escaping.
   */
  protected void includeFields(List<String> includeFields, ObjectNode searchQuery) throws IOException {
    if (CollectionUtils.neitherNullNorEmpty(includeFields)) {
      String sourceFields = String.format("{\"includes\" : [ %s] }",
              "\"" + StringUtils.join(includeFields.iterator(), "\",\"") + "\"");
      searchQuery.set("_source", mapper.readTree(sourceFields));
    }
  }

  protected void excludeFields(List<String> excludeFields, ObjectNode searchQuery) throws IOException {
    if (CollectionUtils.neitherNullNorEmpty(excludeFields)) {
      String sourceFields = String.format("{\"excludes\" : [ %s] }",
              "\"" + StringUtils.join(excludeFields.iterator(), "\",\"") + "\"");
      ObjectNode sourceNode = (ObjectNode) mapper.readTree(sourceFields);
      JsonNode existingSource = searchQuery.get("_source");
      // Merges into an existing _source object, as written by includeFields, so includes and
      // excludes are both kept; a non-object _source is replaced.
      if (existingSource instanceof ObjectNode) {
        sourceNode.setAll((ObjectNode) existingSource);
      }
      searchQuery.set("_source", sourceNode);
    }
  }

  /**
   * The index name is taken as JSON text, so a missing index "logs" is reported as "\"logs\" not
   * found".
   */
  protected void handleIndexNotFoundException(ResponseException responseException, String responsePayload) {
    JsonNode indexNameNode = getJsonNode(responsePayload, "/error/index");
    checkResourceExistsOrThrow(indexNameNode.toString(), responseException, responsePayload,
            ERROR_INDEX_NOT_FOUND_EXCEPTION);
  }

  protected void handleTypeNotFoundException(String typeName, ResponseException responseException,
                                    String responsePayload) {
    checkResourceExistsOrThrow(typeName, responseException, responsePayload,
            ERROR_TYPE_MISSING_EXCEPTION);
  }

  /**
   * Posts the query and binds each hit's _source to entityClass. It returns them in order,
   * together with a map keyed by _id and the scroll id, which is null when the reply has none. A
   * repeated _id keeps both entries in the list but only the later one in the map. The count is
   * the number of hits returned, not the total match count.
   */
  protected <T> DataStoreSearchResult<T> searchDoc(String endpoint, String payload, Class<T> entityClass)
          throws IOException {
    LOGGER.traceString(() -> "Search Payload - endpoint " + endpoint + " payload -" + payload);
    HttpEntity entity = new NStringEntity(payload, ContentType.APPLICATION_JSON);
    Response response = performRequest("post", endpoint, new java.util.HashMap<>(), entity);
    String responseStr = getResponseAsString(response);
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
      JsonNode scrollId = getJsonNode(responseStr, "/_scroll_id");
      return new DataStoreSearchResult<>(resultList, entityIdMap, scrollId.textValue(),
              resultList.size());
    }
    // Used when the reply has no hits array; the empty collections are immutable.
    return new DataStoreSearchResult<>(Collections.emptyList(), Collections.emptyMap(), "", 0);
  }

  /**
   * Converts the snapshot state string from the payload to the SnapshotState enum. If the value is not present in
   * SnapshotState, the snapshot state will be in progress.
   * 
   * @param state
   *          the snapshot state as string
   * @return Elastic Search SnapshotState
   */
  protected SnapshotState snapShotStateFromString(String state) {
    try {
      // Matching is case-sensitive: "SUCCESS" maps to SUCCESS, while "success" falls back to
      // IN_PROGRESS. A null state is caught by the general handler and gives null.
      return SnapshotState.valueOf(state);
    } catch (IllegalArgumentException illegalEx) {
      LOG_RES.logger().debugString(() -> " state - " + state + " is not available in snapshot state. Returning "
          + "in progress state");
      return SnapshotState.IN_PROGRESS;
    } catch (Exception ex) {
    }
    return null;
  }

  /**
   * Logs the error and returns the exception instead of throwing it, so callers write "throw
   * throwDataStoreException(...)" and the compiler still sees that the branch ends.
   */
  protected DataStoreException throwDataStoreException(ResponseException responseException, String error) {
    printDataStoreDetails(error, responseException);
    return new DataStoreException(error,
      responseException.getResponse()
        .getStatusLine()
        .getStatusCode(),
      responseException);
  }

  protected void validateDocumentID(String docId) {
    validateString(docId, "Document ID ");
  }

  protected void validateIndex(String indexName) {
    validateString(indexName, "Index Name");
  }

  private void validateIndexAlias(String alias) {
    validateString(alias, "Index Alias");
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
   * Every validate method uses this check; a null or empty value raises IllegalArgumentException
   * reading "<label> cannot be empty".
   */
  protected void validateString(String str, String msg) {
    if (CollectionUtils.eitherNullOrEmpty(str)) {
      throw new IllegalArgumentException(msg + " cannot be empty");
    }
  }

  /**
   * Returns the first top-level key of the reply that starts with indexName, in the reply's field
   * order, or indexName unchanged when none does. "logs" with keys ["logs_000001"] gives
   * "logs_000001".
   */
  protected String findIndexName(String indexName, String responseStr) throws JsonProcessingException {
    JsonNode responseNode = mapper.readTree(responseStr);
    Iterator<String> fieldNames = responseNode.fieldNames();
    while (fieldNames.hasNext()) {
      String fieldName = fieldNames.next();
      if (fieldName.startsWith(indexName)) {
        indexName = fieldName;
        break;
      }
    }
    return indexName;
  }

  /**
   * Result of createSnapShot. status stays null until set, and createSnapShot sets it from the
   * accepted flag or the reported state.
   */
  public static class CreateSnapShotResponse {
    private String repository;

    private String snapshotName;

    private SnapshotState status;

    public CreateSnapShotResponse(String repository, String snapshotName) {
      this.repository = repository;
      this.snapshotName = snapshotName;
    }

    public String getRepository() {
      return repository;
    }

    public void setRepository(String repository) {
      this.repository = repository;
    }

    public String getSnapshotName() {
      return snapshotName;
    }

    public void setSnapshotName(String snapshotName) {
      this.snapshotName = snapshotName;
    }

    public SnapshotState getStatus() {
      return status;
    }

    public void setStatus(SnapshotState status) {
      this.status = status;
    }
  }

  /**
   * Bound from a _snapshot reply entry; every setting value is read as a string.
   */
  public static class RepositoryDetails {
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

  /**
   * One entry of the _alias/_all reply, mapping alias names to their properties for one index.
   */
  public static class IndexAliases {
    private Map<String, IndexAliasProperties> aliases;

    public Map<String, IndexAliasProperties> getAliases() {
      return aliases;
    }

    public void setAliases(Map<String, IndexAliasProperties> aliases) {
      this.aliases = aliases;
    }
  }

  public static class IndexAliasProperties {
    /**
     * Nullable on purpose: null means the server did not mark the index, which
     * getWriteIndexForAlias handles differently from an explicit false.
     */
    @JsonProperty("is_write_index")
    private Boolean isWriteIndex;

    public Boolean isWriteIndex() {
      return isWriteIndex;
    }

    public void setWriteIndex(Boolean writeIndex) {
      isWriteIndex = writeIndex;
    }

  }

  /**
   * Row of _cat/aliases in JSON form. is_write_index is kept as text exactly as the listing
   * returns it.
   */
  public static class AliasDetail {
    @JsonProperty("alias")
    private String aliasName;
    @JsonProperty("index")
    private String indexName;
    @JsonProperty("is_write_index")
    private String isWriteIndex;

    public String getWriteIndex() {
      return isWriteIndex;
    }

    public void setWriteIndex(String writeIndex) {
      isWriteIndex = writeIndex;
    }

    public String getAliasName() {
      return aliasName;
    }

    public void setAliasName(String aliasName) {
      this.aliasName = aliasName;
    }

    public String getIndexName() {
      return indexName;
    }

    public void setIndexName(String indexName) {
      this.indexName = indexName;
    }
  }

  /**
   * Plain holder without JSON annotations, pairing an index name with its write-index flag as
   * text.
   */
  public static class AliasIndex {
    private String index;
    private String isWriteIndex;

    public AliasIndex(String index, String isWriteIndex) {
      this.index = index;
      this.isWriteIndex = isWriteIndex;
    }

    public String getIndex() {
      return index;
    }

    public void setIndex(String index) {
      this.index = index;
    }

    public String getIsWriteIndex() {
      return isWriteIndex;
    }

    public void setIsWriteIndex(String isWriteIndex) {
      this.isWriteIndex = isWriteIndex;
    }

  }

  /**
   * Serializes to {"alias": ..., "index": ..., "is_write_index": ...}. The constructor is
   * package-private.
   */
  public static class AliasRequest {

    @JsonProperty("alias")
    private String alias;
    @JsonProperty("index")
    private String index;
    @JsonProperty("is_write_index")
    private Boolean writeIndex;

    AliasRequest(String alias, String index, boolean is_write_index) {
      setAlias(alias);
      setIndex(index);
      setWriteIndex(is_write_index);
    }

    public String getAlias() {
      return alias;
    }

    public void setAlias(String alias) {
      this.alias = alias;
    }

    public String getIndex() {
      return index;
    }

    public void setIndex(String index) {
      this.index = index;
    }

    public Boolean getWriteIndex() {
      return writeIndex;
    }

    public void setWriteIndex(Boolean writeIndex) {
      this.writeIndex = writeIndex;
    }

  }

  /**
   * Body for _restore. NON_NULL drops null lists, maps and strings, while the boolean flags are
   * written every time; ignoreUnavailable starts as true, so missing indices are skipped unless it
   * is turned off.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class RestoreRequest {
    @JsonProperty("ignore_index_settings")
    private List<String> ignoreIndexSettings;

    @JsonProperty("ignore_unavailable")
    private boolean ignoreUnavailable = true;

    @JsonProperty("include_global_state")
    private boolean includeGlobalState;

    @JsonProperty("include_aliases")
    private boolean includeAliases;

    @JsonProperty("index_settings")
    private Map<String, Object> indexSettings;

    @JsonProperty("indices")
    private List<String> indices;

    @JsonProperty("rename_pattern")
    private String renamePattern;

    @JsonProperty("rename_replacement")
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

    public boolean isIncludeAliases() {
      return includeAliases;
    }

    public void setIncludeAliases(boolean includeAliases) {
      this.includeAliases = includeAliases;
    }
  }

  /**
   * Filled by restoreSnapShot with the status text "ACCEPTED", "SUCCESS" or "FAILED". toString
   * prints only the number of indices, not their names.
   */
  public static class RestoreResponse {
    private List<String> indices;

    private String repository;

    private String snapShot;

    private String status;

    private String indexType;

    private String message;

    public RestoreResponse() {
    }

    public RestoreResponse(String repository, String snapShot) {
      this.repository = repository;
      this.snapShot = snapShot;
    }

    public RestoreResponse(List<String> indices, String repository, String snapShot, String status, String indexType,
      String message) {
      super();
      this.indices = indices;
      this.repository = repository;
      this.snapShot = snapShot;
      this.status = status;
      this.indexType = indexType;
      this.message = message;
    }

    public List<String> getIndices() {
      return indices;
    }

    public void setIndices(List<String> indices) {
      this.indices = indices;
    }

    public String getRepository() {
      return repository;
    }

    public void setRepository(String repository) {
      this.repository = repository;
    }

    public String getSnapShot() {
      return snapShot;
    }

    public void setSnapShot(String snapShot) {
      this.snapShot = snapShot;
    }

    public String getStatus() {
      return status;
    }

    public void setStatus(String status) {
      this.status = status;
    }

    public String getIndexType() {
      return indexType;
    }

    public void setIndexType(String indexType) {
      this.indexType = indexType;
    }

    public String getMessage() {
      return message;
    }

    public void setMessage(String message) {
      this.message = message;
    }

    @Override
    public String toString() {
      return "RestoreResponse{" + "size of indices=" + (indices != null ? indices.size() : 0) + ", repository='"
        + repository + '\'' + ", snapShot='" + snapShot + '\'' + ", status='" + status + '\'' + ", indexType='"
        + indexType + '\'' + ", message='" + message + '\'' + '}';
    }
  }

  /**
   * Built by convertToSnapShotInfo from one element of a snapshots reply. Getter and setter names
   * keep the snake_case of the JSON fields, so the reply fields and this object's serialized form
   * match.
   */
  public static class SnapShotInfo {
    private long end_time_in_millis;

    private int failedShards;

    private List<SnapshotShardFailure> failures;

    private List<String> indices;

    private String snapshot;

    private long start_time_in_millis;

    private SnapshotState state;

    private int sucessfullShards;

    private int totalShards;

    private String uuid;

    private String version;

    private int version_id;

    private long duration_in_millis;

    public SnapShotInfo(String snapshot, String uuid, List<String> indices, int versionId, String version,
      SnapshotState state, long startTimeInMillis, long endTimeInMillis, List<SnapshotShardFailure> failures,
      int totalShards, int failedShards, int sucessfullShards, long duration_in_millis) {
      this.snapshot = snapshot;
      this.uuid = uuid;
      this.indices = indices;
      this.version_id = versionId;
      this.version = version;
      this.state = state;
      this.start_time_in_millis = startTimeInMillis;
      this.end_time_in_millis = endTimeInMillis;
      this.failures = failures;
      this.totalShards = totalShards;
      this.failedShards = failedShards;
      this.sucessfullShards = sucessfullShards;
      this.duration_in_millis = duration_in_millis;
    }

    public long getEnd_time_in_millis() {
      return end_time_in_millis;
    }

    public void setEnd_time_in_millis(long endTimeInMillis) {
      this.end_time_in_millis = endTimeInMillis;
    }

    public int getFailedShards() {
      return failedShards;
    }

    public void setFailedShards(int failedShards) {
      this.failedShards = failedShards;
    }

    public List<SnapshotShardFailure> getFailures() {
      return failures;
    }

    public void setFailures(List<SnapshotShardFailure> failures) {
      this.failures = failures;
    }

    public List<String> getIndices() {
      return indices;
    }

    public void setIndices(List<String> indices) {
      this.indices = indices;
    }

    public String getSnapshot() {
      return snapshot;
    }

    public void setSnapshot(String snapshot) {
      this.snapshot = snapshot;
    }

    public long getStart_time_in_millis() {
      return start_time_in_millis;
    }

    public void setStart_time_in_millis(long startTimeInMillis) {
      this.start_time_in_millis = startTimeInMillis;
    }

    public SnapshotState getState() {
      return state;
    }

    public void setState(SnapshotState state) {
      this.state = state;
    }

    public int getSucessfullShards() {
      return sucessfullShards;
    }

    public void setSucessfullShards(int sucessfullShards) {
      this.sucessfullShards = sucessfullShards;
    }

    public int getTotalShards() {
      return totalShards;
    }

    public void setTotalShards(int totalShards) {
      this.totalShards = totalShards;
    }

    public String getUuid() {
      return uuid;
    }

    public void setUuid(String uuid) {
      this.uuid = uuid;
    }

    public String getVersion() {
      return version;
    }

    public void setVersion(String version) {
      this.version = version;
    }

    public int getVersion_id() {
      return version_id;
    }

    public void setVersion_id(int versionId) {
      this.version_id = versionId;
    }

    @Override
    public String toString() {
      return "SnapShotInfo{" + "end_time_in_millis=" + end_time_in_millis + ", indices=" + indices + ", snapshot='"
        + snapshot + '\'' + ", start_time_in_millis=" + start_time_in_millis + ", state=" + state + ", uuid='" + uuid
        + '\'' + ", version='" + version + '\'' + '}';
    }

    public long getDuration_in_millis() {
      return duration_in_millis;
    }

    public void setDuration_in_millis(long duration_in_millis) {
      this.duration_in_millis = duration_in_millis;
    }
  }

  /**
   * Entries starting with "/" are JSON pointers into replies; the others are URL path segments.
   */
  public static class ElasticSearchConstants {

    static final String ELASTIC_SEARCH_STATUS_FIELD_NAME = "/status";

    static final String ES_FIELD_VERSION_NUMBER = "/version/number";

    public static final String ES_URI_SEARCH = "_search";

    static final String ES_URI_COUNT = "_count";

    static final String ES_URI_AGGREGATIONS = "/aggregations";

    /**
     * Placeholders in order: index name, type name, server reason.
     */
    static final String ES_GENERAL_ERROR_TEMPLATE = "Error while getting aggregation on Index- %s, type name - %s. Message - %s";
  }

  /**
   * Serialized through its getters into the source.remote object of a reindex body, giving the
   * keys host, username and password.
   */
  public static class RemoteESHostDetails {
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

}
