/*
 * Declares the Elasticsearch-backed repository that stores Webhook documents, and the bean name it
 * is registered under.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;
import com.zallador.apigateway.webhook.Webhook;

/**
 * ElasticSearch Persistence repository implementation for Webhooks
 *
 */

public class WebhookRepository extends GatewayElasticsearchRepository<Webhook> {

    public static final String BEAN_NAME = "webhookRepository";

}
