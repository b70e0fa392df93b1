package com.zallador.pg.common;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;
import com.zallador.apigateway.api.model.APIResponse;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.rest.Model;
import com.zallador.apigateway.api.model.rest.Property;
import com.zallador.apigateway.api.model.rest.StringSchemaProperty;
import com.zallador.apigateway.api.model.rest.openapi.schema.Schema;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.BaseUtils;

/**
 * Helpers of the design time and the runtime: dates, API responses, API types, schema conversion,
 * load balancer URLs, referenced files, XML, mock response aliases and callback URLs.
 */
public class CommonUtils extends BaseCommonUtils {

    /**
     * Format of the dates the gateway stores (creation, modification, expiry), always in GMT.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss z";

    /**
     * Separates the HTTP method from the encoded client callback URL in the path of a callback
     * request, e.g. ".../POST__MethodType__&lt;encoded URL&gt;".
     */
    public static final String METHOD_TYPE_SEPARATOR = "__MethodType__";

    private static final String API_NOT_FOUND = "0001.0003";

    private static final Pattern ALIAS = Pattern.compile("\\$\\{request\\.(headers|query|path|payload)(?:\\.([^}]*))?\\}");

    private static final Pattern JSON_PATH = Pattern.compile("jsonPath\\[(.*)\\]");

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    protected CommonUtils() {
    }

    public static String getDateFormat() {
        return DATE_FORMAT;
    }

    /**
     * @return the current time in the gateway date format (GMT)
     */
    public static String getFormattedDate() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    /**
     * Fills a successful response for the API.
     */
    public static void setAPIResponse(String apiId, APIResponse response, GatewayAPI api) {
        setAPIResponse(apiId, response, api, false);
    }

    /**
     * Fills a successful response for the API.
     *
     * @param restrictViewAsset true to have the response show the API without its absolute
     *                          properties
     */
    public static void setAPIResponse(String apiId, APIResponse response, GatewayAPI api,
            boolean restrictViewAsset) {
        response.setApiId(apiId);
        response.setApi(api);
        response.setResponseStatus(APIResponse.ResponseStatus.SUCCESS);
        response.setErrorReason(null);
        response.setRestrictViewAsset(restrictViewAsset);
    }

    /**
     * Logs the coded message at info level and fills an error response with it.
     */
    public static void setAPIErrorResponse(String apiId, Object[] args, String code, APIResponse.ResponseStatus status,
            APIResponse response, LogUtils log) {
        Object[] params = args == null ? new Object[0] : args;
        String reason = code;
        if (log != null) {
            log.logMessage(code, params, "info");
            reason = log.getLOG_RES().getLocalizedMessage(code, params);
        }
        response.setApiId(apiId);
        response.setApi(null);
        response.setResponseStatus(status);
        response.setErrorReason(reason);
    }

    /**
     * Fills the response saying that no API has the id.
     */
    public static void setAPINotFoundResponse(String apiId, APIResponse response, LogUtils log) {
        setAPIErrorResponse(apiId, new Object[] { apiId }, API_NOT_FOUND, APIResponse.ResponseStatus.NOT_FOUND,
                response, log);
    }

    /**
     * @return the API type named by its display name or constant name (any case), SOAP for a WSDL
     *         import type; REST when the name is empty or unknown
     */
    public static ServiceType getAPIType(String type) {
        if (type == null || type.trim().isEmpty()) {
            return ServiceType.REST;
        }
        if ("wsdl".equalsIgnoreCase(type.trim())) {
            return ServiceType.SOAP;
        }
        ServiceType serviceType = ServiceType.fromString(type.trim());
        if (serviceType != null) {
            return serviceType;
        }
        for (ServiceType each : ServiceType.values()) {
            if (each.name().equalsIgnoreCase(type.trim())) {
                return each;
            }
        }
        return ServiceType.REST;
    }

    public static Model convertStringToModel(String schema, ILogger logger) {
        return convertStringToModel(schema, logger, true);
    }

    /**
     * @return the model a JSON schema text describes, or null when the text is not such a schema
     */
    public static Model convertStringToModel(String schema, ILogger logger, boolean logError) {
        return convert(schema, Model.class, logger, logError);
    }

    public static Property convertStringToProperty(String schema, ILogger logger) {
        return convertStringToProperty(schema, logger, true);
    }

    /**
     * @return the property a JSON schema text describes; a text that is not such a schema is kept
     *         as a {@link StringSchemaProperty}
     */
    public static Property convertStringToProperty(String schema, ILogger logger, boolean logError) {
        Property property = convert(schema, Property.class, logger, logError);
        return property == null ? new StringSchemaProperty(schema) : property;
    }

    /**
     * @return the OpenAPI schema a JSON schema text describes, or null when the text is not such a
     *         schema
     */
    public static Schema convertStringToSchema(String schema, ILogger logger) {
        return convert(schema, Schema.class, logger, true);
    }

