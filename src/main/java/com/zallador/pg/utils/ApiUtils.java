package com.zallador.pg.utils;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.rest.RestAPI;

/**
 * Helpers over the definition of an API.
 */
public final class ApiUtils {

    private ApiUtils() {
    }

    /**
     * @return the base path of a REST API without its leading and trailing slashes; the API name
     *         when the API has no base path
     */
    public static String getBasePathFromAPI(GatewayAPI api) {
        if (api == null) {
            return null;
        }
        if (api.getApiDefinition() instanceof RestAPI) {
            String basePath = Utils.removeLeadingAndTrailingSlash(((RestAPI) api.getApiDefinition()).getBasePath());
            if (basePath != null && !basePath.isEmpty()) {
                return basePath;
            }
        }
        return api.getApiName();
    }
}
