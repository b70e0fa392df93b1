/*
 * Serves mocked replies for outgoing SOAP calls to a gateway API instead of sending them; calls
 * with no API id go to the parent HTTP sender. invoke finds the SOAP operation from the first body
 * element or the SOAP action. It then picks a reply: a condition-matched response if there is one,
 * else the one keyed by the expectedStatusCode query parameter or "default", which a configured
 * service may replace. Each reply ends as a UTF-8 body stream under TRANSPORT_IN on the operation
 * context, plus transport headers, status code and message on the message context, and the
 * response is then marked written.
 */
package com.zallador.pg.http;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.MockService;
import com.zallador.apigateway.api.model.mock.MockedResponse;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.soap.RestEnabledPath;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.wss.HTTPTransportSender;
import com.wm.app.b2b.server.wss.OutboundCallbackServiceHandler;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.transport.TransportUtils;
import org.apache.axis2.transport.http.CommonsTransportHeaders;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpStatus;

public class MockTransportSender extends HTTPTransportSender {

    private static final LogUtils log = new LogUtils(MockTransportSender.class, ILoggerProvider.LoggingFacility.ROUTING);
    private static final PGLogger logger = log.getLogger();
    /**
     * Key under which addRequestHeaders stores the map of request headers inside the response
     * transport headers.
     */
    private static final String WM_RESPONSE_TRANSPORT_HEADERS_MAP = "WM_RESPONSE_TRANSPORT_HEADERS_MAP";

