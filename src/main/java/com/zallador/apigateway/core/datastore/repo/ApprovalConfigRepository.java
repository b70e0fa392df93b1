package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.approval.model.ApprovalConfiguration;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

/**
 * DB layer for the approval configuration
 */
public class ApprovalConfigRepository extends GatewayElasticsearchRepository<ApprovalConfiguration> {

}
