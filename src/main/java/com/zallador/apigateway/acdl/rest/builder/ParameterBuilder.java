/*
 * Collects one parameter's attributes, such as kind, data type, default and allowed values,
 * through chained setters and builds a Parameter in createParameter. Name and both descriptions go
 * through createI18NString in the inherited builder, and withKey stores a parsed UUID. The setters
 * only store values, so they may run in any order before createParameter reads them.
 */
package com.zallador.apigateway.acdl.rest.builder;

import com.zallador.apigateway.acdl.base.builder.AbstractBuilder;
import com.zallador.apigateway.model.api.Parameter;

import java.util.UUID;

public class ParameterBuilder extends AbstractBuilder {
	
	private String paramType;
	private String dataType;
	private String defaultValue;
	/**
	 * The Boolean wrappers let null mean the flag was never set, which is distinct from false.
	 */
	private Boolean mandatory;
	private Boolean multivalue;
	private String possibleValues;
	
	public ParameterBuilder withParamType(String paramType) {
		this.paramType = paramType;
		return this;
	}
	
	public ParameterBuilder withDataType(String dataType) {
		this.dataType = dataType;
		return this;
	}
	
	public ParameterBuilder withDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}
	
	public ParameterBuilder withMandatory(Boolean mandatory) {
		this.mandatory = mandatory;
		return this;
	}
	
	public ParameterBuilder withMultivalue(Boolean multivalue) {
		this.multivalue = multivalue;
		return this;
	}
	
	public ParameterBuilder withPossibleValues(String possibleValues) {
		this.possibleValues = possibleValues;
		return this;
	}
	
	public Parameter createParameter() {
		// Six values follow centraSiteKey in this order: paramType, dataType, defaultValue,
		// mandatory, multivalue, possibleValues. Because neighbouring slots share the String or
		// Boolean type, a misordered argument still compiles.
		return new Parameter(id, name, shortDescription, longDescription, null,
				null, null, centraSiteKey, paramType, dataType, defaultValue, mandatory,
				multivalue, possibleValues);
	}
	
	@Override
	public ParameterBuilder withLongDescription(String longDescription) {
		return (ParameterBuilder)super.withLongDescription(createI18NString(longDescription));
	}
	
	@Override
	public ParameterBuilder withName(String name) {
		return (ParameterBuilder)super.withName(createI18NString(name));
	}
	
	@Override
	public ParameterBuilder withShortDescription(String shortDescription) {
		return (ParameterBuilder)super.withShortDescription(createI18NString(shortDescription));
	}
	
	@Override
	public ParameterBuilder withKey(String key) {
		this.centraSiteKey = UUID.fromString(key);
		return this;
	}
}
