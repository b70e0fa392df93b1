/*
 * Moves request data from a REST message context into the current API gateway state before
 * forwarding, and copies the gateway response's status, headers and body back into the message
 * context afterwards. convert collects headers, body and method and calls resetAPIGState, which
 * replaces the request header and body stream on the shared state in place. convertBack reads the
 * response header and stream from that state, and falls back to status 500 when there is no
 * response header.
 */
package com.zallador.pg.http;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.is.enterprisegateway.APIGRequestProcessorImpl;
import com.zallador.is.apigateway.APIGState;
import com.zallador.pg.IContentFactory;
import com.zallador.pg.config.endpoints.EndpointUtil;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.transports.ITransportDataConvertor;
import com.zallador.pg.utils.HttpUtils;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.net.HttpHeader;
import com.wm.util.io.Streams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.MessageContext;

/**
 * Converts (and back) all the information (including from the HTTP request, headers, etc.)
 * to/from the Synapse MessageContext and the APIG State which is needed from Gateway server
 */
public class APIGatewayProtocolCovertor implements ITransportDataConvertor
{
    public static final String BEAN_NAME  = "apiGatewayProtocolConvertor";

    @Override
    public Object convert(MessageContext messageContext, BaseEndpoint endpoint) throws Exception
    {
        // Callers must pass a RestMessageContext; any other MessageContext fails with a
        // ClassCastException here.
        RestMessageContext context = (RestMessageContext) messageContext;
        Map<String, String> headers = HttpUtils.getRequestHeaders(context);

        Object httpRequestBody = context.getRequestContent().getContent();
        MethodType httpMethod = EndpointUtil.getHttpMethod((RestMessageContext) messageContext, endpoint);

        APIGState currentState = APIGRequestProcessorImpl.getCurrentState();
        // The returned object is the same state instance that resetAPIGState just updated in
        // place.
        resetAPIGState(headers, httpRequestBody, endpoint, httpMethod, currentState);
        return currentState;
    }

    public void resetAPIGState(Map<String, String> headers, Object body, BaseEndpoint endpoint, MethodType httpMethod, APIGState apiGstate) throws MalformedURLException
    {
        InvokeState currentState = InvokeState.getCurrentState();
        ProtocolState state = (ProtocolState) currentState.getProtocolInfoIf();
        // The new header uses version 1, the numeric code from getHTTPMethod and the state's
        // existing request URI; fields on the state's previous header are dropped unless they also
        // appear in headers.
        HttpHeader header = new HttpHeader(1, getHTTPMethod(httpMethod), apiGstate.getReqURI());

        for (Map.Entry<String, String> entrySet : headers.entrySet())
        {
            header.addField(entrySet.getKey(), entrySet.getValue());
        }
        // The host field is added after the copied headers and takes this server's host address
        // from the protocol state.
        header.addField("host", state.getHostAddr());
        apiGstate.setReqHeader(header);

        // A null body becomes an empty byte array, so the state always gets a stream; a body that
        // is neither an InputStream nor a byte array fails the cast below.
        if (body == null)
        {
            body = new byte[0];
        }
        InputStream inputStream;
        if (body instanceof InputStream)
        {

            inputStream = (InputStream) body;
        }
        else
        {
            inputStream = new ByteArrayInputStream((byte[]) body);
        }

        apiGstate.setRequest(inputStream);
    }

    @Override
    public void convertBack(MessageContext msgContext, Object object) throws Exception
    {
        APIGState currentState = (APIGState) object;
        if (currentState == null)
            currentState = APIGRequestProcessorImpl.getCurrentState();

        RestMessageContext context = (RestMessageContext) msgContext;
        HttpHeader responseHeader = currentState.getRespHeader();

        // Stays at 500, with a null message and no extra headers, when the state has no response
        // header.
        int responseCode = 500; // Default Response Code
        String responseMessage = null;
        Map<String, String> values = new HashMap<String, String>();

        if (responseHeader != null)
        {
            responseCode = responseHeader.getResponseCode();
            responseMessage = responseHeader.getResponseMessage();
            values = responseHeader.getFieldsMap();
        }

        setHttpStatusAndCode(context, responseCode, responseMessage);

        Map<String, String> responseHeaders = HttpUtils.getResponseHeaders(msgContext);
        // Response header fields overwrite entries with the same key already present in the
        // context's response header map.
        responseHeaders.putAll(values);

        // The whole response stream is read into memory before the content object is built for the
        // context's response content type.
        byte[] fullBody = Streams.readFully(currentState.getResponse());
        IContentFactory contentFactory = (IContentFactory) BeanConfigUtil.getInstance().getBean("contentFactory");
        IContent responseContent = contentFactory.createContent(context.getResponseContentType(), fullBody);

        context.setResponseContent(responseContent);
        // Sets the content's encoding from the Content-Encoding response header, or to null when
        // that header is absent.
        String headerValue = HttpUtils.getHeaderValue(responseHeaders, "Content-Encoding", null);
        responseContent.setEncoding(headerValue);
    }

    /**
     * Maps the method type to the numeric method code of HttpHeader; no method means GET.
     */
    private int getHTTPMethod(MethodType httpMethod)
    {

        // A null method, or any type not listed below, maps to 0, the same code as GET.
        if (httpMethod == null)
            return 0;
        switch (httpMethod)
        {
            case GET:
                return 0;
            case POST:
                return 2;
            case PUT:
                return 1;
            case DELETE:
                return 6;
            case PATCH:
                return 8;
            case HEAD:
                return 3;
            default:
                return 0;
        }
    }

    private void setHttpStatusAndCode(RestMessageContext msgCtx, int statusCode, String statusMessage)
    {
        HTTPResponse response = (HTTPResponse) msgCtx.getHttpResponse();

        // The status is written both to the outgoing HTTPResponse header and to the Axis2 status
        // properties, so both report the same code and message.
        response.getHeader().setResponse(statusCode, statusMessage);
        // set Status code and Status message
        msgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, statusCode);
        msgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, statusMessage);
    }

}
