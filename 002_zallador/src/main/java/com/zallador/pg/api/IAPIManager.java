package com.zallador.pg.api;

import com.zallador.apigateway.api.model.APIResponseGatewayEndpoint;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.pg.scope.ScopeResourceIndex;
import java.util.List;

/**
 * Design-time access to the APIs of the gateway.
 */
public interface IAPIManager {

    GatewayAPI getApi(String apiId);

    List<String> getAllAPIIds();

    List<APIResponseGatewayEndpoint> getGatewayEndPointList(GatewayAPI api);

    String[] getGatewayEndPoints(GatewayAPI api) throws Exception;

    List<ScopeResourceIndex> getScopesForAPI(String apiId, String scopeName);
}
