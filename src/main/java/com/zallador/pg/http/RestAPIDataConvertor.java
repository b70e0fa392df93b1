/*
 * Translates between a gateway REST message context and the IData pipeline of an outbound HTTP
 * call, in both directions. convert builds the request IData (method, loadAs, data, trustStore,
 * connectTimeout, timeout, headers) from the context and the endpoint. For a mocked API it instead
 * fills that IData with a prepared body and a header block of status, statusMessage and lines,
 * chosen from the operation's mocked responses. convertBack reads that same header and body shape
 * back into the context and throws once the status is 400 or higher. The loadAs key written by
 * convert decides whether convertBack reads the body as a stream or as bytes.
 */
package com.zallador.pg.http;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.ParserTypes;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.MockService;
import com.zallador.apigateway.api.model.mock.MockedResponse;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.is.managers.ISServerManager;
import com.zallador.pg.IContentFactory;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.config.endpoints.EndpointUtil;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.config.endpoints.address.SSLConfig;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.reqrespval.PathParamsValidator;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.security.ISPGKeystoreManager;
import com.zallador.pg.service.Service;
import com.zallador.pg.transports.ITransportDataConvertor;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;

public class RestAPIDataConvertor implements ITransportDataConvertor {
    public static final String BEAN_NAME = "restAPIDataConvertor";

    /**
     * Key shared by both directions: the value "stream" makes convertBack read body.stream. Any
     * other value, or no value at all, makes it read body.bytes.
     */
    public static final String LOAD_AS = "loadAs";
    /**
     * Key of the header sub-IData that holds response header lines. setDefaultResponseHeaders
     * writes it and convertBack reads it.
     */
    public static final String LINES = "lines";

    private static final PGLoggingResources logResource = new PGLoggingResources(RestAPIDataConvertor.class,
            ILoggerProvider.LoggingFacility.ROUTING);
    private static final PGLogger logger = logResource.logger();

    /**
     * Reason phrases consulted only after HttpStatus.getStatusText gives none. createMockIData
     * turns a code found in neither place into 400 Bad Request.
     */
    private static final Map<String, String> HTTP_STATUS_CODES = new HashMap<String, String>();
    static {
        HTTP_STATUS_CODES.put("506", "Variant Also Negotiates");
        HTTP_STATUS_CODES.put("508", "Loop Detected");
        HTTP_STATUS_CODES.put("510", "Not Extended");
        HTTP_STATUS_CODES.put("511", "Network Authentication Required");
    }

    /**
     * Converts the {@code MessageContext} into the input {@code IData} for the outbound HTTP call.
     * 
     * @param context
     *            message context
     * @param endpoint
     *            target endpoint
     * @return an input {@code IData} for the outbound HTTP call
     * @throws Exception
     *             exception
     */
    @Override
    public Object convert(MessageContext context, BaseEndpoint endpoint) throws Exception {

        // The method is resolved from the REST context and the endpoint together.
        // validateParameters then rejects any value outside the seven supported ones before
        // anything is built.
        MethodType httpMethod = EndpointUtil.getHttpMethod((RestMessageContext) context, endpoint);

        validateParameters(httpMethod);

        // convert fills this IData through one cursor, and every helper below appends its keys
        // with insertAfter on that cursor.
        IData input = IDataFactory.create();
        IDataCursor idc = input.getCursor();

        // A mocked API never gets the backend settings below: createMockIData writes the response
        // itself, so no method, timeouts, trust store or headers are added.
        if (MessageContextUtils.isMockAPI(context)) {
            createMockIData((RestMessageContext) context, idc);
        } else {
            // HTTP method ("method")
            idc.insertAfter("method", httpMethod.toString());

            // Response as a byte stream ("loadAs")
            Map<String, String> requestHeaders = RuntimeHttpUtils.getRequestHeaders(context);
            // Starts as an empty string rather than null, so the octet-stream test below is simply
            // false when there are no request headers.
            String acceptHeader = "";
            if (requestHeaders != null) {
                acceptHeader = RuntimeHttpUtils.getHeaderIgnoreCase(requestHeaders, "Accept");
            }
            boolean loadAsStream =
                    BaseUtils.getPropertyAsBoolean("extended", "transferEncodingChunked_handleAsStream");
            loadAsStream =
                    loadAsStream
                            && "application/octet-stream".equalsIgnoreCase(acceptHeader);
            idc.insertAfter(LOAD_AS, loadAsStream ? "stream" : "bytes");

            // "data"
            if (httpMethod == MethodType.GET) {
                // Content-Length set by the developer is removed for GET method APIs
                RuntimeHttpUtils.removeHeader(requestHeaders, "Content-Length");
            } else {
                // Only methods other than GET carry a body. The GET branch removes Content-Length
                // before addHttpHeaders reads the request headers at the end.
                addData(context, idc);
            }

            // trustStore
            configureTruststore(idc, endpoint);

            // "connectTimeout"
            configureConnectTimeout(idc, endpoint);

            // "timeout"
            configureReadTimeout(idc, endpoint);

            // "headers"
            addHttpHeaders(context, idc);

        }

        // The cursor is released only after every key is inserted, and the filled input is
        // returned.
        idc.destroy();
        return input;
    }

