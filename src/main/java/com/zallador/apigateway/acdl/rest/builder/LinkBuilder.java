/*
 * Builds a Link from the inherited base values plus a $ref and an operation reference. Name and
 * long description are converted through createI18NString, and the key is parsed as a UUID.
 */
package com.zallador.apigateway.acdl.rest.builder;

import com.zallador.apigateway.acdl.base.builder.AbstractBuilder;
import com.zallador.apigateway.model.api.Link;

import java.util.UUID;

public class LinkBuilder extends AbstractBuilder{
	
	private String $ref;
	private String opReference;
	
	public LinkBuilder withReference(String $ref) {
		this.$ref = $ref;
		return this;
	}
	
	public LinkBuilder withOpReference(String opReference) {
		this.opReference = opReference;
		return this;
	}
	
	public Link createLink() {
		// opReference precedes $ref here; both are Strings, so reversing them would compile and
		// still exchange the two references.
		return new Link(id, name, shortDescription, longDescription, null,
				null, null, centraSiteKey, opReference, $ref);
	}

	@Override
	public LinkBuilder withLongDescription(String longDescription) {
		return (LinkBuilder)super.withLongDescription(createI18NString(longDescription));
	}
	
	@Override
	public LinkBuilder withName(String name) {
		return (LinkBuilder)super.withName(createI18NString(name));
	}
	
	@Override
	public LinkBuilder withKey(String key) {
		this.centraSiteKey = UUID.fromString(key);
		return this;
	}
}
