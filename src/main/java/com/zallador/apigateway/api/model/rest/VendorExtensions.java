/*
 * Keeps an optional map of vendor extensions that subclasses share. The map stays null until a
 * valid key is added or a non-empty map is set.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class VendorExtensions implements Serializable {
	private Map<String, Object> vendorExtensions = null;

	public Map<String, Object> getVendorExtensions() {
		return vendorExtensions;
	}

	public void addVendorExtension(String vendorExtensionKey, Object vendorExtensionValue) {
		// Only keys starting with "x-" are kept. For example, "x-rate" is stored and "rate" is
		// dropped without error.
		if (vendorExtensionKey != null && vendorExtensionKey.startsWith("x-")) {
			if (vendorExtensions == null) {
				vendorExtensions = new HashMap<>();
			}
			vendorExtensions.put(vendorExtensionKey, vendorExtensionValue);
		}
	}

	/**
	 * A null or empty argument leaves the current map as it is. A non-empty map replaces it by
	 * reference.
	 */
	public void setVendorExtensions(Map<String, Object> vendorExtensions) {
		if (vendorExtensions == null || vendorExtensions.isEmpty())
			return;
		this.vendorExtensions = vendorExtensions;
	}
}
