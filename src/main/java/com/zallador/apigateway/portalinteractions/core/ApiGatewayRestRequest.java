/*
 * Base for one outgoing REST call. It holds the target URI, media types, payload, basic-auth
 * bytes, file bytes and extra headers that ApiGatewayRestRequestBuilder fills in. Each subclass's
 * execute calls preexecute first and then sends these fields to the portal.
 */
package com.zallador.apigateway.portalinteractions.core;

import com.zallador.apigateway.managers.PortalGatewayManager;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.InvokeState;

import java.util.Map;

public abstract class ApiGatewayRestRequest {

	/**
	 * Logging goes under the PortalGatewayManager class and the portal-configuration facility,
	 * shared by all subclasses.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PortalGatewayManager.class,
			ILoggerProvider.LoggingFacility.PORTAL_CONFIGURATION);
	protected static final PGLogger logger = LOG_RES.logger();
	protected String contentType;
	protected String accept;
	protected Object payload;
	protected String uri;
	protected byte[] credentials;
	protected byte[] fileByteArray;
	protected Map<String, String> httpHeaders;

	public ApiGatewayRestRequest() {
	}

	/**
	 * Returns a copy, so callers cannot change the stored bytes; setFileByteArray must have been
	 * called first.
	 */
	public byte[] getFileByteArray() {
		return fileByteArray.clone();
	}

	public void setFileByteArray(byte[] fileByteArray) {
		this.fileByteArray = fileByteArray.clone();
	}

	public Map<String, String> getHttpHeaders() {
		return httpHeaders;
	}

	public void setHttpHeaders(Map<String, String> headers) {
		this.httpHeaders = headers;
	}

	/**
	 * Expects the already encoded "user:password" bytes and stores a copy.
	 */
	public void setCredentials(byte[] credentials) {
		this.credentials = credentials.clone();
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setAccept(String accept) {
		this.accept = accept;
	}

	public Object getPayload() {
		return payload;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

	public abstract ApiGatewayRestResponse execute();

	/**
	 * Gives the current thread an InvokeState when it has none, so that later server calls have
	 * one. Setting file.encoding changes a JVM-wide system property, not just this request.
	 */
	protected void preexecute() {
		if (InvokeState.getCurrentState() == null) {
			InvokeState.setCurrentState(InvokeState.create());
		}

		System.setProperty("file.encoding", "UTF-8");

	}

}
