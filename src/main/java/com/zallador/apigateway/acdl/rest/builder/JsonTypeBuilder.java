/*
 * Gathers schema-style settings for one JSON type through chained setters and produces a JSONType
 * in createJsonType. The base values (id, name, descriptions, centraSiteKey) come from the
 * inherited builder. Name and description setters convert their text with createI18NString first,
 * and withKey parses a UUID. createJsonType passes the base values to the constructor and then
 * sets the example on the new object.
 */
package com.zallador.apigateway.acdl.rest.builder;

import com.zallador.apigateway.acdl.base.builder.AbstractBuilder;
import com.zallador.apigateway.model.api.JSONType;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

public class JsonTypeBuilder extends AbstractBuilder{

	private String type;
	private String dataType;
	/**
	 * Numeric limits and flags use wrapper types, so null means a value was never given rather
	 * than zero or false.
	 */
	private Integer multipleOf;
	private BigDecimal maximum;
	private Boolean exclusiveMaximum;
	private BigDecimal minimum;
	private Boolean exclusiveMinimum;
	private Integer maxLength;
	private Integer minLength;
	private String pattern;
	private Integer maxItems;
	private Integer minItems;
	private Boolean uniqueItems;
	private Integer maxProperties; 
	private Integer minProperties; 
	private List<String> required; 
	private String format; 
	private String $ref;
	private Boolean nullable; 
	private Boolean readOnly; 
	private Boolean writeOnly; 
	private String example;
	private List<JSONType> jsonTypes;
	
	
	public JsonTypeBuilder withType(String type) {
		this.type = type;
		return this;
	}
	
	public JsonTypeBuilder withDataType(String dataType) {
		this.dataType = dataType;
		return this;
	}
	
	public JsonTypeBuilder withReference(String $ref) {
		this.$ref = $ref;
		return this;
	}
	
	public JsonTypeBuilder withFormat(String format) {
		this.format = format;
		return this;
	}
	
	public JsonTypeBuilder withMax(BigDecimal maximum) {
		this.maximum = maximum;
		return this;
	}
	
	public JsonTypeBuilder withMin(BigDecimal minimum) {
		this.minimum = minimum;
		return this;
	}
	
	public JsonTypeBuilder withPattern(String pattern) {
		this.pattern = pattern;
		return this;
	}
	
	public JsonTypeBuilder withRequired(Boolean nullable) {
		this.nullable = nullable;
		return this;
	}
	
	public JsonTypeBuilder withRequiredElems(List<String> requiredElems) {
		// Keeps the caller's list itself, not a copy, so later changes the caller makes to it are
		// visible here; withProperties behaves the same way.
		this.required = requiredElems;
		return this;
	}
	
	public JsonTypeBuilder withMaxItems(Integer maxItems) {
		this.maxItems = maxItems;
		return this;
	}
	
	public JsonTypeBuilder withMinItems(Integer minItems) {
		this.minItems = minItems;
		return this;
	}
	
	public JsonTypeBuilder withMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
		return this;
	}
	
	
	public JsonTypeBuilder withMinLength(Integer minLength) {
		this.minLength = minLength;
		return this;
	}
	
	public JsonTypeBuilder withProperties(List<JSONType> jsonTypes) {
		this.jsonTypes = jsonTypes;
		return this;
	}
	
	public JsonTypeBuilder withExample(String example) {
		this.example = example;
		return this;
	}
	
	public JSONType createJsonType() {
		JSONType jsonType = new JSONType(id, name, shortDescription, 
				longDescription, null, null, null, centraSiteKey);
		// The example is not a constructor argument, so it is set on the object after
		// construction.
		jsonType.setExample(example);
		return jsonType;
	}
	
	@Override
	public JsonTypeBuilder withLongDescription(String longDescription) {
		// Wraps the text with createI18NString before handing it to the superclass setter. The
		// cast returns this subclass type, so a chain can continue with the schema setters.
		return (JsonTypeBuilder)super.withLongDescription(createI18NString(longDescription));
	}
	
	@Override
	public JsonTypeBuilder withShortDescription(String shortDescription) {
		return (JsonTypeBuilder)super.withShortDescription(createI18NString(shortDescription));
	}
	
	@Override
	public JsonTypeBuilder withName(String name) {
		return (JsonTypeBuilder)super.withName(createI18NString(name));
	}
	
	@Override
	public JsonTypeBuilder withKey(String key) {
		// Malformed key text makes UUID.fromString throw IllegalArgumentException, and the
		// previous key stays in place.
		this.centraSiteKey = UUID.fromString(key);
		return this;
	}
}
