package com.zallador.pg.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.synapse.MessageContext;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.pg.rest.RestMessageContext;

/**
 * HTTP helpers of the runtime: the request and response headers of a message, query parameters,
 * the Authorization header and Basic credentials, HTTP status and WSDL/XSD request URLs.
 * <p>
 * The transport headers of a message are kept in its "TRANSPORT_HEADERS" property: the request
 * headers until a response arrives, then the response headers with the request headers nested
 * under {@value #WM_RESPONSE_TRANSPORT_HEADERS_MAP}.
 */
public class HttpUtils extends Utils {

    public static final String TRANSPORT_HEADERS = "TRANSPORT_HEADERS";

    public static final String RESPONSE_TRANSPORT_HEADERS = "RESPONSE_TRANSPORT_HEADERS";

    public static final String WM_RESPONSE_TRANSPORT_HEADERS_MAP = "WM_RESPONSE_TRANSPORT_HEADERS_MAP";

    public static final String TRANSPORT_IN_URL = "TransportInURL";

    public static final String AUTHORIZATION = "Authorization";

    public static final String MASK = "********";

    /**
     * Hop-by-hop and framing headers that are not passed on from one connection to the next.
     */
    private static final Set<String> UNNECESSARY_HEADERS = new HashSet<>(Arrays.asList("connection", "keep-alive",
            "proxy-connection", "transfer-encoding", "te", "trailer", "upgrade", "content-length", "date", "server",
            WM_RESPONSE_TRANSPORT_HEADERS_MAP.toLowerCase(Locale.ROOT)));

    /**
     * Headers whose values are not written into the events of an invocation.
     */
    private static final Set<String> MASKED_HEADERS = new HashSet<>(Arrays.asList("authorization",
            "proxy-authorization", "cookie", "set-cookie", "x-gateway-apikey"));

    protected HttpUtils() {
    }

    /**
     * @return the live request header map of the message (created when missing)
     */
    public static Map<String, String> getRequestHeaders(MessageContext msgCtx) {
        Object headers = MessageContextUtils.getProperty(msgCtx, TRANSPORT_HEADERS);
        Map<String, String> result = requestHeadersOf(headers);
        if (result == null) {
            result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            MessageContextUtils.setProperty(msgCtx, TRANSPORT_HEADERS, result);
        }
        return result;
    }

    public static Map<String, String> getRequestHeaders(org.apache.axis2.context.MessageContext msgCtx) {
        Map<String, String> result = requestHeadersOf(msgCtx.getProperty(TRANSPORT_HEADERS));
        if (result == null) {
            result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            msgCtx.setProperty(TRANSPORT_HEADERS, result);
        }
        return result;
    }

