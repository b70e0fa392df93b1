package com.zallador.apigateway.api.model.odata;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * An OData FunctionImport.
 *
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class FunctionImport implements Serializable {

	
	/** Serial version UID. */
	private static final long serialVersionUID = 4187078440179900304L;

	/** The function or action. */
	private String function;
	
	/** Whether enabled or not. */
	private boolean enabled = true;

	/**
	 * Gets the function or action.
	 *
	 * @return the function
	 */
	public String getFunction() {
		// Null unless set, and a null function is left out of the JSON.
		return this.function;
	}

	/**
	 * Sets the function or action.
	 *
	 * @param function the function to set
	 */
	public void setFunction(final String function) {
		this.function = function;
	}

	/**
	 * Gets the enablement status.
	 *
	 * @return the enabled status
	 */
	public boolean getEnabled() {
		// Defaults to true, so entries never given a status count as enabled. Jackson maps both
		// getEnabled and setEnabled to the JSON property "enabled".
		return this.enabled;
	}
	
	/**
	 * Sets the enablement status.
	 *
	 * @param isEnabled the enabled status to set
	 */
	public void setEnabled(final boolean isEnabled) {
		this.enabled = isEnabled;
	}

}
