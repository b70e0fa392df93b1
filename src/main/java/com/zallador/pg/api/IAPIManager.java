package com.zallador.pg.api;

import com.zallador.apigateway.api.model.APIResponseGatewayEndpoint;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.scope.APIPolicyIndex;
import com.zallador.pg.scope.ScopeResourceIndex;
import com.zallador.pg.service.IApiRuntimeManager;
import java.util.List;
import java.util.Map;

/**
 * Design-time access to the APIs of the gateway.
 */
public interface IAPIManager {

    GatewayAPI getApi(String apiId);

    List<String> getAllAPIIds();

    List<APIResponseGatewayEndpoint> getGatewayEndPointList(GatewayAPI api);

    String[] getGatewayEndPoints(GatewayAPI api) throws Exception;

    List<ScopeResourceIndex> getScopesForAPI(String apiId, String scopeName);

    IApiRuntimeManager getRuntimeServiceProvider();

    /**
     * Adds the global policies of the given map to the index of one resource method of the API.
     */
    void addGlobalPoliciesToAPI(Map<String, List<PolicyAction>> map, String apiId, String globalPolicyApiMethodKey,
            String resource, String method, APIPolicyIndex index);
}
