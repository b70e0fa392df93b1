/*
 * Repository whose records are TransactionResponse objects, adding no members to the inherited
 * behaviour.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.event.TransactionResponse;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class TransactionRepository extends GatewayElasticsearchRepository<TransactionResponse> {

}
