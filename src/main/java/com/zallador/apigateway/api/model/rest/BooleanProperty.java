/*
 * Boolean-typed property whose type is fixed to "boolean", holding a default, a list of allowed
 * values and an example that is converted from strings where given.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

public class BooleanProperty extends AbstractProperty {
	public static final String BOOLEAN = "boolean";
	protected Boolean _default;
	protected List<Boolean> _enum;

	private static final long serialVersionUID = 3497392487274280939L;

	public BooleanProperty() {
		super();
		this.type = BOOLEAN;
	}

	public BooleanProperty(Object defaultValue) {
		this.type = BOOLEAN;
		setDefault(defaultValue);
	}

	public static boolean isType(String type) {
		return BOOLEAN.equals(type);
	}

	public List<Boolean> getEnum() {
		return _enum;
	}

	public void setEnum(List<Boolean> _enum) {
		this._enum = _enum;
	}

	/**
	 * Strings go through Boolean.valueOf, so "TRUE" becomes true and any other text, such as
	 * "yes", becomes false.
	 */
	@Override
	public void setExample(Object example) {
		if (example instanceof String) {
			this.example = Boolean.valueOf(((String) example));
		} else {
			this.example = example;
		}
	}

	public Boolean getDefault() {
		return _default;
	}

	public void setDefault(Boolean _default) {
		this._default = _default;
	}

	/**
	 * Converts with Boolean.valueOf, so "true" in any case gives true, while null or any other
	 * text gives false rather than null.
	 */
	@JsonIgnore
	public void setDefault(String _default) {
		this._default = Boolean.valueOf(_default);
	}
}
