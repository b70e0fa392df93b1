/*
 * Declares the store operations the gateway runs against Elasticsearch. These cover index, alias,
 * template, mapping and settings administration; document create, read, update, delete, count and
 * search with scrolling; reindex and rollover; snapshot repositories with create, restore and
 * status checks; and node statistics. Documents are addressed by an index type plus a data type.
 * Queries arrive as a GatewayQuery root query, a raw query string or a library
 * SearchSourceBuilder. Snapshot, repository and alias results use types nested in
 * ElasticsearchClientImpl, so any caller of this interface also compiles against that class.
 */
package com.zallador.apigateway.core.datastore;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zallador.apigateway.api.model.operations.BulkResponse;
import com.zallador.apigateway.core.datastore.response.RolloverResponse;
import com.zallador.apigateway.core.datastore.response.SnapshotStatusResponse;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.elasticsearch.ResourceAlreadyExistsException;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.index.engine.DocumentMissingException;
import org.elasticsearch.indices.TypeMissingException;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.snapshots.SnapshotState;

public interface IDataStoreClient {

    /**
     * Takes a library SearchSourceBuilder rather than a GatewayQuery, so the caller builds the
     * aggregation request itself; results come back as an untyped map.
     */
    Map<String, Object> aggregations(String indexType, String dataType, SearchSourceBuilder searchSourceBuilder) throws IOException;

    /**
     * Accepts the library BulkRequest but returns the gateway's own BulkResponse model, so an
     * implementation has to convert the library's result before returning it.
     */
    BulkResponse bulkRequest(BulkRequest bulkRequest) throws IOException;

    void clearScroll(String scrollIds) throws IOException;

    void closeIndex(String... indices) throws Exception;

    <T> int count(String indexType, String dataType, GatewayQuery.RootQuery<T> rootQuery) throws IOException;

    /**
     * Of the two synchronous creates, only this one takes a routing key and a refresh flag; the
     * shorter overload below leaves both choices to the implementation.
     */
    void createDocument(String indexType, String dataType, String document, String routingKey, boolean refresh) throws Exception;

    void createDocument(String indexType, String dataType, String document) throws Exception;

    /**
     * The async variant takes a routing key but no refresh flag, and its throws clause lists only
     * UnsupportedEncodingException, so other checked failures cannot reach the caller as
     * exceptions.
     */
    void createDocumentAsync(String indexType, String dataType, String document, String routingKey) throws UnsupportedEncodingException;

    boolean createIndex(String indexType, String alias, String indexStructure) throws ResourceAlreadyExistsException, IOException;

    /**
     * Same as the overload above plus a replication factor, passed as a string rather than a
     * number.
     */
    boolean createIndex(String indexType, String alias, String indexStructure, String replicationFactor) throws ResourceAlreadyExistsException, IOException;

    /**
     * Like indexExists, aliasExists, repositoryExists, snapShotExists and typeExists, this check
     * declares no checked exceptions, so a failure can surface only through the return value or an
     * unchecked exception.
     */
    boolean indexAliasExists(String index, String alias);

    boolean deleteIndexAlias(String indexType, String alias) throws Exception;

    boolean createIndexAlias(String indexType, String alias) throws Exception;

    boolean createIndexAlias(String indexType, String alias, final boolean isWriteIndex) throws Exception;

    boolean createTemplate(String templatename, String template) throws ResourceAlreadyExistsException, IOException;

    boolean createRepository(String repository, String type, Map<String, String> settings);

    /**
     * The two createSnapShot overloads differ only in the trailing untyped snapshotObject; both
     * return a response type nested in ElasticsearchClientImpl.
     */
    ElasticsearchClientImpl.CreateSnapShotResponse createSnapShot(String repository, String snapshot, boolean wait_for_completion, List<String> indices,
                                                                  boolean include_global_state, boolean partial, boolean flush) throws Exception;

    ElasticsearchClientImpl.CreateSnapShotResponse createSnapShot(String repository, String snapshot, boolean wait_for_completion, List<String> indices,
                                                                  boolean include_global_state, boolean partial, boolean flush, Object snapshotObject) throws Exception;

    /**
     * Lists DocumentMissingException alongside the index and type exceptions, so callers can tell
     * a missing document apart from a missing index or type.
     */
    void deleteDocument(String indexType, String dataType, String documentId, boolean refresh) throws IndexNotFoundException, TypeMissingException,
            DocumentMissingException, IOException;

    /**
     * Three deleteDocuments forms exist: this one and the wait_for_completion one near the end
     * return a long, while the isAsync form returns a String.
     */
    long deleteDocuments(String indexType, String dataType, String queryStr) throws IndexNotFoundException, TypeMissingException, IOException;

    String deleteDocuments(String indexType, String dataType, String queryStr, boolean isAsync, boolean refresh) throws IndexNotFoundException, TypeMissingException, IOException;

    void deleteIndex(String indexType) throws Exception;

    void deleteRepository(String repository) throws Exception;

    void deleteSnapShot(String repository, String snapshot) throws Exception;

    /**
     * The cutoff is a boxed Integer, so null can be passed; getAllSnapshotsOlderThan takes the
     * same kind of cutoff but a type instead of a repository.
     */
    void deleteSnapShotsOlderThan(String repository, Integer mainDate) throws Exception;

    List<String> getAllSnapshotsOlderThan(String type, Integer mainDate) throws Exception;

    /**
     * The rollover conditions maxAge, maxDocs and maxSize are all strings, and dryRun is a boxed
     * Boolean that may be null; refreshInterval is passed alongside them.
     */
    RolloverResponse rolloverIndex(String index, String alias, String maxAge, String maxDocs, String maxSize, Boolean dryRun, String refreshInterval) throws IOException;