    @Override
    public Handler.InvocationResponse invoke(MessageContext msgContext) throws AxisFault {

        logger.debugString("MockHTTPTransportSender: invoke");
        // The outbound callback service, when the descriptor names a non-empty one, runs before
        // any mocking, so it also runs for calls that are mocked.
        NSWSDescriptor wsd = (NSWSDescriptor) msgContext.getProperty("$IS.WSD");
        if (wsd != null) {
            if (wsd.getOutboundCallbackServiceName() != null && !"".equals(wsd.getOutboundCallbackServiceName()))
                OutboundCallbackServiceHandler.invokeCallbackService(wsd.getOutboundCallbackServiceName(), msgContext,
                    true);
        }
        // The MTOM, SwA and REST flags are set before the API check, so they are in place whether
        // the call is mocked or passed to the parent sender.
        msgContext.setDoingMTOM(TransportUtils.doWriteMTOM(msgContext));
        msgContext.setDoingSwA(TransportUtils.doWriteSwA(msgContext));
        msgContext.setDoingREST(TransportUtils.isDoingREST(msgContext));

        // The API id comes from the PGService property, else from VirtualService_Name; with
        // neither, the request is really sent by the parent sender.
        Service pgService = (Service) msgContext.getProperty("PGService");
        String vsName = pgService != null ? pgService.getApiId()
            : (String) msgContext.getProperty("VirtualService_Name");
        if (vsName == null) {
            return super.invoke(msgContext);
        }

        // The API definition is cast to SOAPAPI below, so this path expects the named API to have
        // a SOAP definition.
        Service service = MessageContextUtils.getService(vsName);
        GatewayAPI api = service.getGatewayAPI();
        MockService mockService = api.getMockService();
        SOAPOperation soapOperation = null;
        // The operation is matched by the local name of the first body element, for example
        // <ns:getOrder> matches "getOrder", and only then by the SOAP action.
        OMElement firstElement = msgContext.getEnvelope().getBody().getFirstElement();
        if (firstElement != null)
            soapOperation = ((SOAPAPI) api.getApiDefinition()).getOperationByName(firstElement.getLocalName());

        if (soapOperation == null) {
            String soapAction = msgContext.getSoapAction();
            if (soapAction != null)
                soapOperation = ((SOAPAPI) api.getApiDefinition()).getOperationBySOAPAction(soapAction);
        }

        // May be null; the Accept lookup and the request-info writer both check for that.
        Map<String, String> httpHeaders = (Map<String, String>) msgContext.getProperty("TRANSPORT_HEADERS");

        // TransportInURL must be set. The query part keeps its '?', so
        // ".../svc?expectedStatusCode=404" gives "?expectedStatusCode=404"; a URL without '?'
        // gives null.
        String url = (String) msgContext.getProperty("TransportInURL");
        int queryPos = url.lastIndexOf('?');
        String queryPart = (queryPos == -1) ? null : url.substring(queryPos);
        Map<String, String> queryParams = HttpUtils.getQueryParametersFromQueryPart(queryPart);

        SOAPEnvelope soapEnvelope = msgContext.getEnvelope();
        // The serialized envelope is used both for condition matching and for alias replacement in
        // the mocked body.
        String requestBody = soapEnvelope == null ? "" : soapEnvelope.toString();
        MockedResponse conditionBasedCustomResponse = null;
        Map<String, MockedResponse> defaultFallbackCustomResponse = null;
        String key;
        // Holds the numeric status code despite its name; statusMessageStr holds the text.
        int statusMessage = HttpURLConnection.HTTP_OK;
        String statusMessageStr = null;
        // A non-null pg:convertToSoap marks a REST call, which selects bodies by Accept header
        // instead of by SOAP version.
        String isRestCall = (String) msgContext.getProperty("pg:convertToSoap");
        Operation operation = null;

        // soapOperation is still not set
        if (soapOperation == null) {
            // Set 400 Bad Request http status line as fault
            MockedResponse mockedResponse = new MockedResponse();
            String responseBody = "<error>SOAP operation is incorrect</error>";
            Map<String, String> responseBodyMap = new HashMap<>();

            // The empty key and the single-entry map make getFirstResponseBody pick this body
            // whatever the key is. Because mockedResponse is non-null, status 400 and its headers
            // are also written.
            responseBodyMap.put("", responseBody);
            mockedResponse.setResponseBody(responseBodyMap);
            writeMockResponseToMessageContext(msgContext, "Bad Request", statusMessage = 400, mockedResponse, "",
                requestBody, httpHeaders, queryParams, null);
            TransportUtils.setResponseWritten(msgContext, true);
            return Handler.InvocationResponse.CONTINUE;
        }

        String acceptHeader = "";

        if (httpHeaders != null) {
            // The header name is matched ignoring case. acceptHeader stays "" when there are no
            // headers.
            acceptHeader = RuntimeHttpUtils.getHeaderIgnoreCase(httpHeaders, "Accept");
        }
        if (isRestCall == null) {
            // SOAP calls
            key = msgContext.isSOAP11() ? "soap" : "soap12";
            conditionBasedCustomResponse = soapOperation.getConditionBasedCustomResponse(httpHeaders, queryParams, requestBody);
            defaultFallbackCustomResponse = soapOperation.getMockedResponses();
        } else {
            // REST calls
            key = acceptHeader;
            RestEnabledPath path = soapOperation.getRestEnabledPath();
            // With no REST path or no operation for the method, both responses stay null, and the
            // query-parameter branch below finds no mocked responses.
            if (path != null) {
                String httpMethod = (String) msgContext.getProperty("HTTP_METHOD_OBJECT");
                // The method name is lowercased ("POST" becomes "post"). The HTTP method property
                // must be set; a method with no operation on the path gets no mocked responses.
                operation = path.getOperation(httpMethod.toLowerCase());
                if (operation != null) {
                    conditionBasedCustomResponse = operation.getConditionBasedCustomResponse(httpHeaders, queryParams, requestBody);
                    defaultFallbackCustomResponse = operation.getMockedResponses();
                }
            }
        }
        // A matched condition wins. The operation's mocked responses go along as fallback, so a
        // condition response with no body for the key borrows the body mapped to its status code.
        if (conditionBasedCustomResponse != null) {
            // Condition based response is succeeded. We should return that custom response
            String expectedStatusCode = conditionBasedCustomResponse.getStatusCode();
            try {
                // A non-numeric code throws NumberFormatException, which this catch handles, and a
                // code HttpStatus does not know gives null text. Both end as 400 "Bad Request";
                // for example "abc" gives 400.
                statusMessage = Integer.parseInt(expectedStatusCode);
                statusMessageStr = HttpStatus.getStatusText(statusMessage);
            } catch (IllegalArgumentException e) {
            }
            if (statusMessageStr == null) {
                statusMessage = 400;
                statusMessageStr = "Bad Request";
            }
            writeMockResponseToMessageContext(msgContext, statusMessageStr, statusMessage, conditionBasedCustomResponse, key,
                requestBody, httpHeaders, queryParams, defaultFallbackCustomResponse);
        } else {
            // Without a condition match, the status comes from the expectedStatusCode query
            // parameter, default "200"; for example ?expectedStatusCode=404 gives 404 "Not Found".
            String expectedStatusCode = queryParams.getOrDefault("expectedStatusCode",
                String.valueOf(HttpURLConnection.HTTP_OK));

            // Resolve the status text of the expected status code; fall back to 400 if it is not valid
            try {
                statusMessage = Integer.parseInt(expectedStatusCode);
                statusMessageStr = HttpStatus.getStatusText(statusMessage);
            } catch (IllegalArgumentException e) {
            }

            if (statusMessageStr == null) {
                statusMessage = 400;
                statusMessageStr = "Bad Request";
            }
            // Without a mock service no body, headers or status are written here, yet the response
            // is still marked written below.
            if (mockService != null) {
                String esbService = mockService.getService();
                Map<String, MockedResponse> mockedResponses;

                if (isRestCall == null) {
                    // SOAP calls
                    mockedResponses = soapOperation.getMockedResponses();
                } else {
                    // REST calls
                    mockedResponses = (operation == null) ? null : operation.getMockedResponses();
                }

                MockedResponse mockedResponse = null;
                if (mockedResponses != null) {
                    // The lookup uses the raw query value. "404" picks the 404 entry, and an
                    // absent entry or a value such as "abc" picks "default", even though the
                    // status line has already fallen back to 400.
                    if (mockedResponses.containsKey(expectedStatusCode))
                        mockedResponse = mockedResponses.get(expectedStatusCode);
                    else
                        mockedResponse = mockedResponses.get("default");
                }
                // With a service configured, its input carries the default reply and the request
                // data, and its output replaces the mock entirely.
                if (esbService != null) {
                    IData input = IDataFactory.create(0);
                    IDataCursor idc = input.getCursor();
                    writeDefaultResponseToIData(idc, statusMessageStr, expectedStatusCode, mockedResponse, key, requestBody,
                        httpHeaders, queryParams);
                    writeRequestInfoToIData(httpHeaders, requestBody, idc);

                    // The service is given as "folder:name", so the value must contain a colon;
                    // for example "my.mocks:reply" gives "my.mocks" and "reply".
                    String parts[] = esbService.split(":");
                    String runAsUser = mockService.getRunAsUser();
                    // The current user is saved so the finally block can restore it after running
                    // as the configured user, even when the invocation fails.
                    User currentUser = InvokeState.getCurrentUser();
                    if (runAsUser != null) {
                        User user = new User();
                        user.setName(runAsUser);
                        InvokeState.setCurrentUser(user);
                    }
                    try {
                        IData result = CommonUtils.invokeISServiceRuntime(parts[0], parts[1], input);
                        writeMockResponseToMessageContext(msgContext, result);
                    } catch (Exception e) {
                        logger.debugString(e.getMessage());
                        // A failing service is logged at debug level only, and the invocation
                        // aborts without marking a response written.
                        return Handler.InvocationResponse.ABORT;
                    } finally {
                        if (runAsUser != null) {
                            InvokeState.setCurrentUser(currentUser);
                        }
                    }
                } else {
                    // No fallback map is passed, so a mocked response with no body for the key
                    // yields an empty body.
                    writeMockResponseToMessageContext(msgContext, statusMessageStr, statusMessage, mockedResponse, key,
                        requestBody, httpHeaders, queryParams, null);
                }
            }
        }

        TransportUtils.setResponseWritten(msgContext, true);
        return Handler.InvocationResponse.CONTINUE;
    }

