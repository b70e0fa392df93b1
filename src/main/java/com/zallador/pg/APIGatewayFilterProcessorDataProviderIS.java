/*
 * Supplies the client IP address to gateway filters from one of two request sources picked by the
 * constructor: a WebSocket upgrade request or an HTTP protocol state. Each constructor sets just
 * one field and leaves the other null. getClientIpAddress checks the WebSocket request first.
 */
package com.zallador.pg;

import com.zallador.is.websocket.api.WmWebSocketUpgradeRequest;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.filter.APIGatewayFilterProcessorDataProvider;
import com.zallador.pg.filter.DenyByIPForFailedAuthFilter;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.net.HttpHeader;

public class APIGatewayFilterProcessorDataProviderIS implements APIGatewayFilterProcessorDataProvider {

	/**
	 * Registered under DenyByIPForFailedAuthFilter and the transport listener facility, so these
	 * messages are logged with that filter's class rather than this one.
	 */
	private static final ILoggingResources loggingResources = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(DenyByIPForFailedAuthFilter.class,
            ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);
	
    private static final ILogger logger = loggingResources.logger();
	
    private ProtocolState protocolState;
    private WmWebSocketUpgradeRequest wmWebSocketUpgradeRequest;
    
	public APIGatewayFilterProcessorDataProviderIS(ProtocolState protocolState) {
		this.protocolState = protocolState;
	}
	
	public APIGatewayFilterProcessorDataProviderIS(WmWebSocketUpgradeRequest wmWebSocketUpgradeRequest) {
		this.wmWebSocketUpgradeRequest = wmWebSocketUpgradeRequest;
	}
	
	@Override
	public String getClientIpAddress() {
		// For WebSocket requests in IS
		if (this.wmWebSocketUpgradeRequest != null) {
			logger.debugString(() -> "Its a request from websocket and gonna get client ip address.");
			return this.wmWebSocketUpgradeRequest.getRemoteAddress();
		}
		// HTTP/S requests in IS
		else if (protocolState != null) {
			logger.debugString(() -> "Its a request from protocol state and gonna get client ip address.");
			HttpHeader requestHeader = protocolState.getRequestHeader();
			// Passes the header field map when a request header exists and null otherwise, so
			// InetAddrUtil works from the host address alone in that case.
			return requestHeader != null ? InetAddrUtil.getRemoteAddress(protocolState.getHostAddr(), requestHeader.getFieldsMap())
					: InetAddrUtil.getRemoteAddress(protocolState.getHostAddr(), null);
		}
		
		// Reached when neither source was given, for example when a constructor received null.
		return null;
	}
}
