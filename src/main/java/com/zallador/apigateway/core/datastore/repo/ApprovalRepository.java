package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.approval.model.ApprovalRequest;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

/**
 * DB layer for the approval request
 */
public class ApprovalRepository extends GatewayElasticsearchRepository<ApprovalRequest> {

}
