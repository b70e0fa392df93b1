/*
 * Describes a JNDI provider as four strings for JSON and Java serialization; NON_NULL leaves unset
 * fields out of the JSON output.
 */
package com.zallador.apigateway.api.model.jms;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class JNDITemplate implements Serializable {
	private String name;
	private String context;
	private String url;
	/**
	 * Extra provider properties kept as one raw string; nothing here parses or splits it.
	 */
	private String otherProps;

	private static final long serialVersionUID = 1L;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getOtherProps() {
		return otherProps;
	}

	public void setOtherProps(String otherProps) {
		this.otherProps = otherProps;
	}
}