    /**
     * Reads the service output: a "header" document with status, statusMessage and lines, and a
     * "body" Values holding "bytes", the same shape writeDefaultResponseToIData builds. A null
     * result leaves the context unchanged.
     */
    private void writeMockResponseToMessageContext(MessageContext msgContext, IData result) {
        if (result != null) {
            IDataCursor output = result.getCursor();
            if (output.first("header")) {
                IData header = IDataUtil.getIData(output, "header");
                IDataCursor headerCursor = header.getCursor();
                String statusCode = IDataUtil.getString(headerCursor, "status");
                String statusMessage = IDataUtil.getString(headerCursor, "statusMessage");
                IData lines = IDataUtil.getIData(headerCursor, "lines");
                headerCursor.destroy();
                Map<String, String> responseHeaders = new HashMap<>();
                if (lines != null) {
                    IDataCursor idc = lines.getCursor();
                    if (idc.first()) {
                        do {
                            // Each entry of lines becomes one response header; its values are cast
                            // to String.
                            responseHeaders.put(idc.getKey(), (String) idc.getValue());
                        } while (idc.next());
                    }
                }
                int expectedStatusCode = HttpURLConnection.HTTP_OK;
                try {
                    // A missing or non-numeric status throws here, is logged, and leaves 200.
                    expectedStatusCode = Integer.parseInt(statusCode);
                } catch (IllegalArgumentException e) {
                    logger.debugString(e.getMessage());
                }

                // Headers and status are set only when the output has a "header" key.
                obtainHTTPHeaderInformation(msgContext, responseHeaders, expectedStatusCode, statusMessage);
            }
            if (output.first("body")) {
                // The body value must be a Values with a byte array under "bytes"; without an
                // operation context the stream is dropped.
                Values values = (Values) output.getValue();
                byte[] body = (byte[]) values.get("bytes");
                InputStream in = new ByteArrayInputStream(body);
                OperationContext opContext = msgContext.getOperationContext();
                if (opContext != null) {
                    opContext.setProperty(MessageContext.TRANSPORT_IN, in);
                }
            }
        }
    }

