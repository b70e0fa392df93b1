package com.zallador.pg.config.endpoints;

import java.util.Map;

import org.apache.synapse.MessageContext;

import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.BaseUtils;

/**
 * Resolves what a call to a target endpoint uses: its URL, its HTTP method and the default
 * timeouts.
 */
public final class EndpointUtil {

    /**
     * Extended setting with the connect timeout (seconds) used when an endpoint sets none.
     */
    public static final String DEFAULT_CONNECT_TIMEOUT = "pg.endpoint.connectionTimeout";

    /**
     * Extended setting with the read timeout (seconds) used when an endpoint sets none.
     */
    public static final String DEFAULT_READ_TIMEOUT = "pg.endpoint.readTimeout";

    private static final long DEFAULT_TIMEOUT_SECONDS = 30L;

    private EndpointUtil() {
    }

    /**
     * Alias of the request's resource path inside its API (without the leading "/") with its query.
     */
    public static final String RESOURCE_PATH_ALIAS = "${sys:resource_path}";

    /**
     * Alias of the request's query, with its leading "?" (empty when there is none).
     */
    public static final String QUERY_STRING_ALIAS = "${sys:query_string}";

    /**
     * @return the address of the endpoint (else the message's "To" address) with the system aliases
     *         replaced from the request and each alias of the endpoint's alias map replaced by its value
     */
    public static String getProcessedURL(MessageContext messageContext, BaseEndpoint endpoint) {
        String url = null;
        if (endpoint != null && endpoint.getDefinition() != null) {
            url = endpoint.getDefinition().getAddress();
        }
        if (url == null && messageContext != null && messageContext.getTo() != null) {
            url = messageContext.getTo().getAddress();
        }
        Object match = messageContext == null ? null : messageContext.getProperty("client.request.url-parts");
        if (url != null && match instanceof ServiceFinderMatch) {
            String query = ((ServiceFinderMatch) match).getQueryOption(true);
            String resourcePath = ((ServiceFinderMatch) match).getResourcePath(false);
            url = url.replace(RESOURCE_PATH_ALIAS, resourcePath.substring(resourcePath.startsWith("/") ? 1 : 0) + query)
                    .replace(QUERY_STRING_ALIAS, query);
        }
        if (url == null || endpoint == null) {
            return url;
        }
        for (Map.Entry<String, String> alias : endpoint.getAliasValuesMap().entrySet()) {
            if (alias.getKey() != null && !alias.getKey().isEmpty() && alias.getValue() != null) {
                url = url.replace(alias.getKey(), alias.getValue());
            }
        }
        return url;
    }

    /**
     * @return the method the endpoint sets, else the method of the incoming request, else GET
     */
    public static MethodType getHttpMethod(RestMessageContext messageContext, BaseEndpoint endpoint) {
        if (endpoint != null && endpoint.getHttpMethod() != null) {
            return endpoint.getHttpMethod();
        }
        String method = messageContext == null ? null : messageContext.getMethodType();
        if (method != null) {
            for (MethodType type : MethodType.values()) {
                if (type.name().equalsIgnoreCase(method.trim())) {
                    return type;
                }
            }
        }
        return MethodType.GET;
    }

    /**
     * @return the default connect timeout in milliseconds (30 seconds unless set)
     */
    public static long getDefaultConnectTimeout() {
        return getLongSetting(DEFAULT_CONNECT_TIMEOUT);
    }

    /**
     * @return the default read timeout in milliseconds (30 seconds unless set)
     */
    public static long getDefaultReadTimeout() {
        return getLongSetting(DEFAULT_READ_TIMEOUT);
    }

    private static long getLongSetting(String name) {
        Object value = BaseUtils.getConfigurationPropertyValue("extended", name);
        long seconds = DEFAULT_TIMEOUT_SECONDS;
        if (value != null && !value.toString().trim().isEmpty()) {
            try {
                seconds = Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                seconds = DEFAULT_TIMEOUT_SECONDS;
            }
        }
        return seconds * 1000L;
    }
}
