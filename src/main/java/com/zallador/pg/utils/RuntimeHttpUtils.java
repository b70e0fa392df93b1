package com.zallador.pg.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.synapse.MessageContext;

import com.zallador.apigateway.api.model.Enforcement;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.rest.ScopableObject;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.policy.PolicyObjectProvider;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.Service;

/**
 * HTTP helpers of the gateway runtime on top of {@link HttpUtils}: request checks, cookies, query
 * strings, default ports, load balancer URLs and the policies of an API.
 */
public class RuntimeHttpUtils extends HttpUtils {

    /**
     * Template keys of the policy actions that count events of an API over an interval (their
     * presence makes the API keep aggregates).
     */
    private static final Set<String> LMT_TEMPLATE_KEYS = new HashSet<>(Arrays.asList("throttle", "monitorSLA",
            "monitorServicePerformance"));

    /**
     * Request headers that are not passed on to the native service.
     */
    private static final Set<String> NOT_PERMISSIBLE_REQUEST_HEADERS = new HashSet<>(Arrays.asList("host",
            "content-length", "connection", "keep-alive", "proxy-connection", "transfer-encoding", "te", "trailer",
            "upgrade", WM_RESPONSE_TRANSPORT_HEADERS_MAP.toLowerCase(Locale.ROOT)));

    /**
     * A Host header value: a host name, an IPv4 address or a bracketed IPv6 address, with an
     * optional port.
     */
    private static final Pattern HOST_HEADER = Pattern
            .compile("^(\\[[0-9A-Fa-f:.]+\\]|[A-Za-z0-9._~%-]+)(:[0-9]{1,5})?$");

    private static final Pattern COOKIE_PATH = Pattern.compile("(?i)(;\\s*path\\s*=)[^;]*");

    protected RuntimeHttpUtils() {
    }

    /**
     * @return the load balancer URLs configured under the key ("httpUrls", "httpsUrls", ...)
     */
    public static String[] getLoadBalancer(String key) {
        return CommonUtils.getLoadBalancer(key);
    }

    /**
     * Adds, for each policy of the objects (API, scopes), the policy id and the actions of the
     * policy to the map. Policies that are not known are left out.
     */
    public static void getPolicyActionsFromScope(Map<String, List<PolicyAction>> map,
            List<? extends ScopableObject> objects) {
        if (map == null || objects == null) {
            return;
        }
        PolicyObjectProvider provider = getPolicyObjectProvider();
        for (ScopableObject object : objects) {
            if (object == null || object.getPolicies() == null) {
                continue;
            }
            for (String policyId : object.getPolicies()) {
                Policy policy = provider.getPolicyFromCache(policyId);
                if (policy == null) {
                    continue;
                }
                List<PolicyAction> actions = map.computeIfAbsent(policyId, k -> new ArrayList<>());
                for (PolicyAction action : getPolicyActions(policy, provider)) {
                    if (!actions.contains(action)) {
                        actions.add(action);
                    }
                }
            }
        }
    }

    private static List<PolicyAction> getPolicyActions(Policy policy, PolicyObjectProvider provider) {
        List<PolicyAction> actions = new ArrayList<>();
        if (policy.getPolicyEnforcements() == null) {
            return actions;
        }
        for (PolicyEnforcements stage : policy.getPolicyEnforcements()) {
            if (stage.getEnforcements() == null) {
                continue;
            }
            for (Enforcement enforcement : stage.getEnforcements()) {
                PolicyAction action = provider.getPolicyActionFromCache(enforcement.getEnforcementObjectId());
                if (action != null) {
                    actions.add(action);
                }
            }
        }
        return actions;
    }

    /**
     * @return the transports (e.g. "http", "https", "jms") the policies of the API expose it on,
     *         read from the "protocol" parameter of the actions of the given templates; a JMS
     *         action without that parameter gives "jms"
     */
    public static Collection<String> getTransportsForAPI(GatewayAPI api, String[] templateKeys) {
        Set<String> transports = new LinkedHashSet<>();
        if (api == null || api.getPolicies() == null || templateKeys == null) {
            return transports;
        }
        List<String> keys = Arrays.asList(templateKeys);
        PolicyObjectProvider provider = getPolicyObjectProvider();
        for (String policyId : api.getPolicies()) {
            Policy policy = provider.getPolicyFromCache(policyId);
            if (policy == null) {
                continue;
            }
            for (PolicyAction action : getPolicyActions(policy, provider)) {
                if (!keys.contains(action.getTemplateKey())) {
                    continue;
                }
                boolean found = false;
                if (action.getParameters() != null) {
                    for (PolicyActionParameter parameter : action.getParameters()) {
                        if ("protocol".equals(parameter.getTemplateKey()) && parameter.getValues() != null) {
                            for (String value : parameter.getValues()) {
                                if (value != null && !value.trim().isEmpty()) {
                                    transports.add(value.trim().toLowerCase(Locale.ROOT));
                                    found = true;
                                }
                            }
                        }
                    }
                }
                if (!found && action.getTemplateKey().toLowerCase(Locale.ROOT).contains("jms")) {
                    transports.add("jms");
                }
            }
        }
        return transports;
    }

    /**
     * @return true for the actions that count events over an interval (throttling, SLA and
     *         performance monitoring)
     */
    public static boolean isLMTPolicy(PolicyAction action) {
        return action != null && LMT_TEMPLATE_KEYS.contains(action.getTemplateKey());
    }

    /**
     * @return "name_version" of the API, or null
     */
    public static String getServiceNameWithVersion(GatewayAPI api) {
        return api == null ? null : VersioningUtils.getServiceNameWithVersion(api.getApiName(), api.getApiVersion());
    }

