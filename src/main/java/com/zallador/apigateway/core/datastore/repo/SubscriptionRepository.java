/*
 * Repository for Subscriptions records, adding no members to the inherited behaviour.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;
import com.zallador.apigateway.packages.Subscriptions;

public class SubscriptionRepository extends GatewayElasticsearchRepository<Subscriptions> {

}
