/*
 * Repository for TransactionEvent records, adding no members to the inherited behaviour.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.event.TransactionEvent;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class TransactionEventRepository extends GatewayElasticsearchRepository<TransactionEvent> {

}