    public static String getServiceNameWithVersion(Service service) {
        return VersioningUtils.getServiceNameWithVersion(service);
    }

    /**
     * @return true when the response is sent in chunks (Transfer-Encoding: chunked)
     */
    public static boolean isChunkedResponse(MessageContext msgCtx) {
        String encoding = getHeaderIgnoreCase(getResponseHeaders(msgCtx), "Transfer-Encoding");
        return encoding != null && encoding.toLowerCase(Locale.ROOT).contains("chunked");
    }

    /**
     * Checks the Host header of the request: when present it must be a host name or address
     * with an optional port.
     *
     * @throws BadRequestException when the Host header is malformed
     */
    public static void validateHostHeader(RestMessageContext msgCtx) {
        String host = getHeaderIgnoreCase(getRequestHeaders(msgCtx), "Host");
        if (host == null) {
            return;
        }
        Matcher matcher = HOST_HEADER.matcher(host.trim());
        boolean valid = matcher.matches();
        if (valid && matcher.group(2) != null) {
            valid = Integer.parseInt(matcher.group(2).substring(1)) <= 65535;
        }
        if (!valid) {
            throw new BadRequestException("Invalid Host header: " + host);
        }
    }

    /**
     * @return the Set-Cookie value with its Path set to the gateway path of the invoked API
     *         ("/directive/apiName/apiVersion"); unchanged when the API or the path cannot be told
     */
    public static String adjustCookiePath(MessageContext msgCtx, String cookie) {
        if (cookie == null) {
            return null;
        }
        Service service = MessageContextUtils.getService(msgCtx);
        Object url = MessageContextUtils.getProperty(msgCtx, TRANSPORT_IN_URL);
        if (service == null || url == null) {
            return cookie;
        }
        String path = removeLeadingAndTrailingSlash(url.toString().split("\\?", 2)[0]);
        String directive = path.isEmpty() ? "gateway" : path.split("/", 2)[0];
        StringBuilder gatewayPath = new StringBuilder("/").append(directive).append('/')
                .append(encode(service.getApiName()));
        if (service.getApiVersion() != null && !service.getApiVersion().isEmpty()) {
            gatewayPath.append('/').append(encode(service.getApiVersion()));
        }
        Matcher matcher = COOKIE_PATH.matcher(cookie);
        if (matcher.find()) {
            return matcher.replaceFirst(Matcher.quoteReplacement(matcher.group(1) + gatewayPath));
        }
        return cookie + "; Path=" + gatewayPath;
    }

    /**
     * @return false for the headers that are not passed on to the native service (Host,
     *         Content-Length and the hop-by-hop headers)
     */
    public static boolean isPermissibleRequestHeader(String name) {
        return name != null && !NOT_PERMISSIBLE_REQUEST_HEADERS.contains(name.toLowerCase(Locale.ROOT));
    }

    /**
     * @return the query string ("a=1&amp;b=2", URL-encoded in the gateway charset) of the
     *         parameters; a value that is an array or a collection gives one pair per element
     */
    public static String getQueryPart(Map<String, ?> queryMap, MessageContext msgCtx) {
        StringBuilder query = new StringBuilder();
        if (queryMap == null) {
            return query.toString();
        }
        for (Map.Entry<String, ?> entry : queryMap.entrySet()) {
            Object value = entry.getValue();
            Collection<?> values;
            if (value instanceof Object[]) {
                values = Arrays.asList((Object[]) value);
            } else if (value instanceof Collection) {
                values = (Collection<?>) value;
            } else {
                values = java.util.Collections.singletonList(value);
            }
            for (Object each : values) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(encode(entry.getKey()));
                if (each != null) {
                    query.append('=').append(encode(each.toString()));
                }
            }
        }
        return query.toString();
    }

    /**
     * @return the query parameters of the request: a name given once maps to its value, a
     *         repeated name to the array of its values
     */
    public static Map<String, Object> getRepeatQueryParametersMap(MessageContext msgCtx) {
        Map<String, Object> result = new LinkedHashMap<>();
        String query = getQueryString(msgCtx);
        if (query == null) {
            return result;
        }
        Map<String, List<String>> all = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            all.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        for (Map.Entry<String, List<String>> entry : all.entrySet()) {
            List<String> values = entry.getValue();
            result.put(entry.getKey(), values.size() == 1 ? values.get(0) : values.toArray(new String[0]));
        }
        return result;
    }

    /**
     * @return the default port of the scheme (80 for http and ws, 443 for https and wss), -1 when
     *         unknown
     */
    public static int getDefaultPort(String scheme) {
        if (scheme == null) {
            return -1;
        }
        switch (scheme.toLowerCase(Locale.ROOT)) {
        case "http":
        case "ws":
            return 80;
        case "https":
        case "wss":
            return 443;
        case "ftp":
            return 21;
        case "smtp":
            return 25;
        case "ldap":
            return 389;
        case "ldaps":
            return 636;
        default:
            return -1;
        }
    }

    /**
     * @return the user of a Basic Authorization header, or null
     */
    public static String getUser(String authHeader) {
        UsernamePassword credentials = getUserAndPassword(authHeader);
        return credentials == null ? null : credentials.getUserName();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, getAPIGatewayCharsetEncoding()).replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static PolicyObjectProvider getPolicyObjectProvider() {
        return (PolicyObjectProvider) ConfigProvider.getInstance().getBeanProvider().getBean("policyObjectProvider");
    }
}
