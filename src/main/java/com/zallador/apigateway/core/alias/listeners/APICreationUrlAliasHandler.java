/*
 * Keeps URL aliases in step with a gateway API's lifecycle. Before an API is created, it rejects
 * an API that has gateway endpoints when its name or version holds characters not allowed in
 * aliases. It then asks the URL aliases manager for the alias operations implied by the API and
 * runs each one. Each non-delete result is written back into the API's gateway endpoint map unless
 * the endpoint name is a global alias. On delete it removes every alias the manager links to the
 * API id; the manager is looked up from the bean registry on every call.
 */
package com.zallador.apigateway.core.alias.listeners;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.core.alias.UrlAliasOperation;
import com.zallador.apigateway.core.manager.URLAliasesManager;
import com.zallador.pg.config.ICreationHandler;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Collection;

/**
 * Handler invoked during {@link com.zallador.apigateway.api.model.GatewayAPI} create, delete operations.
 */
public class APICreationUrlAliasHandler implements ICreationHandler<GatewayAPI> {

    public static final String BEAN_NAME = "UrlAliasAPICreationHandler";

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(APICreationUrlAliasHandler.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final PGLogger logger = LOG_RES.logger();

    @Override
    public void handlePreCreate(GatewayAPI api) throws Exception {
        final URLAliasesManager urlAliasesManager = (URLAliasesManager) BeanConfigUtil.getInstance().getBean("urlAliasesManager");

        // The name/version check applies only when the API declares gateway endpoints; an API
        // without endpoints skips it.
        if (api.getGatewayEndpoints() != null && !api.getGatewayEndpoints().isEmpty() && (URLAliasesManager.hasInvalidUrlAliasChars(api.getApiName(), true) || URLAliasesManager.hasInvalidUrlAliasChars(api.getApiVersion(), true))) {
            throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0195"));
        }

        try {
            // Global alias ids are read once before the loop, so aliases created inside the loop
            // are not counted as global.
            Collection<String> globalUrlAliasIds = urlAliasesManager.getGlobalUrlAliasIds();

            for (UrlAliasOperation urlAliasOperation : urlAliasesManager.getUrlAliasOperationsForApi(api)) {
                // Operations run in the order the manager returns them; an exception from one
                // stops the ones after it.
                urlAliasesManager.executeUrlAliasOperation(urlAliasOperation);

                // Add url aliases that are not global ones to the gateway endpoints in API object.
                if (urlAliasOperation.getOperationType() != UrlAliasOperation.OperationType.DELETE) {
                    String gatewayEndpointName = urlAliasOperation.getGatewayEndpointName();
                    String normalizedGatewayEndpoint = urlAliasOperation.getNormalizedGatewayEndpoint();
                    // An endpoint whose name is a global alias id is left out of the API's
                    // endpoint map.
                    if (!globalUrlAliasIds.contains(gatewayEndpointName)) {
                        api.getGatewayEndpoints().put(gatewayEndpointName, normalizedGatewayEndpoint);
                    }
                }
            }

        } catch (BadRequestException e) {
            // Bad-request failures are logged and rethrown so the caller still sees them; other
            // exceptions propagate without being logged here.
            logger.errorStackTrace(e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public void handlePostCreate(GatewayAPI entity) throws Exception {

    }

    @Override
    public void handleDelete(GatewayAPI api) throws Exception {

        final URLAliasesManager urlAliasesManager = (URLAliasesManager) BeanConfigUtil.getInstance().getBean("urlAliasesManager");

        Collection<String> urlAliasIdsForApi = urlAliasesManager.getUrlAliasIdsForApi(api.getId());
        // Aliases are deleted one by one; an exception from delete ends the loop and leaves the
        // remaining aliases in place.
        for (String urlAliasId : urlAliasIdsForApi) {
            urlAliasesManager.delete(urlAliasId);
        }
    }
}
