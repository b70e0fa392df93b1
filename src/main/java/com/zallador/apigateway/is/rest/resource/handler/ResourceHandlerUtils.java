package com.zallador.apigateway.is.rest.resource.handler;

import com.zallador.apigateway.core.migration.transformation.APIGatewayVersionUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.app.b2b.server.Service;
import com.wm.net.HttpHeader;

public class ResourceHandlerUtils {
    private static final String APIGATEWAY = "apigateway";
    /**
     * An eagerly created singleton holding no state beyond the constant.
     */
    private static final ResourceHandlerUtils instance = new ResourceHandlerUtils();

    public static ResourceHandlerUtils getInstance() {
        return instance;
    }

    /**
     * Extract the version from the path segment following "apigateway" in the http request URL
     *
     * @return String version as returned by APIGatewayVersionUtils.  Returns null if version cannot be extracted
     */
    public String extractVersion() {
        HttpHeader header = Service.getHttpRequestHeader();

        // Without an HTTP request header, no version can be extracted.
        if (header == null) {
            return null;
        }

        String requestUrlStr = header.getRequestUrl();

        // For example, "/rest/apigateway/v1/apis" splits into "", "rest", "apigateway", "v1",
        // "apis", and "v1" is passed on. Trailing empty segments are dropped, so
        // "/rest/apigateway/" yields null.
        String[] splitUrl = requestUrlStr.split("/");

        String versionStr = null;
        String apigatewayStr = null;
        for (String part : splitUrl) {
            if (apigatewayStr != null) {
                versionStr = part;
                break;
            }

            // Only the first "apigateway" segment counts, and the segment right after it is taken
            // as the version.
            if (APIGATEWAY.equals(part)) {
                apigatewayStr = part;
            }
        }

        if (versionStr != null) {
            return getAPIGatewayVersionUtils().getAPIGatewayVersionString(versionStr);
        }

        return null;
    }

    /*
     * Get APIGatewayVersionUtils from the bean configuration on each call
     */
    public APIGatewayVersionUtils getAPIGatewayVersionUtils() {
        return (APIGatewayVersionUtils) BeanConfigUtil.getInstance().getBean("apiGatewayVersionUtils");
    }

}
