package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.jms.JNDIProviderAlias;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

/** DB layer for the Alias of JNDI Provider alias.
 *
 */
public class JNDISettingsRepository extends GatewayElasticsearchRepository<JNDIProviderAlias> {

}
