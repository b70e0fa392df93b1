package com.zallador.apigateway.core.init;

import com.zallador.apigateway.core.datastore.AnalyticsDataStoreClient;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;

/**
 * Interface to initialize the gateway components required during upgrade
 */
public interface MigrationInitializer {
	/**
	 * Initialize the Gateway components; what this involves depends on the implementation.
	 * @throws Exception
	 */
	public void initialize() throws Exception;

	/**
	 * Set ElasticSearch Client instance.
	 * @param esClient
	 */
	public void setEsClient(ElasticsearchClient esClient);

	/**
	 * Set Analytics DataStore Client instance.
	 * @param analyticsDataStoreClient
	 */
	public void setAnalyticsDataStoreClient(AnalyticsDataStoreClient analyticsDataStoreClient);

	/**
	 * Sets TenantInfoProvider instance
	 * @param tenantInfoProvider
	 */
	void setTenantInfo(TenantInfoProvider tenantInfoProvider);

	/**
	 * Sets the number of shards for index creation
	 * @param numberOfShards
	 */
	default void setNumberOfShards(String numberOfShards) {
		// No-op by default, so implementations that do not size their own indexes need not
		// override it; GatewayAuditIndexCreator does override it.
		return;
	}
}
