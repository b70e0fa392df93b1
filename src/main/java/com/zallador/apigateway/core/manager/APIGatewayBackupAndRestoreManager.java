/*
 * Plain holder for an Elasticsearch client and an analytics data store client. It has getters and
 * setters and no logic of its own.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.core.datastore.AnalyticsDataStoreClient;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds the data store clients used for backup and restore.
 */
public class APIGatewayBackupAndRestoreManager {
	public static final String BEAN_NAME = "APIGatewayBackupAndRestoreManager";
	/**
	 * Because required is false, the field stays null when no matching bean can be injected; the
	 * setter can also set it.
	 */
	@Autowired(required = false)
	private ElasticsearchClient esClient;
	/**
	 * This field has no annotation, so only its setter assigns it.
	 */
	private AnalyticsDataStoreClient analyticsDSClient;

	public void setEsClient(ElasticsearchClient esClient) {
		this.esClient = esClient;
	}

	public void setAnalyticsDSClient(AnalyticsDataStoreClient analyticsDSClient) {
		this.analyticsDSClient = analyticsDSClient;
	}

	public ElasticsearchClient getEsClient() {
		return esClient;
	}

	public AnalyticsDataStoreClient getAnalyticsDSClient() {
		return analyticsDSClient;
	}

}