    /**
     * @return the request headers of the message (same as {@link #getRequestHeaders})
     */
    public static Map<String, String> getHeaders(MessageContext msgCtx) {
        return getRequestHeaders(msgCtx);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> requestHeadersOf(Object headers) {
        if (!(headers instanceof Map)) {
            return null;
        }
        Object nested = ((Map<Object, Object>) headers).get(WM_RESPONSE_TRANSPORT_HEADERS_MAP);
        return nested instanceof Map ? (Map<String, String>) nested : (Map<String, String>) headers;
    }

    /**
     * @return the live response header map of the message (created when there is none yet)
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getResponseHeaders(MessageContext msgCtx) {
        Object response = MessageContextUtils.getProperty(msgCtx, RESPONSE_TRANSPORT_HEADERS);
        if (response instanceof Map) {
            return (Map<String, String>) response;
        }
        Object headers = MessageContextUtils.getProperty(msgCtx, TRANSPORT_HEADERS);
        if (headers instanceof Map && ((Map<Object, Object>) headers).containsKey(WM_RESPONSE_TRANSPORT_HEADERS_MAP)) {
            return (Map<String, String>) headers;
        }
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        MessageContextUtils.setProperty(msgCtx, RESPONSE_TRANSPORT_HEADERS, result);
        return result;
    }

    /**
     * @return the value of the header (name in any case), else the default
     */
    public static String getHeaderValue(Map<String, ?> headers, String name, String defaultValue) {
        String value = getHeaderIgnoreCase(headers, name);
        return value == null ? defaultValue : value;
    }

    /**
     * @return the value of the header (name in any case) as text, or null
     */
    public static String getHeaderIgnoreCase(Map<String, ?> headers, String name) {
        if (headers == null || name == null) {
            return null;
        }
        Object value = headers.get(name);
        if (value == null) {
            for (Map.Entry<String, ?> header : headers.entrySet()) {
                if (name.equalsIgnoreCase(header.getKey())) {
                    value = header.getValue();
                    break;
                }
            }
        }
        return value == null ? null : value.toString();
    }

    /**
     * Removes the header, whatever the case of its name.
     */
    public static void removeHeader(Map<String, ?> headers, String name) {
        if (headers == null || name == null) {
            return;
        }
        headers.entrySet().removeIf(header -> name.equalsIgnoreCase(header.getKey()));
    }

    /**
     * Removes the hop-by-hop and framing headers (Connection, Transfer-Encoding, Content-Length,
     * ...) that are not passed on to the next connection.
     */
    public static void removeUnNecessaryTransportHeaders(Map<String, ?> headers) {
        if (headers == null) {
            return;
        }
        for (Iterator<String> names = headers.keySet().iterator(); names.hasNext();) {
            String name = names.next();
            if (name != null && UNNECESSARY_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
                names.remove();
            }
        }
    }

    /**
     * @return a copy of the headers for an invocation event: the hop-by-hop headers left out and
     *         credentials (Authorization, cookies, API key) masked
     */
    public static Map<String, String> maskUnNecessaryTransportHeadersForSIE(Map<String, ?> headers) {
        Map<String, String> result = new LinkedHashMap<>();
        if (headers == null) {
            return result;
        }
        for (Map.Entry<String, ?> header : headers.entrySet()) {
            String name = header.getKey();
            if (name == null || UNNECESSARY_HEADERS.contains(name.toLowerCase(Locale.ROOT))
                    || header.getValue() instanceof Map) {
                continue;
            }
            boolean masked = MASKED_HEADERS.contains(name.toLowerCase(Locale.ROOT));
            result.put(name, masked ? MASK : String.valueOf(header.getValue()));
        }
        return result;
    }

    /**
     * @return the Authorization header of the request, or null
     */
    public static String getAuthorizationHeader(MessageContext msgCtx) {
        return getHeaderIgnoreCase(getRequestHeaders(msgCtx), AUTHORIZATION);
    }

    /**
     * @return the user and password of a Basic Authorization header, or null when the header is
     *         not a valid Basic one
     */
    public static UsernamePassword getUserAndPassword(String authHeader) {
        if (authHeader == null) {
            return null;
        }
        String value = authHeader.trim();
        if (value.length() < 6 || !value.substring(0, 6).equalsIgnoreCase("Basic ")) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(value.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        return new UsernamePassword(decoded.substring(0, colon), decoded.substring(colon + 1));
    }

    /**
     * @return the user of the Basic Authorization header of the message, else the user of the
     *         current invocation
     */
    public static String getHttpUser(org.apache.axis2.context.MessageContext msgCtx) {
        UsernamePassword credentials = getUserAndPassword(
                getHeaderIgnoreCase(getRequestHeaders(msgCtx), AUTHORIZATION));
        return credentials != null ? credentials.getUserName() : getCurrentUser();
    }

    /**
     * @return the value of a WWW-Authenticate header asking for the given kinds of credentials
     *         (Basic for HTTP basic authentication, Bearer for tokens, Negotiate for Kerberos)
     */
    public static String buildAuthenticateRealm(List<IdentifierType> identifierTypes) {
        StringBuilder value = new StringBuilder();
        if (identifierTypes != null) {
            for (IdentifierType type : identifierTypes) {
                String scheme;
                if (type == IdentifierType.httpBasicAuth) {
                    scheme = "Basic";
                } else if (type == IdentifierType.kerberosToken) {
                    scheme = "Negotiate";
                } else if (type == IdentifierType.token || type == IdentifierType.jwtClaims
                        || type == IdentifierType.openIdClaims) {
                    scheme = "Bearer";
                } else {
                    continue;
                }
                if (value.indexOf(scheme) >= 0) {
                    continue;
                }
                if (value.length() > 0) {
                    value.append(", ");
                }
                value.append(scheme).append(" realm=\"API Gateway\"");
            }
        }
        return value.length() == 0 ? "Basic realm=\"API Gateway\"" : value.toString();
    }

    /**
     * Sets the HTTP status of the message's response (the reason phrase may be null).
     */
    public static void setHttpStatus(MessageContext msgCtx, String statusCode, String statusMessage) {
        int code;
        try {
            code = Integer.parseInt(statusCode.trim());
        } catch (RuntimeException e) {
            code = 500;
        }
        setStatus(msgCtx, code, statusMessage);
    }

    /**
     * Sets the HTTP status code of the message's response.
     */
    public static void setErrorCode(MessageContext msgCtx, int statusCode) {
        setStatus(msgCtx, statusCode, null);
    }

    private static void setStatus(MessageContext msgCtx, int code, String message) {
        msgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, code);
        msgCtx.setProperty("HTTP_SC", code);
        if (message != null) {
            msgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, message);
        }
        // A REST message's status also goes on the client's response (at its end only statuses from 300 up are written).
        if (msgCtx instanceof RestMessageContext && ((RestMessageContext) msgCtx).getResponseSetter() != null) {
            String reason = message != null ? message : HttpStatus.getStatusText(code);
            ((RestMessageContext) msgCtx).getResponseSetter().accept(code, reason == null ? "" : reason);
        }
        org.apache.axis2.context.MessageContext axis2Ctx = MessageContextUtils.getAxis2Context(msgCtx);
        if (axis2Ctx != null) {
            axis2Ctx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, code);
            axis2Ctx.setProperty("HTTP_SC", code);
            if (message != null) {
                axis2Ctx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, message);
            }
        }
    }

    /**
     * @return the parameters of a query ("a=1&amp;b=2", with or without a leading '?'), decoded;
     *         for a repeated name the first value is kept
     */
    public static Map<String, String> getQueryParametersFromQueryPart(String queryPart) {
        Map<String, String> result = new LinkedHashMap<>();
        if (queryPart == null) {
            return result;
        }
        String query = queryPart.startsWith("?") ? queryPart.substring(1) : queryPart;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            result.putIfAbsent(name, value);
        }
        return result;
    }

    /**
     * @return the query parameters of the request URL of the message
     */
    public static Map<String, String> getQueryParametersMap(MessageContext msgCtx) {
        return getQueryParametersFromQueryPart(getQueryString(msgCtx));
    }

    /**
     * @return the query of the request URL of the message (without '?'), or null
     */
    protected static String getQueryString(MessageContext msgCtx) {
        Object url = MessageContextUtils.getProperty(msgCtx, TRANSPORT_IN_URL);
        if (url == null) {
            return null;
        }
        String text = url.toString();
        int index = text.indexOf('?');
        return index < 0 ? null : text.substring(index + 1);
    }

    protected static String decode(String value) {
        try {
            return URLDecoder.decode(value, getAPIGatewayCharsetEncoding());
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    /**
     * @return true for a WSDL request ("...?wsdl", any case)
     */
    public static boolean isWSDLRequest(String requestURL) {
        String query = queryOf(requestURL);
        return query != null && query.equalsIgnoreCase("wsdl");
    }

    /**
     * @return true for the request of a WSDL imported by the WSDL of a service ("...?wsdl=NAME")
     */
    public static boolean isSubsequentWSDLRequest(String requestURL) {
        String query = queryOf(requestURL);
        return query != null && query.toLowerCase(Locale.ROOT).startsWith("wsdl=");
    }

    /**
     * @return true for the request of a schema of a service ("...?xsd=NAME")
     */
    public static boolean isXSDRequest(String requestURL) {
        String query = queryOf(requestURL);
        return query != null && query.toLowerCase(Locale.ROOT).startsWith("xsd=");
    }

    private static String queryOf(String requestURL) {
        if (requestURL == null) {
            return null;
        }
        int index = requestURL.indexOf('?');
        return index < 0 ? null : requestURL.substring(index + 1).trim();
    }
}
