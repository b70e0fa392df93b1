/*
 * Contract for looking up, listing and updating scope mappings, and for resolving which
 * auth-server scopes map to a given API and API scope. updateGatewayScope returns the manager, so
 * calls can be chained.
 */
package com.zallador.apigateway.api.model.solution;

import com.zallador.apigateway.persistence.PersistenceHandler;

import java.util.Collection;
import java.util.List;

public interface IGatewayScopeManager {
    public final static String BEAN_NAME = "scopeManager";

    /**
     * Defaults to null, so callers must handle implementations that do not override it.
     */
    default PersistenceHandler.GatewayPersistenceHandler getPersistenceHandler(){
        return null;
    }

    GatewayScope getGatewayScope(String id);

    Collection<GatewayScope> getGatewayScopes();

    IGatewayScopeManager updateGatewayScope(GatewayScope gatewayScope);

    List<String> getMappedAuthServerScopeForAPiScope(String apiId, String apiScope);
}
