package com.zallador.pg.util;

import java.util.Map;

import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;

/**
 * Tells the non-preemptive authentication case: the native service answered with an
 * authentication challenge (WWW-Authenticate) to a request that carried no credentials, so the
 * client is answered 401 and sends its credentials on the next try.
 */
public final class AuthHelper {

    private AuthHelper() {
    }

    public static boolean isNonPrempScenario(MessageContextUtils.ContextWrapper context) {
        return context != null && isNonPremp(context.getProperty(HttpUtils.RESPONSE_TRANSPORT_HEADERS),
                context.getProperty(HttpUtils.TRANSPORT_HEADERS));
    }

    public static boolean isNonPrempScenario(org.apache.axis2.context.MessageContext context) {
        return context != null && isNonPremp(context.getProperty(HttpUtils.RESPONSE_TRANSPORT_HEADERS),
                context.getProperty(HttpUtils.TRANSPORT_HEADERS));
    }

    @SuppressWarnings("unchecked")
    private static boolean isNonPremp(Object responseHeaders, Object transportHeaders) {
        if (!(transportHeaders instanceof Map)) {
            return false;
        }
        Map<String, Object> transport = (Map<String, Object>) transportHeaders;
        Object requestHeaders = transport.get(HttpUtils.WM_RESPONSE_TRANSPORT_HEADERS_MAP);
        if (!(requestHeaders instanceof Map)) {
            // no response has arrived yet
            return false;
        }
        Map<String, ?> response = responseHeaders instanceof Map ? (Map<String, ?>) responseHeaders : transport;
        String challenge = HttpUtils.getHeaderIgnoreCase(response, "WWW-Authenticate");
        String credentials = HttpUtils.getHeaderIgnoreCase((Map<String, ?>) requestHeaders, HttpUtils.AUTHORIZATION);
        return challenge != null && !challenge.trim().isEmpty() && (credentials == null || credentials.trim().isEmpty());
    }
}
