package com.zallador.apigateway.core.handlers;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.pg.config.ICreationHandler;

/**
 * Validation handler for API data
 */

public class APIValidationHandler implements ICreationHandler<GatewayAPI> {

    public static final String BEAN_NAME = "apiValidationHandler";

    /**
     * The API's scopes are checked against its definition before creation. A null API or null
     * definition skips the check.
     */
    @Override
    public void handlePreCreate(GatewayAPI obj) throws Exception {
        if(obj != null && obj.getApiDefinition() != null){
            obj.getApiDefinition().validateScopes(obj.getScopes());
        }
    }

    @Override
    public void handlePostCreate(GatewayAPI object) throws Exception {
        // List validation handler to be used as pre creation handler only
    }

    @Override
    public void handleDelete(GatewayAPI object) throws Exception {
        // List validation handler to be used as pre creation handler only
    }
}
