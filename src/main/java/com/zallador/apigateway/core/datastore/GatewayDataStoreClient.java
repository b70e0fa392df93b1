package com.zallador.apigateway.core.datastore;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.index.engine.DocumentMissingException;
import org.elasticsearch.indices.TypeMissingException;

/**
 * Adds version, health and node settings lookups, document deletion and shutdown to the base data
 * store client.
 */
public interface GatewayDataStoreClient extends IDataStoreClient {

    String getESVersion();

    String getESMajorVersion();

    void close();

    Map<String, Object> getHealthData() throws IOException;

    Map<String,Object> getNodesSettings() throws IOException;

    /*
     * This method will be responsible for deleting document from the elasticSearch index based on document id
     * @param indexName - Index name on which the deletion needs to be performed
     * @param  type    - document type on which the deletion needs to be performed
     * @param  objectID - Id of the document to be removed
     * @throws IndexNotFoundException
     * @throws DocumentMissingException - when the object with the given Id is not found.
     * @throws TypeMissingException     - if the document type within the index is missing.
     */
    void deleteDocument(String indexName, String type, String objectID, boolean ignoreNotFound, boolean refresh) throws IndexNotFoundException, TypeMissingException, DocumentMissingException, IOException;
}
