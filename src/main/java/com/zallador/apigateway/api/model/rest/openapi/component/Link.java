/*
 * Describes an OpenAPI link from a response to another operation, named by operationRef or by
 * operationId. It also holds parameter and request body expressions, headers, a description, an
 * optional server and a $ref. Each field has a plain setter and a fluent setter that returns this.
 */
package com.zallador.apigateway.api.model.rest.openapi.component;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.rest.VendorExtensions;
import com.zallador.apigateway.api.model.rest.openapi.Server;
import java.io.Serializable;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Link extends VendorExtensions implements Serializable {
	private String operationRef;
	private String operationId;
	/**
	 * Keys are parameter names of the target operation. Values are kept as raw strings, such as
	 * the runtime expression $request.path.id.
	 */
	private Map<String, String> parameters;
	/**
	 * The request body is held as a single string, not as a schema or media type.
	 */
	private String requestBody;
	/**
	 * Header is the class of that name in this package, which is the same type that Components
	 * uses for its headers map.
	 */
	private Map<String, Header> headers;
	private String description;
	private String $ref;
	/**
	 * This uses the project's own Server model, built either from its setters or from the OpenAPI
	 * 3 library server.
	 */
	private Server server;

	private static final long serialVersionUID = 1L;

	public String getOperationRef() {
		return operationRef;
	}

	public void setOperationRef(String operationRef) {
		this.operationRef = operationRef;
	}

	public Link operationRef(String operationRef) {
		this.operationRef = operationRef;
		return this;
	}

	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public Link operationId(String operationId) {
		this.operationId = operationId;
		return this;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public Link parameters(Map<String, String> parameters) {
		this.parameters = parameters;
		return this;
	}

	public String getRequestBody() {
		return requestBody;
	}

	public void setRequestBody(String requestBody) {
		this.requestBody = requestBody;
	}

	public Link requestBody(String requestBody) {
		this.requestBody = requestBody;
		return this;
	}

	public Map<String, Header> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, Header> headers) {
		this.headers = headers;
	}

	public Link headers(Map<String, Header> headers) {
		this.headers = headers;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Link description(String description) {
		this.description = description;
		return this;
	}

	public String get$ref() {
		return $ref;
	}

	public void set$ref(String $ref) {
		this.$ref = $ref;
	}

	public Link $ref(String $ref) {
		this.$ref = $ref;
		return this;
	}

	public Server getServer() {
		return server;
	}

	public void setServer(Server server) {
		this.server = server;
	}

	public Link server(Server server) {
		this.server = server;
		return this;
	}
}
