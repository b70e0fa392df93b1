/*
 * Checks an incoming REST request against its operation in the API definition and refuses it with
 * a BadRequestException that lists every problem found. mediate reads the transport headers once
 * and checks the configured header rules, which need no operation. It then resolves the operation
 * from the service's RestAPI by resource path and method, and runs only the enabled parameter,
 * content type and payload checks. Each check appends messages to one shared error list instead of
 * throwing, so one response reports all failures. Request schemas are built on first use, or ahead
 * of time through cacheSchema, and kept per API id and "METHOD path" key until cleared.
 */
package com.zallador.pg.mediators;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.synapse.MessageContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.fge.jsonschema.core.report.ProcessingMessage;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchema;
import com.github.fge.jsonschema.main.JsonSchemaFactory;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.rest.Parameter;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.openapi.parameter.MediaType;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.reqrespval.PathParamsValidator;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.MessageContextUtils;

/**
 * The "validate API specification" policy: checks a REST request against the operation of the API it
 * invokes: configured header rules (all, or any, by the logical connector), required query, path and
 * cookie parameters, the request content type, and the JSON payload against the operation's request
 * schema. A request that fails is refused with a bad request error. The JSON schemas are prepared once
 * per API and operation and kept until the cache is cleared.
 */
public class ValidateAPISpecMediator extends NamedAbstractMediator {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ValidateAPISpecMediator.class,
            ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

    /**
     * One Jackson mapper shared by all requests, used to parse payloads and to turn model schemas
     * and components into JSON trees.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Every validate flag defaults to false, so a check runs only after its setter has turned it
     * on.
     */
    private boolean validateSchema;

    private boolean validateHeaders;

    private boolean validateQueryParams;

    private boolean validateCookieParams;

    private boolean validatePathParams;

    private boolean validateContentTypes;

    /**
     * "OR" in any letter case makes one satisfied header rule enough; any other value, including
     * the "AND" default, requires every rule.
     */
    private String logicalConnector = "AND";

    /**
     * Header rules keyed by header name; the value is an exact value or a regular expression, and
     * a null or empty value only requires the header to be present. Insertion order sets the order
     * of names in the error message.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    private final Map<String, String> schemaFeatures = new LinkedHashMap<String, String>();

    /** Schemas by API id, then by "METHOD path" (an absent schema is cached as a null node). */
    private final Map<String, Map<String, JsonNode>> schemaCache = new ConcurrentHashMap<String, Map<String, JsonNode>>();

