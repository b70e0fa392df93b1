/*
 * Holds the reusable parts of an OpenAPI document, with each kind in its own map from component
 * name to component: schemas, responses, parameters, examples, request bodies, headers, security
 * schemes, links and callbacks. Each map has a getter, a setter and a fluent method that sets it
 * and returns this, so calls can be chained while building. Setters store the given map as it is,
 * and a map left null is dropped from the JSON output.
 */
package com.zallador.apigateway.api.model.rest.openapi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.rest.Response;
import com.zallador.apigateway.api.model.rest.VendorExtensions;
import com.zallador.apigateway.api.model.rest.openapi.component.Callback;
import com.zallador.apigateway.api.model.rest.openapi.component.Example;
import com.zallador.apigateway.api.model.rest.openapi.component.Header;
import com.zallador.apigateway.api.model.rest.openapi.component.Link;
import com.zallador.apigateway.api.model.rest.openapi.component.SecurityScheme;
import com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter;
import com.zallador.apigateway.api.model.rest.openapi.parameter.RequestBody;
import com.zallador.apigateway.api.model.rest.openapi.schema.Schema;
import java.io.Serializable;
import java.util.Map;

/**
 * Because of NON_NULL, a Components with only schemas set writes only the schemas entry out of
 * these nine fields.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Components extends VendorExtensions implements Serializable {
	/**
	 * Keys are component names and each map has its own keys, so the same name can appear in
	 * schemas and in parameters without clashing.
	 */
	private Map<String, Schema> schemas;
	private Map<String, Response> responses;
	private Map<String, Parameter> parameters;
	private Map<String, Example> examples;
	private Map<String, RequestBody> requestBodies;
	private Map<String, Header> headers;
	private Map<String, SecurityScheme> securitySchemes;
	private Map<String, Link> links;
	private Map<String, Callback> callbacks;

	private static final long serialVersionUID = 1L;

	public Map<String, Schema> getSchemas() {
		return schemas;
	}

	public void setSchemas(Map<String, Schema> schemas) {
		this.schemas = schemas;
	}

	/**
	 * Works like setSchemas but returns this, so new Components().schemas(s).responses(r) fills
	 * two maps in one expression.
	 */
	public Components schemas(Map<String, Schema> schemas) {
		this.schemas = schemas;
		return this;
	}

	public Map<String, Response> getResponses() {
		return responses;
	}

	/**
	 * The reference itself is stored, so later changes to the caller's map show up here.
	 */
	public void setResponses(Map<String, Response> responses) {
		this.responses = responses;
	}

	public Components responses(Map<String, Response> responses) {
		this.responses = responses;
		return this;
	}

	public Map<String, Parameter> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Parameter> parameters) {
		this.parameters = parameters;
	}

	public Components parameters(Map<String, Parameter> parameters) {
		this.parameters = parameters;
		return this;
	}

	public Map<String, Example> getExamples() {
		return examples;
	}

	public void setExamples(Map<String, Example> examples) {
		this.examples = examples;
	}

	public Components examples(Map<String, Example> examples) {
		this.examples = examples;
		return this;
	}

	public Map<String, RequestBody> getRequestBodies() {
		return requestBodies;
	}

	public void setRequestBodies(Map<String, RequestBody> requestBodies) {
		this.requestBodies = requestBodies;
	}

	public Components requestBodies(Map<String, RequestBody> requestBodies) {
		this.requestBodies = requestBodies;
		return this;
	}

	public Map<String, Header> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, Header> headers) {
		this.headers = headers;
	}

	public Components headers(Map<String, Header> headers) {
		this.headers = headers;
		return this;
	}

	public Map<String, SecurityScheme> getSecuritySchemes() {
		return securitySchemes;
	}

	public void setSecuritySchemes(Map<String, SecurityScheme> securitySchemes) {
		this.securitySchemes = securitySchemes;
	}

	/**
	 * This replaces the whole map. No method adds a single scheme, so entries are added by
	 * changing the map itself.
	 */
	public Components securitySchemes(Map<String, SecurityScheme> securitySchemes) {
		this.securitySchemes = securitySchemes;
		return this;
	}

	public Map<String, Link> getLinks() {
		return links;
	}

	public void setLinks(Map<String, Link> links) {
		this.links = links;
	}

	public Components links(Map<String, Link> links) {
		this.links = links;
		return this;
	}

	public Map<String, Callback> getCallbacks() {
		return callbacks;
	}

	public void setCallbacks(Map<String, Callback> callbacks) {
		this.callbacks = callbacks;
	}

	public Components callbacks(Map<String, Callback> callbacks) {
		this.callbacks = callbacks;
		return this;
	}
}
