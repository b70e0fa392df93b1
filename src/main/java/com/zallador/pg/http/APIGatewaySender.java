package com.zallador.pg.http;

import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.is.enterprisegateway.APIGRequestProcessorImpl;
import com.zallador.apigateway.is.managers.AbstractAPIGatewayTransport;
import com.zallador.is.apigateway.APIGException;
import com.zallador.is.apigateway.APIGState;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.transports.APIGatewayReceiveData;
import com.zallador.pg.transports.APIGatewayTransport;
import com.zallador.pg.transports.ITransportDataConvertor;
import com.zallador.pg.utils.HttpUtils;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.wss.ISTransportUtils;
import com.wm.net.HttpHeader;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.axiom.om.OMOutputFormat;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.description.HandlerDescription;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.transport.MessageFormatter;
import org.apache.axis2.transport.TransportSender;
import org.apache.axis2.transport.TransportUtils;
import org.apache.axis2.transport.http.CommonsTransportHeaders;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.Header;
import org.apache.synapse.MessageContext;

/**
 * This class represents the Transport Sender for routing
 * to an API Gateway Server instance.
 */
public class APIGatewaySender extends AbstractAPIGatewayTransport implements TransportSender, APIGatewayTransport
{
    //Define apigateway protocol
    private static String API_GATEWAY_PROTOCOL="apigateway://";
    
    /**
     * Replaced by init(HandlerDescription); getName and getParameter read whichever description is
     * current.
     */
    protected HandlerDescription handlerDesc   = new HandlerDescription("Handler for API-Gateway protocol");
    
    /**
     * Key under which the gateway response header's full field map is stored inside the Axis2
     * transport headers.
     */
    private static final String WM_RESPONSE_TRANSPORT_HEADERS_MAP = "WM_RESPONSE_TRANSPORT_HEADERS_MAP";

    private static PGLoggingResources logResource = new PGLoggingResources(APIGatewaySender.class, ILoggerProvider.LoggingFacility.ROUTING);
    private static PGLogger logger = logResource.logger();

    /**
     * Looked up in the bean configuration each time a sender is constructed, so the bean must
     * exist by then; it serves as the convertor and also rebuilds the state in invoke.
     */
    APIGatewayProtocolCovertor              transportDataConvertor  = (APIGatewayProtocolCovertor) BeanConfigUtil.getInstance().getBean(APIGatewayProtocolCovertor.BEAN_NAME);

    @Override
    public Object send(Object objectToSend, String url, BaseEndpoint endpoint, MessageContext messageContext) throws Exception
    {
        APIGState currentState = (APIGState) objectToSend;
        // resetURL must run before dispatch because it both returns the internal alias and
        // rewrites the request URL; passing a null message context skips Axis2 response handling.
        String internalAlias=resetURL(currentState, url);
        return sendToInternalServer(currentState, internalAlias,null);
    }

