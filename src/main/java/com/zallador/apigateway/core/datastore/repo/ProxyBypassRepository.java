/*
 * Second repository for OutboundProxySettings records, set apart from
 * OutboundProxySettingsRepository only by its own bean name constant.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.administration.OutboundProxySettings;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class ProxyBypassRepository extends GatewayElasticsearchRepository<OutboundProxySettings>{
    public static final String BEAN_NAME = "proxyBypassRepository";
}