    /**
     * Resolves the body, replaces aliases in it and stores it as a UTF-8 stream. Status and
     * headers are set only when a mocked response exists.
     */
    private void writeMockResponseToMessageContext(MessageContext msgContext, String statusMessageStr, int expectedStatusCode,
        MockedResponse mockedResponse, String key, String requestBody, Map<String, String> httpHeaders, Map<String, String> queryParams,
        Map<String, MockedResponse> defaultFallbackMockedResponses) {
        // Return default error message if output body is not specified
        String responseBody = getResponseBodyFromMockedResponse(mockedResponse, key, defaultFallbackMockedResponses, String.valueOf(expectedStatusCode));
        // Placeholders in the body are filled from the request body, headers and query parameters;
        // no extra alias map is given.
        responseBody = com.zallador.pg.common.CommonUtils.replaceCustomAliases(requestBody, httpHeaders, queryParams, Collections.emptyMap(), responseBody, logger);
        try {
            InputStream in = new ByteArrayInputStream(responseBody.getBytes("UTF-8"));
            OperationContext opContext = msgContext.getOperationContext();
            if (opContext != null) {
                opContext.setProperty(MessageContext.TRANSPORT_IN, in);
            }
        } catch (UnsupportedEncodingException e) {
            logger.debugString(e.getMessage());
        }
        // Returning here leaves the status code, message and transport headers unset on the
        // context.
        if (mockedResponse == null) {
            return;
        }
        // Process response header
        String isRestCall = (String) msgContext.getProperty("pg:convertToSoap");
        Map responseHeaders = mockedResponse.getResponseHeaders();
        if (isRestCall != null) {
            //when calling REST API, include response content type in response headers
            if (responseHeaders == null) {
                responseHeaders = new HashMap<String, String>();
            }
            responseHeaders.put("Content-Type", getFirstResponseBody(mockedResponse.getResponseBody(), key));
        }
        obtainHTTPHeaderInformation(msgContext, responseHeaders, expectedStatusCode, statusMessageStr);
    }

