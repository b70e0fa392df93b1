/*
 * A plain serializable pair of an XML namespace prefix and its URI, with no checks on either
 * value.
 */
package com.zallador.apigateway.api.model.rest.maping;

import java.io.Serializable;

public class Namespaces implements Serializable {
	private String prefix;
	private String uri;

	private static final long serialVersionUID = 1L;

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
}
