/*
 * Holds a GraphQL string literal with its comments and converts it to and from graphql-java's
 * StringValue: eject builds one from the value and ejected comments, and inject copies them back.
 */
package com.zallador.apigateway.api.model.graphql;

import graphql.language.StringValue;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class GqlStringValue extends GqlAbstractNode implements GqlScalarValue {

	private static final long serialVersionUID = -7660556181849572976L;

	@ApiModelProperty(value = "String value")
	private String value;

	public GqlStringValue() {
	}

	public GqlStringValue(String value) {
		this.value = value;
	}

	public GqlStringValue(List<GqlComment> comments, String value) {
		super(comments);
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "GqlStringValue{" +
				"value='" + value + '\'' +
				", comments=" + comments +
				'}';
	}

	@Override
	public StringValue eject(GqlModelEjector.Options options) {
		return StringValue.newStringValue().value(value)
				.comments(ejectComments(options)).build();
	}

	/**
	 * Anything other than a StringValue, null included, is ignored; otherwise the value is
	 * overwritten, even with null, before comments are injected.
	 */
	@Override
	public void inject(Object object) {

		if (!(object instanceof StringValue)) {
			return;
		}

		StringValue guest = (StringValue) object;
		this.setValue(guest.getValue());
		injectComments(guest);
	}
}