    private static <T> T convert(String schema, Class<T> type, ILogger logger, boolean logError) {
        if (schema == null || schema.trim().isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(schema, type);
        } catch (IOException | RuntimeException e) {
            if (logError && logger != null) {
                logger.debugString("Schema is not a JSON " + type.getSimpleName() + ": " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * @return the load balancer URLs configured under the key ("httpUrls", "httpsUrls", ...); an
     *         empty array when none
     */
    public static String[] getLoadBalancer(String key) {
        Object value = BaseUtils.getConfigurationPropertyValue("loadBalancer", key);
        if (value == null) {
            return new String[0];
        }
        String[] urls;
        if (value instanceof String[]) {
            urls = (String[]) value;
        } else if (value instanceof Collection) {
            urls = ((Collection<?>) value).stream().map(v -> v == null ? "" : v.toString()).toArray(String[]::new);
        } else {
            urls = value.toString().split(",");
        }
        return java.util.Arrays.stream(urls).map(String::trim).filter(url -> !url.isEmpty()).toArray(String[]::new);
    }

    /**
     * Writes each referenced file (relative name to content) under the destination folder (and
     * the sub folder, when given), creating the folders the names hold.
     */
    public static void createReferencedFolders(String destLocation, Map<String, String> files, String subFolder,
            ILogger logger) throws IOException {
        if (files == null) {
            return;
        }
        Path root = (subFolder == null ? Paths.get(destLocation) : Paths.get(destLocation, subFolder))
                .toAbsolutePath().normalize();
        for (Map.Entry<String, String> file : files.entrySet()) {
            Path target = root.resolve(file.getKey().replace('\\', '/').replaceFirst("^/+", "")).normalize();
            if (!target.startsWith(root)) {
                throw new IOException("Referenced file outside the folder: " + file.getKey());
            }
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            String content = file.getValue() == null ? "" : file.getValue();
            Files.write(target, content.getBytes(BaseUtils.getAPIGatewayCharsetEncoding()));
            if (logger != null) {
                logger.debugString("Referenced file written: " + target);
            }
        }
    }

    public static OMElement createOMElement(String xml) throws XMLStreamException {
        return AXIOMUtil.stringToOM(xml);
    }

    /**
     * Replaces the request aliases of a mock response body: ${request.headers.NAME} (any case),
     * ${request.query.NAME}, ${request.path.NAME}, ${request.payload} (the whole body) and
     * ${request.payload.jsonPath[EXPRESSION]}. An alias without a value becomes empty.
     */
    public static String replaceCustomAliases(String requestBody, Map<String, String> headers,
            Map<String, String> queryParams, Map<String, String> pathParams, String responseBody, ILogger logger) {
        if (responseBody == null || !responseBody.contains("${request.")) {
            return responseBody;
        }
        Matcher matcher = ALIAS.matcher(responseBody);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String kind = matcher.group(1);
            String name = matcher.group(2);
            String value;
            if ("headers".equals(kind)) {
                value = headerValue(headers, name);
            } else if ("query".equals(kind)) {
                value = queryParams == null || name == null ? null : queryParams.get(name);
            } else if ("path".equals(kind)) {
                value = pathParams == null || name == null ? null : pathParams.get(name);
            } else {
                value = payloadValue(requestBody, name, logger);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String headerValue(Map<String, String> headers, String name) {
        if (headers == null || name == null) {
            return null;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (name.equalsIgnoreCase(header.getKey())) {
                return header.getValue();
            }
        }
        return null;
    }

    private static String payloadValue(String requestBody, String expression, ILogger logger) {
        if (expression == null || expression.isEmpty()) {
            return requestBody;
        }
        Matcher jsonPath = JSON_PATH.matcher(expression);
        if (requestBody == null || !jsonPath.matches()) {
            return null;
        }
        try {
            Object value = JsonPath.read(requestBody, jsonPath.group(1));
            return value instanceof String ? (String) value : convertObjectToString(value);
        } catch (RuntimeException e) {
            if (logger != null) {
                logger.debugString("No value for " + expression + ": " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * @return the text URL-encoded in UTF-8, spaces as %20
     */
    public static String encodeUrl(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * @return the client callback URL a callback request carries after
     *         {@value #METHOD_TYPE_SEPARATOR} in its path (URL-encoded or Base64URL-encoded), or null
     */
    public static String getClientCallBackURL(RestMessageContext message) {
        Object requestUrl = message.getProperty("callback.requestUrl");
        if (requestUrl == null) {
            return null;
        }
        String url = requestUrl.toString();
        int index = url.indexOf(METHOD_TYPE_SEPARATOR);
        if (index < 0) {
            return null;
        }
        String encoded = url.substring(index + METHOD_TYPE_SEPARATOR.length());
        int query = encoded.indexOf('?');
        if (query >= 0) {
            encoded = encoded.substring(0, query);
        }
        if (encoded.isEmpty()) {
            return null;
        }
        try {
            String decoded = URLDecoder.decode(encoded, StandardCharsets.UTF_8.name());
            if (decoded.contains("://")) {
                return decoded;
            }
            String base64 = new String(Base64.getUrlDecoder().decode(decoded), StandardCharsets.UTF_8);
            return base64.contains("://") ? base64 : decoded;
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return encoded;
        }
    }

    /**
     * @return the host name of this machine ("localhost" when it cannot be found)
     */
    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
