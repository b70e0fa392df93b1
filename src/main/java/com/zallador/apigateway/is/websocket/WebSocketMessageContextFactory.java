/*
 * Builds WebSocketMessageContext objects for a gateway service from the gateway's configuration
 * and Synapse environment. Each context gets a thread-derived correlation ID, the first URI of the
 * service's API definition as its target endpoint, and fixed tracing, GET and fault flags. The
 * two-argument variant also copies the upgrade request's URI, merged query parameters and headers,
 * and the client's address and host name into context properties. The one-argument variant leaves
 * out all request data.
 */
package com.zallador.apigateway.is.websocket;

import com.zallador.is.websocket.api.WmWebSocketUpgradeRequest;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.axis2.PGSynapseEnvironment;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.websocket.WebSocketMessageContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis2.addressing.EndpointReference;

public final class WebSocketMessageContextFactory {
	
	public static final String BEAN_NAME = "webSocketMessageContextFactory";
	
	/** Singleton instance of this class */
	private static WebSocketMessageContextFactory _instance = new WebSocketMessageContextFactory();	

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(
			APIDeploymentHandler.class,
			ILoggerProvider.LoggingFacility.WEBSOCKET);

	private static final PGLogger logger = LOG_RES.logger();


	/**
	 * Creates Web socket Message context with all the pre requisites.
	 * 
	 * @param req the WebSocket upgrade request
	 * @param service the service the connection belongs to
	 * @return the new message context
	 */
	public static WebSocketMessageContext createInstance(
			WmWebSocketUpgradeRequest req, Service service) {
		// Read once so every debug message in this call uses the same check, and no strings are
		// built when debug is off.
		final boolean debugEnabled = logger.isDebugEnabled();
		if(debugEnabled){
			logger.debugString("Creating WebSocket Message Context : "+service.getApiName()+", Version : "+service.getApiVersion());
		}
		PGConfiguration config = PolicyGateway.getPGConfiguration();
		PGSynapseEnvironment env = PolicyGateway.getPGSynapseEnvironment();
		WebSocketMessageContext msgCtx = new WebSocketMessageContext(config, env);

		// The ID depends on the calling thread; it is stored with an "APIGW:" prefix, while the
		// debug log prints it without the prefix.
		String corrID = getCorrelationId();
		msgCtx.setProperty("MedCorrelationID",
				   "APIGW:" + corrID);
		if (debugEnabled) {
			logger.debugString("Correlation ID : " + corrID);
		}

		// Only the first URI of the definition is used; an empty URI collection makes next() throw
		// NoSuchElementException, so creation fails.
		String fromEndpoint = service.getGatewayAPI().getApiDefinition().getUri().iterator().next();
		if (debugEnabled) {
			logger.debugString("Endpoint uri : " + fromEndpoint);
		}
		msgCtx.setTo(new EndpointReference(fromEndpoint));
		msgCtx.setTracingState(1);
		msgCtx.setDoingGET(true);
		msgCtx.setFaultResponse(false);	
		msgCtx.setMessageID("");
		msgCtx.setProperty("TransportInURL", req.getRequestURI().toString());
		
		// Query parameters go in first and headers second, so a header whose name matches a
		// parameter replaces that parameter's value list (query id=[1] plus header id=[2] leaves
		// id=[2]); a null map is skipped.
		Map<String, List<String>> parameterMap = new HashMap <>();
		if(req.getParameterMap()!=null) {
			parameterMap.putAll(req.getParameterMap());
		}
		if(req.getHeaders()!=null) {
			parameterMap.putAll(req.getHeaders());
		}		
		msgCtx.setProperty("TRANSPORT_HEADERS", parameterMap);
		if(debugEnabled) {
			logger.debugString("TRANSPORT_HEADERS : "+parameterMap);
		}
		// An unmodifiable view over the same map stored as TRANSPORT_HEADERS, so changes made
		// through that property show up here too.
		msgCtx.setProperty("incoming.transport.headers", Collections.unmodifiableMap(parameterMap));
		msgCtx.setProperty("REMOTE_ADDR", req.getRemoteAddress());
		msgCtx.setProperty("REMOTE_HOST",req.getRemoteHostName());

		return msgCtx;
	}
	
	/**
	 * Creates Web socket Message context for the new connection
	 * 
	 * @param service the service the connection belongs to
	 * @return the new message context
	 */
	public static WebSocketMessageContext createInstance(			
			Service service) {
		// Same setup as the request-based overload, but without debug logging and without the URL,
		// header and remote address properties.
		PGConfiguration config = PolicyGateway.getPGConfiguration();
		PGSynapseEnvironment env = PolicyGateway.getPGSynapseEnvironment();
		WebSocketMessageContext msgCtx = new WebSocketMessageContext(config, env);

		String corrID = getCorrelationId();
		msgCtx.setProperty("MedCorrelationID",
				   "APIGW:" + corrID);

		String fromEndpoint = service.getGatewayAPI().getApiDefinition().getUri().iterator().next();
		msgCtx.setTo(new EndpointReference(fromEndpoint));
		msgCtx.setTracingState(1);
		msgCtx.setDoingGET(true);
		msgCtx.setFaultResponse(false);	
		msgCtx.setMessageID("");

		return msgCtx;
	}

	/**
	 * Utility method to generate a correlation Id from the current thread id.
	 * 
	 * @return the correlation Id
	 */
	private static String getCorrelationId() {
		// The generator receives the same input for every call made on one thread.
		Long threadID = Thread.currentThread().getId();
		return PGUuidStringGenerator.getPGCorrelationID(threadID.toString());
	}
}