    /**
     * The order is: the mocked response's body for the resolved key, then the fallback entry for
     * the status code using the original key, then "". For example Accept "application/xml"
     * against JSON and text bodies matches neither key and goes to the fallback.
     */
    private String getResponseBodyFromMockedResponse(MockedResponse mockedResponse, String acceptHeader,
        Map<String, MockedResponse> defaultFallbackMockedResponses, String expectedStatusCode) {
        String defaultResponseBody = "";
        if(mockedResponse == null) {
            return getDefaultResponseBody(acceptHeader, defaultFallbackMockedResponses, expectedStatusCode, defaultResponseBody);
        }
        Map<String, String> responseBody = mockedResponse.getResponseBody();
        // The original key is kept because getFirstResponseBody may rewrite it for this map only;
        // the fallback map resolves the key again against its own bodies.
        String actualAcceptHeader = acceptHeader;
        acceptHeader = getFirstResponseBody(responseBody, acceptHeader);
        if (responseBody != null && responseBody.containsKey(acceptHeader)) {
            defaultResponseBody = responseBody.get(acceptHeader);
        } else {
            defaultResponseBody = getDefaultResponseBody(actualAcceptHeader, defaultFallbackMockedResponses, expectedStatusCode,
                defaultResponseBody);
        }
        return defaultResponseBody;
    }

    /**
     * Returns "" when there is no fallback map. The entry is looked up by the status string, such
     * as "404"; without one, the passed-in default is returned, which both callers set to "".
     */
    private String getDefaultResponseBody(String acceptHeader, Map<String, MockedResponse> defaultFallbackMockedResponses,
        String expectedStatusCode, String defaultResponseBody) {
        // Return default message only when not set in mockedResponses
        if (defaultFallbackMockedResponses == null) {
            return "";
        }
        MockedResponse defaultMockedResponse = defaultFallbackMockedResponses.get(expectedStatusCode);
        if (defaultMockedResponse != null) {
            Map<String, String> defaultMockedResponseBody = defaultMockedResponse.getResponseBody();
            acceptHeader = getFirstResponseBody(defaultMockedResponseBody, acceptHeader);
            defaultResponseBody = defaultMockedResponseBody != null
                ? defaultMockedResponseBody.getOrDefault(acceptHeader, "")
                : "";
        }
        return defaultResponseBody;
    }

    private String getFirstResponseBody(Map<String, String> responseBody, String acceptHeader) {
        if (responseBody != null && !responseBody.isEmpty()) {
            if ("*/*".equals(acceptHeader) || CollectionUtils.isEmpty(acceptHeader) || responseBody.size() == 1) {
                acceptHeader = responseBody.keySet().iterator().next();
            }
        }
        return acceptHeader;
    }

