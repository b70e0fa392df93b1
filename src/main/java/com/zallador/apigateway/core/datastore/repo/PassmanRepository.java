/*
 * Repository for PassmanData records, adding no members to the inherited behaviour.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.administration.PassmanData;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class PassmanRepository extends GatewayElasticsearchRepository<PassmanData> {

}
