package com.zallador.apigateway.api.model.odata;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ActionImport implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * An action import of an OData API: the full name of the action it calls.
	 */
	private String action;

	private boolean enabled = true;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
