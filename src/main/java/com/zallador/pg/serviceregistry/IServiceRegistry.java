package com.zallador.pg.serviceregistry;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.alias.ServiceRegistryModel;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.Endpoints;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishInfo;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishResponse;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryUnpublishResponse;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;

import java.util.List;

/**
 * A service registry (Eureka, Consul) to which the gateway endpoints of APIs are published.
 */
public interface IServiceRegistry {

    ServiceRegistryModel getServiceRegistryModel();

    /**
     * Registers the endpoints of the publish info: the SUSPENDED ones when republishing, otherwise
     * every endpoint not yet PUBLISHED. Endpoint and publish info statuses are updated in place.
     */
    ServiceRegistryPublishResponse registerService(GatewayAPI api, ServiceRegistryPublishInfo publishInfo, boolean republishSuspended);

    /**
     * Deregisters the PUBLISHED endpoints of the publish info. When suspending they become
     * SUSPENDED (to be republished later); otherwise all endpoints become NEW.
     */
    ServiceRegistryUnpublishResponse unRegisterService(GatewayAPI api, ServiceRegistryPublishInfo publishInfo, boolean suspend);

    /**
     * Registers one endpoint and marks it PUBLISHED.
     *
     * @return null on success, otherwise the reason of the failure
     */
    String registerEndpoint(GatewayAPI api, Endpoints endpoint);

    /**
     * Deregisters one endpoint; its status is left to the caller.
     *
     * @return null on success, otherwise the reason of the failure
     */
    String deregisterEndpoint(GatewayAPI api, Endpoints endpoint);

    /**
     * Calls the discovery URL of the endpoint.
     *
     * @return the "host:port" of each instance the registry lists
     */
    List<String> discoverEndpoint(BaseEndpoint endpoint) throws Exception;
}
