/*
 * Repository for access profiles that adds nothing to the inherited Elasticsearch operations.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class AccessProfileRepository extends GatewayElasticsearchRepository<AccessProfile>{

}