    @Override
    public Object mockSend(Object objectToSend, MessageContext msgCtx) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
	 *  Invoking the Transport
	 * 
	 *  @param msgContext message context  
	 *  @return {@link Handler.InvocationResponse#CONTINUE}; failures are thrown as AxisFault
     */
	public Handler.InvocationResponse invoke(org.apache.axis2.context.MessageContext msgContext) throws AxisFault
	{
		try
        {
			OMOutputFormat format = new OMOutputFormat();
			// These flags are set on the message context before the output format reads them back,
			// so the format reflects the MTOM and SwA decisions made for this message.
			msgContext.setDoingMTOM(TransportUtils.doWriteMTOM(msgContext));
			msgContext.setDoingSwA(TransportUtils.doWriteSwA(msgContext));
			msgContext.setDoingREST(TransportUtils.isDoingREST(msgContext));
			format.setSOAP11(msgContext.isSOAP11());
			format.setDoOptimize(msgContext.isDoingMTOM());
			format.setDoingSWA(msgContext.isDoingSwA());
			format.setCharSetEncoding(TransportUtils.getCharSetEncoding(msgContext));
			// A mimeBoundary property, when present, must be a String or the cast fails.
			Object mimeBoundaryProperty = msgContext.getProperty("mimeBoundary");
			if (mimeBoundaryProperty != null)
			{
				format.setMimeBoundary((String) mimeBoundaryProperty);
			}
			MessageFormatter messageFormatter = TransportUtils.getMessageFormatter(msgContext);
			// The whole SOAP message is serialised into a byte array, which becomes the body of
			// the forwarded request.
			byte[] requestBody = messageFormatter.getBytes(msgContext, format);

			Map<String, String> requestHeaders = HttpUtils.getRequestHeaders(msgContext);
			
			// If pg.endPoint is absent, reading its address below throws a NullPointerException,
			// which the outer IOException handler does not catch.
			BaseEndpoint endpoint = (BaseEndpoint) msgContext.getProperty("pg.endPoint");

			APIGState currentState = APIGRequestProcessorImpl.getCurrentState();

			String url=endpoint.getDefinition().getAddress();
            // SOAP traffic is always loaded as POST here; the endpoint's method is not consulted.
            transportDataConvertor.resetAPIGState(requestHeaders, requestBody, endpoint, MethodType.POST,currentState);
            String SOAP_HEADER_CONTENT_TYPE = "Content-Type";
			// Content-Type and Content-Length are set after resetAPIGState because that call
			// replaces the request header, which would discard any fields set earlier.
			currentState.getReqHeader().setField(SOAP_HEADER_CONTENT_TYPE,messageFormatter.getContentType(msgContext, format, msgContext.getSoapAction()));
			currentState.getReqHeader().setField("Content-Length", Integer.toString(requestBody.length));
			
            String internalAlias=resetURL(currentState,url);

            // Any failure from dispatch, including the PGException for a 4xx or 5xx response,
            // reaches the caller as an AxisFault that keeps the original message and cause.
            try
            {
                sendToInternalServer(currentState, internalAlias,msgContext);
            }
            catch (APIGException | IOException e)
            {
                throw new AxisFault(e.getMessage(), e);
            }
            catch (Exception e) {
                throw new AxisFault(e.getMessage(), e);

            }
            		
		} catch (IOException e)
		{
			throw new AxisFault(e.getMessage(), e);
		}
		// The response is not returned here; it reaches Axis2 through the operation context and
		// message properties set in processSOAPResponse.
		return Handler.InvocationResponse.CONTINUE;
	}

    @Override
    public ITransportDataConvertor getConvertor() {
        return transportDataConvertor;
    }

    @Override
    public PGLogger getLogger() {
        return logger;
    }

    public boolean shldRegisterToAxis2()
    {
        return true;
    }

    public void cleanup(org.apache.axis2.context.MessageContext msgContext) throws AxisFault
    {
    }
    
    public boolean receive(APIGatewayReceiveData data)
    {
    	return true;
    }
    
	/**
	 * This method does nothing.
	 */
	public void init(ConfigurationContext confContext, TransportOutDescription transportOut) throws AxisFault
	{
	}

	/**
	 * This method does nothing.
	 */
	@Override
	public void stop()
	{
	}

    /**
     * Forwards the request to the internal server and hands the response over to the message context.
     * @param currentState State Object that holds all of the information about the request and response.
     * @throws Exception
     */
    private APIGState sendToInternalServer (APIGState currentState, String internalServerAlias, org.apache.axis2.context.MessageContext msgContext) throws Exception {
    	
    	
        APIGState returnState = null;
        try
        {
        	 
        	 // A request header without Content-Length gets the value -1 before dispatch; an
        	 // existing value, such as the one invoke sets, is left alone.
        	 if(currentState.getReqHeader()!= null && currentState.getReqHeader().getFieldValue("Content-Length")== null)
        	 {
        		 currentState.getReqHeader().setField("Content-Length", "-1");
        	 }
        	
        	 returnState = currentState.getAPIGReqDispatchInstance().forwardToInternalServer(currentState, internalServerAlias);
        
        	//processing the response into the Axis2 message context
            if(msgContext != null) {

                // Only the invoke path passes a message context; send passes null, so its caller
                // receives the returned state and reads the response from it.
                processSOAPResponse(msgContext, returnState);
                }
            
             HttpHeader responseHeader = returnState.getRespHeader();
             // This path requires a response header on the returned state; if it is null, a
             // NullPointerException is raised here.
             int responseCode = responseHeader.getResponseCode();
             String responseMessage = responseHeader.getResponseMessage();

             // Any status from 400 to 599 first makes the returned state current, then raises
             // PGException 0104.0003 wrapping the status message, so later error handling sees the
             // failing response. For example, 404 throws while 302 returns normally.
             if (responseCode >= 400 && responseCode < 600)
             {
                  APIGRequestProcessorImpl.setCurrentState(returnState);
                  throw new PGException(APIGatewaySender.class, "0104.0003", new Object[]{new Exception(responseMessage)});
             }
           	
             
        }
        catch (APIGException | IOException e) {
            // APIGException and IOException are rethrown unchanged; other exceptions, including
            // the PGException above, propagate without being caught.
            throw e;
        }
        return returnState;
    }
    
    private void processSOAPResponse(org.apache.axis2.context.MessageContext msgContext, APIGState currentState) throws AxisFault
    {
        InputStream inputStream = null;
        

        try
        {

            HttpHeader responseHeader = currentState.getRespHeader();
            // The raw response stream is taken first; it may be wrapped for gzip below.
            InputStream in  = currentState.getResponse();
            
            obtainHTTPHeaderInformation(responseHeader, msgContext);
            msgContext.setProperty("webMethodsResponseHeader", responseHeader);
            // Content-Encoding is read from HttpUtils.getRequestHeaders for the message context
            // rather than from responseHeader; a gzip value, in any letter case, wraps the stream
            // in a GZIPInputStream.
            Map<String, String> property = HttpUtils.getRequestHeaders(msgContext);
            String contentEncoding = property.get("Content-Encoding");

            if((contentEncoding != null) && ("gzip".equalsIgnoreCase(contentEncoding)))
            {
                inputStream = new GZIPInputStream(in);
                in = inputStream;
            }

            OperationContext opContext = msgContext.getOperationContext();

            if (opContext != null)
            {
                // The body stream is stored under TRANSPORT_IN on the operation context; without
                // an operation context it is not stored anywhere.
                opContext.setProperty("TRANSPORT_IN", in);
            }
         
        }
        catch (AxisFault af)
        {
            // An AxisFault passes through unchanged; every other Throwable, errors included, is
            // wrapped by AxisFault.makeFault.
            throw af;
        }
        catch (Throwable t)
        {
            throw makeFault(t);
        }

    }

    private void obtainHTTPHeaderInformation(HttpHeader inputHeader,org.apache.axis2.context.MessageContext msgContext) throws AxisFault
    {
        // Transport headers are built from the response fields, then the full field map is added
        // under WM_RESPONSE_TRANSPORT_HEADERS_MAP; status code, message and content type all come
        // from the same header.
        Map transportHeaders = new CommonsTransportHeaders(buildResponseHeaders(inputHeader));
        addRequestHeaders(inputHeader,transportHeaders);
        msgContext.setProperty("TRANSPORT_HEADERS", transportHeaders);
        msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, inputHeader.getResponseCode());
        msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, inputHeader.getResponseMessage());

