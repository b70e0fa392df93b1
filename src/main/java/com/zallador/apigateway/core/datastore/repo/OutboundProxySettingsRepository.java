/*
 * Repository for OutboundProxySettings records; its only addition to the inherited behaviour is a
 * public bean name constant.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.administration.OutboundProxySettings;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

public class OutboundProxySettingsRepository extends GatewayElasticsearchRepository<OutboundProxySettings> {
    public static final String BEAN_NAME = "outboundProxySettingsRepository";
}