    boolean documentExists(String indexType, String dataType) throws IndexNotFoundException, TypeMissingException, IOException;

    boolean documentExists(String indexType, String dataType, String queryStr) throws IndexNotFoundException, TypeMissingException, IOException;

    Map<String, ElasticsearchClientImpl.RepositoryDetails> getAllRepository() throws Exception;

    List<ElasticsearchClientImpl.SnapShotInfo> getAllSnapShot(String repository) throws Exception;

    Map<String, ElasticsearchClientImpl.IndexAliases> getAllAliases() throws Exception;

    boolean updateAlias(String alias) throws Exception;

    List<ElasticsearchClientImpl.AliasDetail> getAllAliasDetails(String alias) throws Exception;

    Map<String, Object> getAliasDetails(String alias) throws Exception;

    List<String> listAllIndices() throws Exception;

    <T> T getDocument(String indexType, String dataType, String documentId, Class<T> clazz) throws IndexNotFoundException, TypeMissingException,
            DocumentMissingException, IOException;

    Map<String, Object> getMappings(String indexType) throws IndexNotFoundException, IOException;

    Map<String, Object> getMappings(String indexType, String dataType) throws IndexNotFoundException, TypeMissingException, IOException;

    ElasticsearchClientImpl.RepositoryDetails getRepository(String repository) throws Exception;

    Map<String, Object> getSettings(String indexType) throws IndexNotFoundException, IOException;

    ElasticsearchClientImpl.SnapShotInfo getSnapShot(String repository, String snapshotName) throws Exception;

    SnapshotState getSnapShotState(String repository, String snapshotName) throws Exception;

    SnapshotStatusResponse getSnapshotStatus(String repository, String snapshotName) throws Exception;

    /**
     * Returns RestoreStatusInfo, which bundles cluster status text, a completion flag, a message,
     * shard details and a cluster health response.
     */
    RestoreStatusInfo getRestoreStatus(String repository, String snapshotName) throws Exception;

    boolean indexExists(String indexType);

    void openIndex(String... indices) throws Exception;

    void openIndex(boolean waitForActiveShards, String... indices) throws Exception;

    /**
     * Five reIndex overloads all return an untyped map; the widest adds routing, a createIndex
     * flag, a raw request body and separate refresh intervals for before and after the reindex.
     */
    Map<String, Object> reIndex(String fromIndexName, String toIndexName) throws Exception;

    Map<String, Object> reIndex(String fromIndexName, boolean waitForCompletion) throws Exception;

    Map<String, Object> reIndex(String srcIndex, String destIndex, boolean waitForCompletion) throws UnsupportedOperationException, Exception;

    Map<String, Object> reIndex(String srcIndex, String destIndex, String srcType, String destType, String query, String pipeline, boolean waitForCompletion) throws Exception;

    Map<String, Object> reIndex(String srcIndex, String destIndex, String srcType, String destType, String routing, boolean createIndex, Map<String, String> requestBody, String refreshIntervalBeforeReindex, String refreshIntervalAfterReindex, boolean refresh) throws Exception;

    Map<String, Object> getTaskStatus(String nodeAndTaskId) throws Exception;

    void refreshIndex(String indexName, String indexValue);

    boolean repositoryExists(String repository);

    ElasticsearchClientImpl.RestoreResponse restoreSnapShot(String repository, String snapshot, ElasticsearchClientImpl.RestoreRequest restoreRequest, boolean waitForCompletion) throws Exception;

    <T> DataStoreSearchResult<T> scrollDocuments(String scrollId, long timeOut, Class<T> clazz) throws Exception;

    <T> DataStoreSearchResult<T> searchDocuments(String indexType, String dataType, GatewayQuery.RootQuery<T> rootQuery, long timeOut, int size, Class<T> clazz) throws IOException;

    <T> DataStoreSearchResult<T> searchDocuments(String indexType, String dataType, String queryStr, long timeOut, int size, int offset, List<String> sourceFields, List<String> excludeFields, GatewayQuery.SortBy sorts, Class<T> clazz) throws IOException;

    /**
     * Returns a Jackson ArrayNode rather than a model type, takes the size bounds as ints, and
     * declares no checked exceptions.
     */
    ArrayNode getDocumentsSize(String nodeId, String nodeName, String aggType, int minSize, int maxSize, String axisLabel, String order);

    boolean snapShotExists(String repository, String snapshotName);

    boolean typeExists(String indexType, String dataType);

    void updateDocument(String indexType, String dataType, String queryStr, String document, boolean refresh) throws Exception;

    void updateMappings(String indexType, String dataType, String document) throws Exception;

    void updateMappings(String indexType, String document) throws Exception;

    void updateSettings(String indexType, String document) throws Exception;

    /**
     * Varargs overload of getDocument that returns a String instead of binding the result to a
     * caller-supplied class.
     */
    String getDocument(String... id) throws Exception;

    Map<String, Object> getFieldMappingForWriteIndex(final String alias, String... typeAndFields) throws Exception;

    String getWriteIndexForAlias(final String alias) throws Exception;

    Map<String, Object> getMappingsWithSpecificFields(final String index, final String... fields) throws IOException;

    boolean aliasExists(String alias);

    long deleteDocuments(String indexName, String type, String queryStr, boolean wait_for_completion) throws IOException;

    /**
     * Heap space comes back as an int with no checked exceptions declared, as with getNodesStats
     * below, which returns a Jackson JsonNode.
     */
    int getAvailableHeapSpace();

    JsonNode getNodesStats(final String node);

    String getIndicesWithStoreSize(String cvsValue);

    public boolean isPluginInstalled(String pluginName);
}