    /**
     * Non-REST contexts pass unchecked. With two failures the exception message reads, for
     * example, "Missing query parameter id; Unsupported content type text/plain".
     */
    @Override
    public boolean mediate(MessageContext synCtx) {
        if (!(synCtx instanceof RestMessageContext)) {
            return true;
        }
        RestMessageContext ctx = (RestMessageContext) synCtx;
        List<String> errors = new ArrayList<String>();
        // Read once and shared by the header rules, the cookie check and the content type check.
        Map<String, String> requestHeaders = getHeaders(ctx);
        if (validateHeaders && !headers.isEmpty()) {
            validateHeaderRules(requestHeaders, errors);
        }
        Service service = MessageContextUtils.getService(ctx);
        Operation operation = findOperation(service, ctx);
        if (operation != null) {
            if (validateQueryParams || validatePathParams || validateCookieParams) {
                validateParameters(ctx, operation, requestHeaders, errors);
            }
            if (validateContentTypes) {
                validateContentType(service, operation, requestHeaders, errors);
            }
            if (validateSchema) {
                validatePayload(service, ctx, operation, errors);
            }
        }
        if (!errors.isEmpty()) {
            LOG_RES.logger().debugString(() -> "API specification validation failed: " + errors);
            throw new BadRequestException(String.join("; ", errors));
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> getHeaders(RestMessageContext ctx) {
        // A case-insensitive TreeMap makes "content-type" and "Content-Type" find the same entry;
        // entries with a null key or value are dropped, and values become their toString.
        Map<String, String> result = new java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        Object headers = MessageContextUtils.getProperty(ctx, "TRANSPORT_HEADERS");
        if (headers instanceof Map) {
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) headers).entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    result.put(e.getKey().toString(), e.getValue().toString());
                }
            }
        }
        return result;
    }

    private void validateHeaderRules(Map<String, String> requestHeaders, List<String> errors) {
        // In any mode the loop returns at the first satisfied rule and discards failures already
        // seen; in all mode every failed rule is listed. With rules X-A and X-B where only X-B
        // matches, OR adds nothing and AND adds "Invalid or missing header X-A".
        boolean any = "OR".equalsIgnoreCase(logicalConnector);
        List<String> failures = new ArrayList<String>();
        for (Map.Entry<String, String> rule : headers.entrySet()) {
            String value = requestHeaders.get(rule.getKey());
            // Pattern.matches needs the whole value to match, so the rule "v\d" accepts "v1" but
            // not "v10"; a missing header fails every rule.
            boolean ok = value != null && (rule.getValue() == null || rule.getValue().isEmpty()
                    || value.equals(rule.getValue()) || Pattern.compile(rule.getValue()).matcher(value).matches());
            if (ok && any) {
                return;
            }
            if (!ok) {
                failures.add("header " + rule.getKey());
            }
        }
        if (!failures.isEmpty()) {
            errors.add("Invalid or missing " + String.join(", ", failures));
        }
    }

    private static Operation findOperation(Service service, RestMessageContext ctx) {
        GatewayAPI api = service == null ? null : service.getGatewayAPI();
        // A null result skips the operation-level checks, so a non-null operation implies the
        // service and its RestAPI definition exist, which validateContentType and buildSchema
        // depend on.
        if (api == null || !(api.getApiDefinition() instanceof RestAPI) || ctx.getResourcePath() == null) {
            return null;
        }
        Path path = ((RestAPI) api.getApiDefinition()).getPath(ctx.getResourcePath());
        return path == null ? null : path.getOperation(ctx.getMethodType());
    }

    private void validateParameters(RestMessageContext ctx, Operation operation, Map<String, String> requestHeaders,
            List<String> errors) {
        if (operation.getParameters() == null) {
            return;
        }
        // Path parameter values come from PathParamsValidator for this request.
        Map<String, String> pathParams = PathParamsValidator.getInstance().getPathParameterValuesMap(ctx);
        Object match = ctx.getProperty("client.request.url-parts");
        // The query string comes from the dispatch match stored on the context; without one, every
        // required query parameter counts as missing.
        String query = match instanceof com.zallador.pg.dispatch.ServiceFinderMatch
                ? ((com.zallador.pg.dispatch.ServiceFinderMatch) match).getQueryOption(false) : null;
        List<String> queryNames = new ArrayList<String>();
        if (query != null) {
            // Only names are collected, undecoded: "a=1&b&c=" yields a, b and c, so a parameter
            // with an empty value still counts as present.
            for (String pair : query.split("&")) {
                int idx = pair.indexOf('=');
                queryNames.add(idx < 0 ? pair : pair.substring(0, idx));
            }
        }
        String cookies = requestHeaders.get("Cookie");
        for (Object p : operation.getParameters()) {
            if (!(p instanceof Parameter)) {
                continue;
            }
            Parameter parameter = (Parameter) p;
            // Only required parameters that have a name can produce an error.
            if (!parameter.getRequired() || parameter.getName() == null) {
                continue;
            }
            String in = parameter.getIn();
            // The else-if chain checks each parameter only in the branch for its "in" location,
            // and only when that location's check is enabled.
            if (validateQueryParams && "query".equals(in) && !queryNames.contains(parameter.getName())) {
                errors.add("Missing query parameter " + parameter.getName());
            } else if (validatePathParams && "path".equals(in)) {
                String value = pathParams.get(parameter.getName());
                // An empty path value counts as missing, like an absent one.
                if (value == null || value.isEmpty()) {
                    errors.add("Missing path parameter " + parameter.getName());
                }
            } else if (validateCookieParams && "cookie".equals(in)
                    && (cookies == null || !hasCookie(cookies, parameter.getName()))) {
                errors.add("Missing cookie " + parameter.getName());
            }
        }
    }

    /**
     * Splits on ";" and compares the trimmed name before the first "=", case-sensitively: "a=1;
     * b=2" contains b. Pieces with no "=" or an empty name are ignored.
     */
    private static boolean hasCookie(String cookieHeader, String name) {
        for (String cookie : cookieHeader.split(";")) {
            int idx = cookie.indexOf('=');
            if (idx > 0 && cookie.substring(0, idx).trim().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops parameters and lowercases: "Application/JSON; charset=UTF-8" becomes
     * "application/json".
     */
    private static String baseType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int idx = contentType.indexOf(';');
        return (idx < 0 ? contentType : contentType.substring(0, idx)).trim().toLowerCase(Locale.ROOT);
    }

    private static void validateContentType(Service service, Operation operation, Map<String, String> requestHeaders,
            List<String> errors) {
        // Allowed types are the operation's consumes plus its request body content keys; the
        // API-level consumes apply only when the operation declares neither.
        List<String> allowed = new ArrayList<String>();
        if (operation.getConsumes() != null) {
            allowed.addAll(operation.getConsumes());
        }
        if (operation.getRequestBody() != null && operation.getRequestBody().getContent() != null) {
            allowed.addAll(operation.getRequestBody().getContent().keySet());
        }
        if (allowed.isEmpty() && service.getGatewayAPI().getApiDefinition() instanceof RestAPI) {
            List<String> apiConsumes = ((RestAPI) service.getGatewayAPI().getApiDefinition()).getConsumes();
            if (apiConsumes != null) {
                allowed.addAll(apiConsumes);
            }
        }
        String contentType = baseType(requestHeaders.get("Content-Type"));
        // A request is accepted when no type is declared or when it has no Content-Type header.
        if (allowed.isEmpty() || contentType == null) {
            return;
        }
        for (String type : allowed) {
            String t = baseType(type);
            if (t != null && (t.equals(contentType) || "*/*".equals(t)
                    || (t.endsWith("/*") && contentType.startsWith(t.substring(0, t.length() - 1))))) {
                return;
            }
        }
        errors.add("Unsupported content type " + contentType);
    }

    private void validatePayload(Service service, RestMessageContext ctx, Operation operation, List<String> errors) {
        IContent content = ctx.getRequestContent();
        String text = content == null ? null : content.getAsString();
        // Empty or blank bodies skip schema validation.
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        String type = baseType(content.getContentType());
        // A declared type without "json" skips validation, but a body with no content type is
        // still validated as JSON.
        if (type != null && !type.contains("json")) {
            return;
        }
        // Preloaded entries from cacheSchema are reused only when this key equals the uppercase
        // method plus " " plus the path key used there.
        JsonNode schema = getSchema(service, ctx.getMethodType() + " " + ctx.getResourcePath(), operation);
        // A null node marks an operation with no JSON request schema.
        if (schema == null || schema.isNull()) {
            return;
        }
        try {
            // A JsonSchema is built on every call from the cached tree. Failures to parse the
            // payload or process the schema are caught and become a single "Invalid JSON payload"
            // error.
            JsonSchema jsonSchema = JsonSchemaFactory.byDefault().getJsonSchema(schema);
            ProcessingReport report = jsonSchema.validate(MAPPER.readTree(text));
            if (!report.isSuccess()) {
                // Each message of a failed report becomes its own error entry.
                for (ProcessingMessage message : report) {
                    errors.add(message.getMessage());
                }
            }
        } catch (Exception e) {
            errors.add("Invalid JSON payload: " + e.getMessage());
        }
    }

    private JsonNode getSchema(Service service, String key, Operation operation) {
        // Two-level lookup: API id, then "METHOD path". ConcurrentHashMap.computeIfAbsent records
        // no mapping for a null result, so buildSchema returns a null node to cache the absence
        // too.
        Map<String, JsonNode> apiSchemas = schemaCache.computeIfAbsent(service.getApiId(),
                k -> new ConcurrentHashMap<String, JsonNode>());
        return apiSchemas.computeIfAbsent(key, k -> buildSchema(service, operation));
    }

    private static JsonNode buildSchema(Service service, Operation operation) {
        if (operation.getRequestBody() == null || operation.getRequestBody().getContent() == null) {
            return MAPPER.nullNode();
        }
        // The first media type whose base type contains "json" and has a schema wins, in the
        // content map's iteration order.
        for (Map.Entry<String, MediaType> entry : operation.getRequestBody().getContent().entrySet()) {
            String type = baseType(entry.getKey());
            if (type != null && type.contains("json") && entry.getValue() != null && entry.getValue().getSchema() != null) {
                JsonNode schema = MAPPER.valueToTree(entry.getValue().getSchema());
                // Object schemas get the API's components at their root, where a reference such as
                // "#/components/schemas/Item" can resolve inside the schema document.
                if (schema instanceof ObjectNode && service.getGatewayAPI().getApiDefinition() instanceof RestAPI) {
                    RestAPI api = (RestAPI) service.getGatewayAPI().getApiDefinition();
                    if (api.getComponents() != null) {
                        ((ObjectNode) schema).set("components", MAPPER.valueToTree(api.getComponents()));
                    }
                }
                return schema;
            }
        }
        return MAPPER.nullNode();
    }

    /**
     * Prepares the schemas of all the operations of the service's API.
     */
    public void cacheSchema(Service service) {
        // Nothing is cached without a service and a RestAPI definition.
        if (service == null || service.getGatewayAPI() == null
                || !(service.getGatewayAPI().getApiDefinition() instanceof RestAPI)) {
            return;
        }
        RestAPI api = (RestAPI) service.getGatewayAPI().getApiDefinition();
        for (Map.Entry<String, Path> path : api.getPaths().entrySet()) {
            if (path.getValue() == null) {
                continue;
            }
            for (Map.Entry<String, Operation> op : path.getValue().fetchOperationMap().entrySet()) {
                // Operation keys are uppercased so the key takes the same "METHOD path" form that
                // validatePayload uses.
                getSchema(service, op.getKey().toUpperCase(Locale.ROOT) + " " + path.getKey(), op.getValue());
            }
        }
    }

    /** Forgets the schemas of an API. */
    public void clearCache(String serviceName) {
        if (serviceName != null) {
            // Removes the top-level entry whose key equals the argument; getSchema keys that level
            // by service.getApiId().
            schemaCache.remove(serviceName);
        }
    }

    /** Forgets the schemas of all APIs. */
    public void clearAPISpecValidators() {
        // Later requests rebuild schemas one by one as they are needed.
        schemaCache.clear();
    }

    @Override
    public String getIdentifierType() {
        return "ValidateAPISpecMediator";
    }

    public void setValidateSchema(boolean validateSchema) {
        this.validateSchema = validateSchema;
    }

    public void setValidateHeaders(boolean validateHeaders) {
        this.validateHeaders = validateHeaders;
    }

    public void setValidateQueryParams(boolean validateQueryParams) {
        this.validateQueryParams = validateQueryParams;
    }

    public void setValidateCookieParams(boolean validateCookieParams) {
        this.validateCookieParams = validateCookieParams;
    }

    public void setValidatePathParams(boolean validatePathParams) {
        this.validatePathParams = validatePathParams;
    }

    public void setValidateContentTypes(boolean validateContentTypes) {
        this.validateContentTypes = validateContentTypes;
    }

    public void setLogicalConnector(String logicalConnector) {
        // Null resets to the all-rules default.
        this.logicalConnector = logicalConnector == null ? "AND" : logicalConnector;
    }

    public Map<String, String> getHeaders() {
        // The live map is returned, and callers add header rules through it.
        return headers;
    }

    public Map<String, String> getSchemaFeatures() {
        return schemaFeatures;
    }
}