        String contentType = (String)transportHeaders.get("Content-Type");

        // The context's content type info is set from the Content-Type entry of the transport
        // headers just built.
        ISTransportUtils.setContentTypeInfo(msgContext, contentType);
    }

    /**
     * Build the response headers from the response header in /HttpHeader
     */
    private Header[] buildResponseHeaders(HttpHeader responseHeader)
    {
        Header[] retval = null;
        if (responseHeader != null)
        {
            // Fields are copied by index in header order, so two fields give a two-element array;
            // a null header or one with no fields yields an empty array, never null.
            int size = responseHeader.getNumFields();
            if (size > 0)
            {
                retval = new Header[size];
                for (int i=0; i < size; i++)
                {
                    String name = responseHeader.getFieldName(i);
                    String value = responseHeader.getFieldValue(i);
                    retval[i] = new Header(name, value);
                }
            }
        }
        if (retval == null)
        {
            retval = new Header[0];
        }
        return retval;
    }


    private void addRequestHeaders(HttpHeader requestHeader, Map transportHeaders)
    {
        if (requestHeader == null)
        {
            return;
        }
        // Receives the same header used to build the transport headers; a null header or null
        // field map adds nothing.
        Map<String,String> reqHeaders = requestHeader.getFieldsMap();
        if(reqHeaders==null)
        {
            return;
        }
        transportHeaders.put(WM_RESPONSE_TRANSPORT_HEADERS_MAP, reqHeaders);
    }


    private AxisFault makeFault(Throwable t)
    {
        return AxisFault.makeFault(t);
    }
    
    private String resetURL(APIGState apiGstate, String url) throws MalformedURLException
    {
    	String alias="";
    	int startIndex=-1;
    	if(url != null){
    		startIndex=url.lastIndexOf(API_GATEWAY_PROTOCOL);
    	}

    	if(startIndex!=-1)
    	{
    		String urlRemovedProtocol=url.substring(API_GATEWAY_PROTOCOL.length());

    		String [] array=urlRemovedProtocol.split("/");

    		if(array.length>0)
    		{
    			alias=array[0];
    			String aliasRemovedURL=urlRemovedProtocol.substring(alias.length());
    			InvokeState currentState = InvokeState.getCurrentState();
    			ProtocolState state = (ProtocolState) currentState.getProtocolInfoIf();

    			// The new URL keeps the current request's sub-protocol, host address and port, so
    			// the forwarded request goes to this same server under the new path.
    			URL newURL = new URL(state.getSubProtocol(), state.getHostAddr(), state.getPort(), aliasRemovedURL);
    			apiGstate.getReqHeader().setRequestUrl(newURL);
    		}
    	}
    	return alias;
    }
    
    public void init(HandlerDescription handlerDesc)
    {
        // Replaces the description created at construction.
        this.handlerDesc = handlerDesc;
    }
    
    public HandlerDescription getHandlerDesc()
    {
    	return handlerDesc;
    }

    public String getName()
    {
    	return handlerDesc.getName();
    }

    public Parameter getParameter(String name)
    {
    	return handlerDesc.getParameter(name);
    }
    
    
    public void flowComplete(org.apache.axis2.context.MessageContext messageContext)
    {
        // nothing to do;
    }

    public void cleanup()
    {
        // nothing to do;
    }
}
