/*
 * Repository for assertion configurations, using inherited Elasticsearch operations and exposing
 * its bean name.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.policy.AssertionConfiguration;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class AssertionRepository extends GatewayElasticsearchRepository<AssertionConfiguration> {
    public static final String BEAN_NAME = "assertionRepository";
}
