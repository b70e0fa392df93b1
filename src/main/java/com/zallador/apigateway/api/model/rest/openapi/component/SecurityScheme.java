/*
 * Describes one OpenAPI security scheme: its type, where an API key is sent, the HTTP scheme and
 * bearer format, OAuth flows, an OpenID Connect URL, or a $ref. The nested Type and In enums write
 * their OpenAPI spelling to JSON. When reading, they accept either that spelling or the constant
 * name, ignoring case. Each field has a plain setter and a fluent setter.
 */
package com.zallador.apigateway.api.model.rest.openapi.component;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.rest.VendorExtensions;
import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SecurityScheme extends VendorExtensions implements Serializable {
	private Type type;
	private String description;
	/**
	 * The name of the header, query parameter or cookie that carries an API key, read together
	 * with in.
	 */
	private String name;
	private In in;
	private String scheme;
	private String bearerFormat;
	private OAuthFlows flows;
	private String openIdConnectUrl;
	private String $ref;

	private static final long serialVersionUID = 1L;

	/**
	 * Security scheme types; the constant names are the upper-cased OpenAPI names.
	 */
	public enum Type {
		APIKEY("apiKey"), HTTP("http"), OAUTH2("oauth2"), OPENIDCONNECT("openIdConnect"), MUTUALTLS("mutualTLS");

		private final String value;

		Type(String value) {
			this.value = value;
		}

		/**
		 * Jackson writes the constant as this value, so OAUTH2 appears as oauth2 and OPENIDCONNECT
		 * appears as openIdConnect.
		 */
		@com.fasterxml.jackson.annotation.JsonValue
		public String getValue() {
			return value;
		}

		/**
		 * Jackson calls this method to read a type from JSON text.
		 */
		@com.fasterxml.jackson.annotation.JsonCreator
		public static Type fromValue(String text) {
			for (Type each : values()) {
				// Matches either the OpenAPI value or the constant name, ignoring case in both, so
				// apiKey, APIKEY and apikey all give APIKEY. A null text matches nothing because
				// equalsIgnoreCase(null) is false.
				if (each.value.equalsIgnoreCase(text) || each.name().equalsIgnoreCase(text)) {
					return each;
				}
			}
			// Unknown text, such as basic, yields null rather than an exception, so the type field
			// ends up unset.
			return null;
		}
	}

	/**
	 * Locations of an API key.
	 */
	public enum In {
		COOKIE("cookie"), HEADER("header"), QUERY("query");

		private final String value;

		In(String value) {
			this.value = value;
		}

		@com.fasterxml.jackson.annotation.JsonValue
		public String getValue() {
			return value;
		}

		@com.fasterxml.jackson.annotation.JsonCreator
		public static In fromValue(String text) {
			for (In each : values()) {
				// Uses the same matching as Type.fromValue: header, HEADER and Header all give
				// HEADER, and anything else, null included, gives null.
				if (each.value.equalsIgnoreCase(text) || each.name().equalsIgnoreCase(text)) {
					return each;
				}
			}
			return null;
		}
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public SecurityScheme type(Type type) {
		this.type = type;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public SecurityScheme description(String description) {
		this.description = description;
		return this;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SecurityScheme name(String name) {
		this.name = name;
		return this;
	}

	public In getIn() {
		return in;
	}

	public void setIn(In in) {
		this.in = in;
	}

	public SecurityScheme in(In in) {
		this.in = in;
		return this;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public SecurityScheme scheme(String scheme) {
		this.scheme = scheme;
		return this;
	}

	public String getBearerFormat() {
		return bearerFormat;
	}

	public void setBearerFormat(String bearerFormat) {
		this.bearerFormat = bearerFormat;
	}

	public SecurityScheme bearerFormat(String bearerFormat) {
		this.bearerFormat = bearerFormat;
		return this;
	}

	public OAuthFlows getFlows() {
		return flows;
	}

	public void setFlows(OAuthFlows flows) {
		this.flows = flows;
	}

	public SecurityScheme flows(OAuthFlows flows) {
		this.flows = flows;
		return this;
	}

	public String getOpenIdConnectUrl() {
		return openIdConnectUrl;
	}

	public void setOpenIdConnectUrl(String openIdConnectUrl) {
		this.openIdConnectUrl = openIdConnectUrl;
	}

	public SecurityScheme openIdConnectUrl(String openIdConnectUrl) {
		this.openIdConnectUrl = openIdConnectUrl;
		return this;
	}

	public String get$ref() {
		return $ref;
	}

	public void set$ref(String $ref) {
		this.$ref = $ref;
	}

	public SecurityScheme $ref(String $ref) {
		this.$ref = $ref;
		return this;
	}
}
