/*
 * Holds the load balancer URLs the gateway exposes: separate HTTP, HTTPS and WebSocket URL lists
 * plus one web UI URL, each read and written through a plain getter and setter pair.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "LoadBalancer", description = "This defines the Load Balancer URLs configuration in the API Gateway.")
public class LoadBalancer {

	@ApiModelProperty(name = "httpUrls", value = "HTTP URLs to be exposed for API invocation.")
	private List<String> httpUrls = null;
	@ApiModelProperty(name = "httpsUrls", value = "HTTPS URLs to be exposed for API invocation.")
	private List<String> httpsUrls = null;
	@ApiModelProperty(name = "websocketUrls", value = "WebSocket URL to be exposed for Websocket APIs invocation.")
	private List<String> websocketUrls = null;
	/**
	 * Unlike the three URL lists, which read as null until set, this field starts as an empty
	 * string.
	 */
	@ApiModelProperty(name = "webAppUrl", value = "API Gateway UI access url")
	private String webAppUrl = "";

	public List<String> getHttpUrls() {
		return httpUrls;
	}

	/**
	 * Stores the caller's list reference as given, so later changes to that list show through the
	 * getter; the same holds for the other list setters.
	 */
	public void setHttpUrls(List<String> httpUrls) {
		this.httpUrls = httpUrls;
	}

	public List<String> getHttpsUrls() {
		return httpsUrls;
	}

	public void setHttpsUrls(List<String> httpsUrls) {
		this.httpsUrls = httpsUrls;
	}

	public List<String> getWebsocketUrls() {
		return websocketUrls;
	}

	public void setWebsocketUrls(List<String> websocketUrls) {
		this.websocketUrls = websocketUrls;
	}

	public String getWebAppUrl() {
		return webAppUrl;
	}

	public void setWebAppUrl(String webAppUrl) {
		this.webAppUrl = webAppUrl;
	}

}
