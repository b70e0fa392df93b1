/*
 * Elasticsearch data-store client, adding a bean name and a configuration accessor.
 */
package com.zallador.apigateway.core.datastore;

public interface ElasticsearchClient extends GatewayDataStoreClient {

    String BEAN_NAME = "elasticSearchClient";
    ElasticSearchConfiguration getEsConfiguration();
}
