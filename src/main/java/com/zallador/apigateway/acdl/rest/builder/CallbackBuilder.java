/*
 * Collects a callback's fields through chained setters and turns them into a Callback in
 * createCallback. Text setters pass their strings through the inherited createI18NString, and
 * withKey parses a UUID. Every setter must run before createCallback reads the inherited and local
 * fields.
 */
package com.zallador.apigateway.acdl.rest.builder;

import com.zallador.apigateway.acdl.base.builder.AbstractBuilder;
import com.zallador.apigateway.model.api.Callback;

import java.util.UUID;

public class CallbackBuilder extends AbstractBuilder {

	private String reference;
	private String path;
	
	public CallbackBuilder withReference(String reference) {
		this.reference = reference;
		return this;
	}
	
	public Callback createCallback() {
		// path goes before reference in this call; both are Strings, so swapping them would still
		// compile and would silently exchange the two values.
		return new Callback(id, name, shortDescription, 
				longDescription, null, null, null, centraSiteKey, path, reference);
	}
	
	@Override
	public CallbackBuilder withLongDescription(String longDescription) {
		return (CallbackBuilder)super.withLongDescription(createI18NString(longDescription));
	}
	
	@Override
	public CallbackBuilder withShortDescription(String shortDescription) {
		return (CallbackBuilder)super.withShortDescription(createI18NString(shortDescription));
	}
	
	public CallbackBuilder withPath(String path) {
		this.path = path;
		return this;
	}
	
	@Override
	public CallbackBuilder withName(String name) {
		return (CallbackBuilder)super.withName(createI18NString(name));
	}
	
	@Override
	public CallbackBuilder withKey(String key) {
		this.centraSiteKey = UUID.fromString(key);
		return this;
	}
}
