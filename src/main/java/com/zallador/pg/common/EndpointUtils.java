package com.zallador.pg.common;

import com.zallador.pg.utils.EncodingUtils;

/**
 * Paths of the gateway endpoints of APIs.
 */
public final class EndpointUtils {

    private EndpointUtils() {
    }

    /**
     * @return the path of an API below a gateway base URL: "/[prefix/]name[/version]", each part
     *         URL-encoded (the slashes of the prefix kept)
     */
    public static String getApiEndpoint(String apiName, String apiVersion, String endpointPrefix) {
        StringBuilder path = new StringBuilder("/");
        if (endpointPrefix != null && !endpointPrefix.trim().isEmpty()) {
            String prefix = endpointPrefix.trim().replaceAll("^/+|/+$", "");
            if (!prefix.isEmpty()) {
                path.append(EncodingUtils.encodeUrl(prefix).replace("%2F", "/")).append('/');
            }
        }
        path.append(EncodingUtils.encodeUrl(apiName == null ? "" : apiName));
        if (apiVersion != null && !apiVersion.isEmpty()) {
            path.append('/').append(EncodingUtils.encodeUrl(apiVersion));
        }
        return path.toString();
    }
}
