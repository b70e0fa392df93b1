/*
 * Builds a GraphQLMessageContext for one incoming HTTP request from the server's ProtocolState.
 * createInstance first resolves the request URL through the injected GraphQLServiceFinder. It then
 * copies the user, session, endpoint, HTTP method, headers, remote address and body content onto
 * the context, and attaches the live HTTP response. The service finder must be set before
 * createInstance runs, since getServiceFinderMatch calls it without a null check. The last step
 * saves the initial sender context through a new serialization handler stored on the context.
 */
package com.zallador.pg.http;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.pg.IContentFactory;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.axis2.PGSynapseEnvironment;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.dispatch.GraphQLServiceFinder;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.graphql.GraphQLMessageContext;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.pgmen.AnalyticsManager;
import com.wm.app.b2b.server.HTTPRequest;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.net.HttpHeader;
import com.wm.util.Values;

import java.io.InputStream;
import java.util.Collections;
import java.util.Locale;

import org.apache.axis2.addressing.EndpointReference;

public class GraphQLMessageContextFactory {
	
	 /**
     * The constant BEAN_NAME.
     */
    public static final String BEAN_NAME = "graphqlMessageContextFactory";
	// The protocol.
    public static final String PROTOCOL = "http";
    /* The constant for transport */
    public static final String TRANNSPORT = "transport";
    public static final String METHOD = "method";
    
    private GraphQLServiceFinder serviceFinder;
    
    public GraphQLServiceFinder getServiceFinder()
    {
        return serviceFinder;
    }
    
    public void setServiceFinder(GraphQLServiceFinder serviceFinder)
    {
        this.serviceFinder = serviceFinder;
    }

	public GraphQLMessageContext createInstance(ProtocolState state) throws Exception {
		PGConfiguration config = PolicyGateway.getPGConfiguration();
		PGSynapseEnvironment env = PolicyGateway.getPGSynapseEnvironment();
		GraphQLMessageContext msgCtx = new GraphQLMessageContext(config, env);
		ServiceFinderMatch match = getServiceFinderMatch(state);
		msgCtx.setProperty("client.request.url-parts", match);
		// When no service matches, the raw request URL from the request header is used; otherwise
		// the match rebuilds the URL via toURL(true).
		String reqURL = match == null ? state.getReqHdr().getRequestUrl() : match.toURL(true);
        msgCtx.setProperty("TransportInURL", reqURL);
        InvokeState invState = state.getInvokeState();
        msgCtx.setProperty("is.currentUser", invState.getUser().getName());
        msgCtx.setSessionId(invState.getSession().getSessionID());
        String toEndpoint = state.getProtocol()+"://"+state.getHostAddr()+":"+state.getPort()+"/"+state.getHttpRequestUrl();
        msgCtx.setTo(new EndpointReference(toEndpoint));
        msgCtx.setFaultResponse(false);
        msgCtx.setMessageID("");
        msgCtx.setProperty("HTTP_METHOD_OBJECT", getHttpMethod(state));
        msgCtx.setProtocol(state.getProtocol());
        HTTPRequest request = state.getRequest();
        String contentType = request.getHeader().getFieldValue("Content-Type");
        msgCtx.setProperty("ContentType", contentType);
        HttpHeader header = request.getHeader();
        InputStream streamToParse = null;
        long len = -1;
        InputStream inputStream = request.getInputStream();
        try {
			String contentLength = request.getHeader().getFieldValue("Content-Length");
			len = Long.parseLong( contentLength );
        } catch (Exception e) { } // missing or invalid length leaves len at -1
        // The body stream is passed on only when Content-Length is positive or the transfer is
        // chunked, so an unchunked request with a zero, missing or unparsable length gets content
        // built from a null stream.
        if(len>0 || header.isChunked())
        	streamToParse = inputStream;
        
        IContentFactory contentFactory = (IContentFactory) BeanConfigUtil.getInstance().getBean("contentFactory");
        IContent requestContent = contentFactory.createContent(contentType, streamToParse);
        String contentEncoding = request.getHeader().getFieldValue("Content-Encoding");
        requestContent.setEncoding(contentEncoding);
        msgCtx.setRequestContent(requestContent);
        msgCtx.setProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS, request.getHeader().getFieldsMap());
        // The same header map is also exposed as a read-only view under a second key.
        msgCtx.setProperty("incoming.transport.headers", Collections.unmodifiableMap(request.getHeader().getFieldsMap()));
        msgCtx.setProperty("REMOTE_ADDR", state.getRemoteHost());
        msgCtx.setProperty("protocol", state.getSubProtocol().toLowerCase(Locale.ENGLISH));
        // The response is looked up from the context each time a header is set, so writes go to
        // whichever response the context holds at that moment, not necessarily the one attached
        // below.
        msgCtx.setResponseSetter((key, value) -> {
        	HTTPResponse currentResponse = (HTTPResponse) msgCtx.getHttpResponse();
        	currentResponse.getHeader().setResponse(key, value);
        });
        
        HTTPResponse response = state.getResponse();
        // Any Set-Cookie header already on the response is removed before the context takes it
        // over.
        response.getHeader().clearField("Set-Cookie");
        msgCtx.setHttpResponse(response);
        msgCtx.setAnalyticsMgr(new AnalyticsManager());
        
        PGMessageSerializationHandlerHttp serialHandler = new PGMessageSerializationHandlerHttp();
		msgCtx.setProperty("messageSerializationHandlerKey", serialHandler);
		serialHandler.saveInitialSenderContext(msgCtx);
		return msgCtx;
	}
	
	/**
	 * Reads the method name from the nested transport, then http, then method protocol properties;
	 * a name that MethodType does not define maps to CUSTOM.
	 */
	private MethodType getHttpMethod(ProtocolState state) {
		Values transport = (Values) state.getProtocolProperty(TRANNSPORT);
		Values http = (Values) transport.getValue(PROTOCOL);
		String method = (String) http.getValue(METHOD);
		try {
			return MethodType.valueOf(method);
		} catch (IllegalArgumentException e) {
			return MethodType.CUSTOM;
		}
	}
	
	/**
	 * The query is appended with "?" only when present; for example, "/graphql" with query "op=q"
	 * becomes "/graphql?op=q".
	 */
	private ServiceFinderMatch getServiceFinderMatch(ProtocolState state) {
	     String requestUrl = state.getHttpRequestUrl();
	     if (state.getHttpRequestUrlQuery()!=null) {
	     requestUrl = requestUrl + "?" + state.getHttpRequestUrlQuery();
	     }
	     return getServiceFinder().findServiceFromURL(requestUrl);
	}
}
