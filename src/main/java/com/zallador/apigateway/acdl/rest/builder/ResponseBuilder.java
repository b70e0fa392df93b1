/*
 * Assembles a PortalResponse from the inherited id, name and descriptions plus the response,
 * output content type and schema strings, each set through a chained call. Name and long
 * description are converted with createI18NString before they reach the inherited builder.
 */
package com.zallador.apigateway.acdl.rest.builder;

import com.zallador.apigateway.acdl.base.builder.AbstractBuilder;
import com.zallador.apigateway.model.api.PortalResponse;

import java.util.UUID;

public class ResponseBuilder extends AbstractBuilder{

	private String response;
	private String outputContentType;
	private String schema;
	
	public ResponseBuilder withResponse(String response) {
		this.response = response;
		return this;
	}
	
	public ResponseBuilder withOutputContentType(String outputContentType) {
		this.outputContentType = outputContentType;
		return this;
	}
	
	public ResponseBuilder withSchema(String schema) {
		this.schema = schema;
		return this;
	}
	
	public PortalResponse createResponse() {
		// The last three arguments are all Strings, in the order response, outputContentType,
		// schema, so a swap would compile unnoticed.
		return new PortalResponse(id, name, shortDescription, longDescription, 
				null, null, null, response, outputContentType, schema);
	}	

	@Override
	public ResponseBuilder withLongDescription(String longDescription) {
		return (ResponseBuilder)super.withLongDescription(createI18NString(longDescription));
	}
	
	@Override
	public ResponseBuilder withName(String name) {
		return (ResponseBuilder)super.withName(createI18NString(name));
	}
	
	@Override
	public ResponseBuilder withKey(String key) {
		this.centraSiteKey = UUID.fromString(key);
		return this;
	}
}