    private void obtainHTTPHeaderInformation(MessageContext msgContext, Map<String, String> responseHeaders,
        int responseStatusCode, String responseStatusMessage) {
        // The same header object is stored under both TRANSPORT_HEADERS and
        // RESPONSE_TRANSPORT_HEADERS, together with the request headers map.
        Map<Object, Object> transportHeaders = new CommonsTransportHeaders(buildResponseHeaders(responseHeaders));
        addRequestHeaders(transportHeaders, msgContext);
        msgContext.setProperty(MessageContext.TRANSPORT_HEADERS, transportHeaders);
        msgContext.setProperty("RESPONSE_TRANSPORT_HEADERS", transportHeaders);
        msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, responseStatusCode);
        msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, responseStatusMessage);
    }

    private Header[] buildResponseHeaders(Map<String, String> responseHeaders) {
        // A null or empty map gives an empty array, so the header object always has an array to
        // wrap.
        if (responseHeaders == null || responseHeaders.isEmpty())
            return new Header[0];
        List<Header> headerList = new ArrayList<>();
        responseHeaders.entrySet().forEach(entry -> headerList.add(new Header(entry.getKey(), entry.getValue())));
        return headerList.toArray(new Header[headerList.size()]);
    }

    @SuppressWarnings("unchecked")
    private void addRequestHeaders(Map<Object, Object> transportHeaders, MessageContext msgContext) {

        Map<String, String> reqHeaders = HttpUtils.getRequestHeaders(msgContext);
        // With no request headers, no map entry is added.
        if (reqHeaders == null)
            return;
        transportHeaders.put(WM_RESPONSE_TRANSPORT_HEADERS_MAP, reqHeaders);
    }

    /**
     * Adds a "requestBody" document whose "bytes" hold the UTF-8 request body, and, when headers
     * exist, a "requestHeaders" document with one entry per header.
     */
    private void writeRequestInfoToIData(Map<String, String> httpHeaders, String requestBody, IDataCursor idc) {
        try {
            byte[] bytes = requestBody.getBytes("UTF-8");
            if (bytes != null) {
                idc.insertAfter("requestBody",
                    (new IDataMap("bytes", bytes)).getIData());
            }
        } catch (UnsupportedEncodingException e) {
            logger.debugString(e.getMessage());
        }
        if(httpHeaders != null) {
            IData requestHeaders = IDataFactory.create();
            httpHeaders.entrySet()
                .forEach(entry -> IDataUtil.put(requestHeaders.getCursor(), entry.getKey(), entry.getValue()));
            IDataUtil.put(idc, "requestHeaders", requestHeaders);
        }
    }

    /**
     * Builds the default reply as service input, in the shape the IData overload reads back. The
     * null fallback map means a missing body becomes "", and "status" holds the raw query value,
     * not the fallback code.
     */
    private void writeDefaultResponseToIData(IDataCursor idc, String statusMessageStr, String expectedStatusCode,
        MockedResponse mockedResponse, String key, String requestBody, Map<String, String> httpHeaders, Map<String, String> queryParams) {
        // Return default error message if output body is not specified
        String responseBody = getResponseBodyFromMockedResponse(mockedResponse, key, null, expectedStatusCode);
        responseBody = com.zallador.pg.common.CommonUtils.replaceCustomAliases(requestBody, httpHeaders, queryParams,
            Collections.EMPTY_MAP, responseBody, logger);
        try {
            idc.insertAfter("body",
                Values.use((new IDataMap("bytes", responseBody.getBytes("UTF-8"))).getIData()));
        } catch (UnsupportedEncodingException e) {
            logger.debugString(e.getMessage());
        }
        // Without a mocked response only the body is added, so the service input has no header
        // document.
        if (mockedResponse == null) {
            return;
        }
        Map<String, String> responseHeaders = mockedResponse.getResponseHeaders();
        IData header = IDataFactory.create();
        IDataCursor headerCursor = header.getCursor();
        IDataUtil.put(headerCursor, "status", expectedStatusCode);
        IDataUtil.put(headerCursor, "statusMessage", statusMessageStr);
        IData lines = IDataFactory.create();
        IDataCursor linesCursor = lines.getCursor();
        if (responseHeaders != null) {
            responseHeaders.entrySet()
                .forEach(entry -> IDataUtil.put(linesCursor, entry.getKey(), entry.getValue()));
            // lines is added only when the mocked response has headers.
            IDataUtil.put(headerCursor, "lines", lines);
        }
        IDataUtil.put(idc, "header", header);
    }
}
