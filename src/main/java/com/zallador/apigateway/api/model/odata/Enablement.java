/*
 * Holds one optional enabled flag in which null means enabled, so only a disabled state is stored
 * and written to JSON.
 */
package com.zallador.apigateway.api.model.odata;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Enablement implements Serializable {
	private static final long serialVersionUID = 5830611609166931232L;
	private Boolean enabled;

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		// True is stored as null, false as FALSE.
		this.enabled = enabled ? null : Boolean.FALSE;
	}
	
	
	@JsonIgnore
	public boolean isObjectEnabled() {
		return enabled == null ? true : enabled;
	}
}
