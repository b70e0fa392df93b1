/*
 * Collects a REST method's HTTP verb and its input and output content types alongside the
 * inherited base values, then builds a RestMethod in createRestMethod. Name and description
 * setters pass through createI18NString, and withKey turns its text into a UUID.
 */
package com.zallador.apigateway.acdl.rest.builder;

import com.zallador.apigateway.acdl.base.builder.AbstractBuilder;
import com.zallador.apigateway.model.api.RestMethod;

import java.util.UUID;

public class RestMethodBuilder extends AbstractBuilder{

	private String inputContentType;
	private String outputContentType;
	private String httpMethod;
	
	public RestMethodBuilder withInputContentType(String inputContentType) {
		this.inputContentType = inputContentType;
		return this;
	}
	
	public RestMethodBuilder withOutputContentType(String outputContentType) {
		this.outputContentType = outputContentType;
		return this;
	}
	
	public RestMethodBuilder withHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
		return this;
	}
	
	public RestMethod createRestMethod() {
		// The trailing Strings run inputContentType, outputContentType, httpMethod; because they
		// share a type, only their position keeps them apart.
		return new RestMethod(id, name, shortDescription, longDescription, null,
				null, null, centraSiteKey, inputContentType, outputContentType, httpMethod);
	}
	
	@Override
	public RestMethodBuilder withLongDescription(String longDescription) {
		// The cast back to RestMethodBuilder lets a chain continue with withHttpMethod or the
		// content-type setters after a description call.
		return (RestMethodBuilder)super.withLongDescription(createI18NString(longDescription));
	}
	
	@Override
	public RestMethodBuilder withShortDescription(String shortDescription) {
		return (RestMethodBuilder)super.withShortDescription(createI18NString(shortDescription));
	}
	
	@Override
	public RestMethodBuilder withName(String name) {
		return (RestMethodBuilder)super.withName(createI18NString(name));
	}

	@Override
	public RestMethodBuilder withKey(String key) {
		this.centraSiteKey = UUID.fromString(key);
		return this;	
	}

}
