/*
 * Repository for Rule records; it adds only a public bean name constant to the inherited
 * behaviour.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.rule.Rule;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class RuleRepository extends GatewayElasticsearchRepository<Rule> {
    public static final String BEAN_NAME = "ruleRepository";
}