    /**
     * Converts the {@code IData} output result of the outbound HTTP call to the {@code MessageContext}.
     * 
     * @param context
     *            message context
     * @param object
     *            output result
     */
    @Override
    public void convertBack(MessageContext context, Object object) throws Exception {

        // Expected to be the IData of the HTTP call, or the mocked IData from convert, with
        // optional header and body entries. A null result leaves the context untouched.
        IData result = (IData) object;
        RestMessageContext msgCtx = (RestMessageContext) context;

        if (result != null) {
            IDataCursor output = result.getCursor();
            // HTTP headers ("header")
            if (output.first("header")) {
                // header carries status, statusMessage and a lines sub-IData, the same shape that
                // setDefaultResponseHeaders writes for mocks.
                IData header = IDataUtil.getIData(output, "header");
                IDataCursor headerCursor = header.getCursor();
                String statusCode = IDataUtil.getString(headerCursor, "status");
                String statusMessage = IDataUtil.getString(headerCursor, "statusMessage");
                IData lines = IDataUtil.getIData(headerCursor, LINES);
                headerCursor.destroy();
                // HTTP status
                HttpUtils.setHttpStatus(msgCtx, statusCode, statusMessage);
                // HTTP headers
                setHttpHeaders(msgCtx, lines);
            }

            // Response content ("body") with the response content type and content-encoding
            IContentFactory contentFactory =
                    (IContentFactory) BeanConfigUtil.getInstance().getBean("contentFactory");
            // Read after setHttpHeaders has replaced the response headers, so it sees the
            // backend's Content-Encoding, or null when that header is absent.
            String headerValue =
                    RuntimeHttpUtils.getHeaderValue(RuntimeHttpUtils.getResponseHeaders(msgCtx),
                            "Content-Encoding", null);
            // Stays null when there is no body entry, and the context then receives a null
            // response content.
            IContent responseContent = null;
            if (output.first("body")) {
                // first leaves the cursor on body, so getValue returns the Values holding either a
                // stream or a bytes entry.
                Values values = (Values) output.getValue();

                // getString moves the cursor to loadAs, which is why values was captured first. A
                // missing loadAs, as in mocked output, selects the bytes branch.
                if ("stream".equalsIgnoreCase(IDataUtil.getString(output, LOAD_AS))) {
                    InputStream responseStream = (InputStream) values.get("stream");
                    responseContent = contentFactory.createContent(msgCtx.getResponseContentType(), responseStream, true);
                    // A streamed body adds Transfer-Encoding: chunked to the response headers; the
                    // bytes branch adds no such header.
                    setChunkedHeaderToResponse(msgCtx);
                } else {
                    byte[] body = (byte[]) values.get("bytes");
                    responseContent = contentFactory.createContent(msgCtx.getResponseContentType(), body);
                }

                responseContent.setEncoding(headerValue);
            }
            // Set before the status check below, so an error response still has its body on the
            // context when the exception is thrown.
            msgCtx.setResponseContent(responseContent);
            output.destroy();

            // Handling error responses
            if (msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) != null) {
                // The status property is read as an Integer. Codes of 400 and above mark the
                // context as a fault, log and throw PGException. For example, 404 throws while 302
                // returns normally.
                int code = (Integer) msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
                if (code >= 400) {
                    msgCtx.setFaultResponse(true);
                    logger.info("0104.0004", new Object[]{Integer.valueOf(code)});
                    throw new PGException(ISServerManager.class, "0104.0004", new Object[]{Integer.valueOf(code)});
                }
            }
        }
    }

    /**
     * Writes into the response header map returned for the context, so that map must not be null
     * here.
     */
    private void setChunkedHeaderToResponse(MessageContext messageContext) {
        Map<String, String> responseHeaders = RuntimeHttpUtils.getResponseHeaders(messageContext);
        responseHeaders.put("Transfer-Encoding", "chunked");
    }

    /**
     * Validates parameters.
     * 
     * @param httpMethod
     *            HTTP method
     */
    public void validateParameters(MethodType httpMethod) {
        // Seven methods pass. Any other constant throws IllegalArgumentException, and a null
        // method throws NullPointerException from the switch itself.
        switch (httpMethod) {
            case GET:
            case POST:
            case PUT:
            case DELETE:
            case HEAD:
            case PATCH:
            case OPTIONS:
                break;
            default:
                throw new IllegalArgumentException("HTTP method " + httpMethod);
        }
    }

    /**
     * Adds HTTP headers into the {@code IDataCursor}.
     * 
     * @param msgCtx
     *            message context
     * @param idc
     *            {@code IDataCursor}
     */
    private void addHttpHeaders(MessageContext msgCtx, IDataCursor idc) {

        Map<String, String> httpHeaders = RuntimeHttpUtils.getRequestHeaders(msgCtx);

        // Remove request headers that may not be passed to the HTTP client

        List<String> keys = new ArrayList<>();
        // Rejected keys are gathered first and removed in a second loop, because removing from the
        // map while iterating its keySet could throw ConcurrentModificationException.
        for (String key : httpHeaders.keySet()) {
            if (!RuntimeHttpUtils.isPermissibleRequestHeader(key)) {
                keys.add(key);
            }
        }

        for (String key : keys) {
            httpHeaders.remove(key);
        }

        // Add permissible request headers in the map IData.
        if (!httpHeaders.isEmpty()) {
            // Only permissible headers reach the call. An empty map adds no headers key at all.
            idc.insertAfter("headers", new IDataMap(httpHeaders).getIData());
        }
    }

    /**
     * Returns the alias of the global outbound truststore.
     * 
     * @return the alias of the global outbound truststore
     */
    private String getGlobalOutboundTruststore() {
        return ISPGKeystoreManager.getGlobalOutboundTruststore();
    }
    
    /**
     * Configures truststore in the {@code IDataCursor}.
     * 
     * @param idc
     *            {@code IDataCursor}
     * @param endpoint
     *            target endpoint.
     */
    private void configureTruststore(IDataCursor idc, BaseEndpoint endpoint) {
        // Resolution order is the endpoint's SSL alias, then the global outbound alias when that
        // alias is null or empty. If both are missing, no trustStore key is written.
        SSLConfig config = endpoint.getSslConfig();
        String truststoreAlias = null;
        if (config != null) {
            truststoreAlias = config.getTruststoreAlias();
        }

        if (truststoreAlias == null || truststoreAlias.isEmpty()) {
            truststoreAlias = getGlobalOutboundTruststore();
        }

        if (truststoreAlias != null) {
            idc.insertAfter("trustStore", truststoreAlias);
        }
    }

    /**
     * Configures the connect timeout in the {@code IDataCursor} using either the backend service endpoint timeout or
     * the default connect timeout.
     * 
     * @param idc
     *            {@code IDataCursor}
     * @param targetEndpoint
     *            target endpoint.
     */
    public void configureConnectTimeout(IDataCursor idc, BaseEndpoint targetEndpoint) {
        // Zero means unset and falls back to the default. If the default is also zero, no
        // connectTimeout key is written. For example, endpoint 0 and default 30000 gives "30000".
        long connectTimeout = targetEndpoint.getConnectTimeoutDuration();
        if (connectTimeout == 0) {
            connectTimeout = EndpointUtil.getDefaultConnectTimeout();
        }

        if (connectTimeout != 0) {
            idc.insertAfter("connectTimeout", Long.toString(connectTimeout));
        }
    }

    /**
     * Configures the read/socket timeout in the {@code IDataCursor} using either the backend service endpoint timeout
     * or the default read timeout.
     * 
     * @param idc
     *            {@code IDataCursor}
     * @param targetEndpoint
     *            target endpoint.
     */
    public void configureReadTimeout(IDataCursor idc, BaseEndpoint targetEndpoint) {
        // Unlike the connect timeout, timeout is always written, even when both the definition's
        // value and the default are zero.
        long duration = targetEndpoint.getDefinition().getTimeoutDuration();
        if (duration == 0L) {
            duration = EndpointUtil.getDefaultReadTimeout();
        }
        idc.insertAfter("timeout", Long.toString(duration));
    }

    /**
     * Adds data to the {@code IDataCursor}.
     * 
     * @param msgCtx
     *            {@code MessageContext},
     * @param idc
     *            {@code IDataCursor}
     */
    private void addData(MessageContext msgCtx, IDataCursor idc) {
        // The request content object must be non-null; only its payload may be null, and then no
        // data key is added. A STREAM parser type puts the payload under data.stream, any other
        // type under data.bytes.
        IContent content = ((RestMessageContext) msgCtx).getRequestContent();

        if (content.getContent() != null) {
            String key = ParserTypes.STREAM == content.getParserType() ? "stream" : "bytes";
            idc.insertAfter("data", new IDataMap(key, content.getContent()).getIData());
        }
    }

    /**
     * Creates an IData required for mocking.
     * 
     * @param msgCtx
     *            {@code MessageContext}
     * @param idc
     *            {@code IDataCursor}
     * @throws IOException
     *             if the request body or the mocked response cannot be encoded
     */
    private void createMockIData(RestMessageContext msgCtx, IDataCursor idc) throws IOException {

        logger.debugString( "Creating mocked Idata response");

        Service service = MessageContextUtils.getService(msgCtx);

        // Resolve the gateway API that holds the mock configuration.
        GatewayAPI api = null;
        // A participating API context carries its own gatewayAPI property; otherwise the API comes
        // from the resolved service.
        if (msgCtx.isParticipatingAPIContext()) {
            api = (GatewayAPI) msgCtx.getProperty("gatewayAPI");
        } else {
            api = service.getGatewayAPI();
        }

        // mockService may be null; it is checked only at the end, before request data is forwarded
        // to a custom service.
        MockService mockService = api.getMockService();
        String resourcePath = msgCtx.getResourcePath();
        Path path = ((RestAPI) api.getApiDefinition()).getPath(resourcePath);
        // The method object comes from the HTTP_METHOD_OBJECT property, and its lowercase name
        // selects the operation; for example, GET looks up "get".
        MethodType type = (MethodType) msgCtx.getProperty("HTTP_METHOD_OBJECT");
        Operation operation = path.getOperation(type.name().toLowerCase());

        Map<String, String> httpHeaders = RuntimeHttpUtils.getRequestHeaders(msgCtx);
        ServiceFinderMatch finderMatch =
                (ServiceFinderMatch) msgCtx.getProperty("client.request.url-parts");
        // Query parameters are parsed from the query part of the matched request URL, so
        // ?expectedStatusCode=404 reaches the default-response branch below.
        String queryPart = finderMatch.getQueryOption(false);
        Map<String, String> queryParams = RuntimeHttpUtils.getQueryParametersFromQueryPart(queryPart);
        Map<String, String> pathParams = PathParamsValidator.getInstance().getPathParameterValuesMap(msgCtx);

        Object content = null;
        if (msgCtx.getRequestContent() != null) {
            content = msgCtx.getRequestContent().getContent();
        }
        // Only byte[] content is decoded with the gateway charset. A stream or missing content
        // leaves requestBody as "", and that is what condition matching and alias replacement see.
        String requestBody =
                !(content instanceof byte[]) ? "" : new String(
                        ((byte[]) content), BaseUtils.getAPIGatewayCharsetEncoding());

        // API ID
        IDataUtil.put(idc, "apiId", api.getId());

        String statusMessageStr = null;
        MockedResponse statusCodeResponse = null;

        // Condition-based responses are tried first against headers, query and body. A match takes
        // precedence over expectedStatusCode and over the operation's default code.
        MockedResponse conditionBasedCustomResponse = operation.getConditionBasedCustomResponse(
                        httpHeaders, queryParams, requestBody);

        if(conditionBasedCustomResponse != null) {
            logger.debugString( "Conditions are met, so setting condition based custom mocked response");
            statusCodeResponse = conditionBasedCustomResponse;
            String expectedStatusCode = statusCodeResponse.getStatusCode();
            // NumberFormatException is an IllegalArgumentException, so a non-numeric code is
            // caught here and leaves the message null for the fallbacks below.
            try {
                int statusCode = Integer.parseInt(expectedStatusCode);
                statusMessageStr = HttpStatus.getStatusText(statusCode);
            } catch (IllegalArgumentException e) {
                // unknown http status code
            }
            // For example, "508" takes its phrase from HTTP_STATUS_CODES when HttpStatus gives
            // none. A code found in neither place is replaced by 400 Bad Request.
            if (null == statusMessageStr) {
                statusMessageStr = HTTP_STATUS_CODES.get(expectedStatusCode);
                if (null == statusMessageStr) {
                    expectedStatusCode = "400";
                    statusMessageStr = "Bad Request";
                }
            }
            // The operation is passed so that a condition response lacking a body for the chosen
            // type can borrow one from the operation's mocked response for the same code.
            convertMockResponseToIData(idc, httpHeaders, queryParams, pathParams, statusMessageStr, expectedStatusCode,
                    statusCodeResponse, requestBody, operation);
            // Returns before the custom-service block at the end, so a condition match never adds
            // requestBody or requestHeaders.
            msgCtx.setProperty("conditionSatisfied", true);
            return;
        }

        logger.debugString( "Conditions are not met, setting the default mocked response");
        // A request query parameter named expectedStatusCode overrides the operation's default
        // code.
        String expectedStatusCode =
                queryParams.getOrDefault("expectedStatusCode", operation.getDefaultStatusCode());
        
        try {
            int statusCode = Integer.parseInt(expectedStatusCode);
            statusMessageStr = HttpStatus.getStatusText(statusCode);
            String debugExpectedSC = expectedStatusCode;
            logger.debugString( () -> "Expected status code : "+ debugExpectedSC);
        } catch (IllegalArgumentException e) {
            // unknown http status code
        }
        // Replacing the code here also changes the lookup below. For example, an unknown "abc"
        // searches for "400", then "4XX", then "default".
        if (null == statusMessageStr) {
            statusMessageStr = HTTP_STATUS_CODES.get(expectedStatusCode);
            if (null == statusMessageStr) {
                expectedStatusCode = "400";
                statusMessageStr = "Bad Request";
            }
        }
        Map<String, MockedResponse> mockedResponses = operation.getMockedResponses();
        // Lookup order is the exact code, then its class wildcard, then "default". For example,
        // "201" with only "2XX" defined takes the 2XX response.
        MockedResponse mockedResponse =
                mockedResponses.containsKey(expectedStatusCode)
                        ? mockedResponses.get(expectedStatusCode)
                        : mockedResponses.containsKey(expectedStatusCode.charAt(0) + "XX") ? mockedResponses
                                .get(expectedStatusCode.charAt(0) + "XX") : mockedResponses.get("default");

        // Nothing matched, so the first key in the map's iteration order is used; a class
        // wildcard such as "2XX" answers with its first code, "200". Its message comes from
        // HttpStatus, else HTTP_STATUS_CODES, and the body is always empty here.
        if (null == mockedResponse) {
            if (!mockedResponses.isEmpty()) {
                expectedStatusCode = mockedResponses.keySet().iterator().next();
                mockedResponse = mockedResponses.get(expectedStatusCode);
                expectedStatusCode = expectedStatusCode.endsWith("XX") ? expectedStatusCode.charAt(0) + "00" : expectedStatusCode;
                // The three-digit test keeps keys such as "default" away from parseInt, which
                // would throw on them.
                statusMessageStr = expectedStatusCode.matches("\\d{3}") ? HttpStatus.getStatusText(Integer.parseInt(expectedStatusCode)) : null;
                statusMessageStr = statusMessageStr == null ? HTTP_STATUS_CODES.get(expectedStatusCode) : statusMessageStr;
            }
            String debugExpectedSC = expectedStatusCode;
            logger.debugString( () -> "Mocked response is not set for expected status code "
                       + debugExpectedSC);
            idc.insertAfter("body",
                    Values.use(new IDataMap("bytes", "".getBytes(RuntimeHttpUtils.getAPIGatewayCharsetEncoding()))
                            .getIData()));
            // The content type is passed as "", so Content-Type appears only if the mocked headers
            // define it. When the map is empty, mockedResponse stays null and only status and
            // message are written.
            setDefaultResponseHeaders(idc, statusMessageStr, expectedStatusCode, mockedResponse, "");
        } else {
            String debugExpectedSC = expectedStatusCode;
            logger.debugString( () -> "Mocked response is set for expected status code "
                                + debugExpectedSC);
            // The operation is passed as null because this response was already taken from the
            // operation's own map, so there is nothing further to borrow from.
            convertMockResponseToIData(idc, httpHeaders, queryParams, pathParams, statusMessageStr, expectedStatusCode,
                    mockedResponse, requestBody, null);
            logger.debugString( "Default mocked response is set in the Idata");
        }

        // Sending request headers and request body to the custom mock service.
        if (mockService != null && mockService.getService() != null) {
            logger.debugString( "Custom ESB service is configured for this mocked API");
            if (content instanceof byte[]) {
                // The raw request bytes are forwarded unchanged; stream content is not forwarded.
                idc.insertAfter("requestBody", new IDataMap("bytes", content).getIData());
            }
            Map<String, String> requestHttpHeaders = RuntimeHttpUtils.getRequestHeaders(msgCtx);
            if (requestHttpHeaders != null) {
                IData requestHeaders = IDataFactory.create();
                IDataCursor requestHeadersCursor = requestHeaders.getCursor();
                // Headers are copied into a fresh IData, so requestHeaders does not share the
                // context's header map.
                requestHttpHeaders.entrySet().forEach(
                        entry -> IDataUtil.put(requestHeadersCursor, entry.getKey(), entry.getValue()));
                requestHeadersCursor.destroy();

                IDataUtil.put(idc, "requestHeaders", requestHeaders);
                logger.debugString( "Request headers is set in the Idata");
            }
        }
    }

    private void convertMockResponseToIData(IDataCursor idc, Map<String, String> httpHeaders,
            Map<String, String> queryParams, Map<String, String> pathParams, String statusMessageStr,
            String expectedStatusCode, MockedResponse statusCodeResponse, String requestBody, Operation operation)
            throws UnsupportedEncodingException {
        // Mocked bodies are keyed by content type. getFirstResponseBody turns the request's Accept
        // value into one of those keys, and that key also serves as the fallback Content-Type.
        Map<String, String> responseBody = statusCodeResponse.getResponseBody();
        String acceptHeader = "";
        if (httpHeaders != null) {
            acceptHeader = RuntimeHttpUtils.getHeaderIgnoreCase(httpHeaders, "Accept");
        }
        acceptHeader = getFirstResponseBody(responseBody, acceptHeader);
        String defaultResponseBody = "";
        // When the chosen type is missing, a condition response (operation non-null) borrows the
        // body from the operation's mocked response for the same status, rerunning the Accept
        // match on that map. Otherwise the body stays empty.
        if (responseBody != null && responseBody.containsKey(acceptHeader)) {
            defaultResponseBody = responseBody.get(acceptHeader);
        } else if (operation != null) {
            Map<String, MockedResponse> mockedResponses = operation.getMockedResponses();
            MockedResponse defaultMockedResponse= mockedResponses.get(expectedStatusCode);
            if (defaultMockedResponse != null) {
                Map<String, String> defaultMockedResponseBody = defaultMockedResponse.getResponseBody();
                acceptHeader = getFirstResponseBody(defaultMockedResponseBody, acceptHeader);
                defaultResponseBody = (defaultMockedResponseBody != null) ? defaultMockedResponseBody.getOrDefault(acceptHeader, "") : "";
            }
        }

        // Alias replacement uses the request body, headers, query and path parameters, and runs on
        // the chosen text before it is encoded with the gateway charset.
        defaultResponseBody =
                CommonUtils.replaceCustomAliases(requestBody, httpHeaders, queryParams, pathParams,
                        defaultResponseBody, logger);
        idc.insertAfter("body",
                Values.use(new IDataMap("bytes", defaultResponseBody.getBytes(RuntimeHttpUtils
                        .getAPIGatewayCharsetEncoding())).getIData()));

        setDefaultResponseHeaders(idc, statusMessageStr, expectedStatusCode, statusCodeResponse, acceptHeader);
        logger.debugString( "Converted mocked response to IData");
    }

    /**
     * An empty Accept, or any media type of "*", returns the first key in map order. Otherwise
     * media types are tried in quality order against each key with isCompatibleWith. For example,
     * Accept "text/xml;q=0.5, application/json" with keys application/xml and application/json
     * returns application/json.
     */
    private String getFirstResponseBody(Map<String, String> responseBody, String acceptHeader) {
        if (responseBody != null && !responseBody.isEmpty()) {
            if (CollectionUtils.isEmpty(acceptHeader)) {
                return responseBody.keySet().iterator().next();
            } else {
                // parseMediaTypes throws InvalidMediaTypeException for a malformed Accept value.
                // Only malformed mock keys are caught below.
                List<MediaType> mediaTypeList = MediaType.parseMediaTypes(acceptHeader);
                MediaType.sortByQualityValue(mediaTypeList);
                for (MediaType mediaType : mediaTypeList) {
                    if ("*".equals(mediaType.getType())) {
                        return responseBody.keySet().iterator().next();
                    }
                    for (String key : responseBody.keySet()) {
                        MediaType mockResponseConentTypes;
                        try {
                            mockResponseConentTypes = MediaType.parseMediaType(key);
                        } catch (InvalidMediaTypeException invalidMediaTypeException) {
                            logger.errorString(
                                    (ILogger.LazyDebugString) () -> "Invalid content-type specified in the mock : "
                                            + key);
                            continue;
                        }

                        if (mockResponseConentTypes.isCompatibleWith(mediaType)) {
                            return key;
                        }
                    }
                }
                // With no compatible key, Accept itself comes back; the caller's containsKey test
                // then misses, so it either falls back or sends an empty body.
                return acceptHeader;
            }
        } else return acceptHeader;
    }

    /**
     * Set default http status code, status message and headers in to HTTP Transport IData.
     * @param idc
     *            {@code IDataCursor}
     * @param statusMessageStr
     *            status message
     * @param expectedStatusCode
     *            status code
     * @param mockedResponse
     *            mocked response providing the response headers, may be null
     * @param contentTypeHeader
     *            Content-Type used when the mocked response sets none
     */
    private void setDefaultResponseHeaders(IDataCursor idc, String statusMessageStr, String expectedStatusCode,
            MockedResponse mockedResponse, String contentTypeHeader) {
        // Builds the header block that convertBack reads: status, statusMessage and, when any line
        // exists, a lines IData.
        Map<String,String> responseHeaders = mockedResponse == null ? null : mockedResponse.getResponseHeaders();
        IData header = IDataFactory.create();
        IDataCursor headerCursor = header.getCursor();
        IDataUtil.put(headerCursor, "status", expectedStatusCode);
        IDataUtil.put(headerCursor, "statusMessage", statusMessageStr);

        IData lines = IDataFactory.create();
        IDataCursor linesCursor = lines.getCursor();
        if(responseHeaders != null) {
            responseHeaders.entrySet().forEach(entry -> IDataUtil.put(linesCursor, entry.getKey(), entry.getValue()));
            IDataUtil.put(headerCursor, LINES, lines);
        }
        // A Content-Type from the mocked headers wins. The given type is added only when none is
        // set and it is not blank, and lines is attached only if something was put into it.
        if(!linesCursor.first("Content-Type")) {
            if(StringUtils.isNotBlank(contentTypeHeader)) {
                IDataUtil.put(linesCursor, "Content-Type", contentTypeHeader);
                IDataUtil.put(headerCursor, LINES, lines);
            }
        }
        IDataUtil.put(idc, "header", header);
    }

    /**
     * Configures HTTP headers.
     * 
     * @param contentType
     *            content type
     * @param accept
     *            accept
     * @param credentials
     *            credentials
     * @return the configured HTTP headers
     */
    public Map<String, String> configureHttpHeaders(String contentType, String accept, byte[] credentials) {
        // Builds a new map on each call from non-empty values only. Credentials are Base64-encoded
        // exactly as given; for example, the bytes of "u:p" give "Basic dTpw".
        Map<String, String> httpHeaders = new HashMap<>();

        // Content-Type and Accept headers
        if (contentType != null && !contentType.isEmpty()) {
            httpHeaders.put("Content-Type", contentType);
        }

        if (accept != null && !accept.isEmpty()) {
            httpHeaders.put("Accept", accept);
        }

        // Basic authentication token
        if (credentials != null && credentials.length > 0) {
            httpHeaders.put("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials));
        }

        return httpHeaders;
    }

    /**
     * Adds HTTP headers to the MessageContext.
     * 
     * @param msgCtx
     *            MessageContext
     * @param lines
     *            HTTP headers
     */
    private void setHttpHeaders(MessageContext msgCtx, IData lines) {
        // A null lines leaves both the response headers and the cookie property untouched.
        if (lines != null) {
            Map<String, String> httpHeaders = RuntimeHttpUtils.getResponseHeaders(msgCtx);
            // Existing response headers are discarded, so only the lines received here remain.
            httpHeaders.clear();
            IDataCursor lineCursor = lines.getCursor();
            List<String> setCookiesList = new ArrayList<>();

            // Content-Length is matched ignoring case and dropped. Set-Cookie lines go to a list
            // that keeps every one of them, whereas the map would keep only the last value per
            // key.
            while (lineCursor.next()) {
                String key = lineCursor.getKey();
                String value = IDataUtil.getString(lineCursor);
                // Content-Length is not copied to the response headers
                if (!"Content-Length".equalsIgnoreCase(key)) {
                    if ("Set-Cookie".equalsIgnoreCase(key)) {
                        // Each cookie's path is adjusted for this context before it is stored.
                        setCookiesList.add(RuntimeHttpUtils.adjustCookiePath(msgCtx, value));
                    } else {
                        httpHeaders.put(key, value);
                    }
                }
            }

            // Set to null when no cookie was seen, so no earlier value of the property survives
            // this call.
            if (!setCookiesList.isEmpty()) {
                msgCtx.setProperty("SET_COOKIES_HEADERS", setCookiesList);
            } else {
                msgCtx.setProperty("SET_COOKIES_HEADERS", null);
            }
            lineCursor.destroy();
        }
    }

}
