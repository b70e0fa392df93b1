/*
 * Data store client for analytics, exposing a use flag and its configuration.
 */
package com.zallador.apigateway.core.datastore;

public interface AnalyticsDataStoreClient extends GatewayDataStoreClient {

    String BEAN_NAME = "analyticsDataStoreClient";

    boolean isUseAnalyticsDataStoreClient();

    AnalyticsDataStoreConfiguration getAnalyticsDataStoreConfiguration();

}
