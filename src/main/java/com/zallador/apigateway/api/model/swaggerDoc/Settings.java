/*
 * Holds two string-to-string maps of settings, each created empty, so the getters return an empty
 * map rather than null until a setter replaces it.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;

public class Settings {

	@ApiModelProperty(name = "preferredSettings", value = "Contains the watt settings.")
	private HashMap<String, String> wattKeys = new HashMap<String, String>();
	
	@ApiModelProperty(name = "preferredSettings", value = "Contains extended settings.")
	private HashMap<String, String> extendedKeys = new HashMap<String, String>();
	
	public HashMap<String, String> getWattKeys() {
		return wattKeys;
	}

	/**
	 * Stores the given map itself without copying, so a null argument makes the getter return
	 * null, and later edits by the caller show up here.
	 */
	public void setWattKeys(HashMap<String, String> wattKeys) {
		this.wattKeys = wattKeys;
	}

	public HashMap<String, String> getExtendedKeys() {
		return extendedKeys;
	}

	public void setExtendedKeys(HashMap<String, String> extendedKeys) {
		this.extendedKeys = extendedKeys;
	}
}
