/*
 * Holds three on/off switches for SOAP-to-REST conversion, each starting false (the Boolean.FALSE
 * initializers auto-unbox). Callers either set them one by one or start from getDefault().
 */
package com.zallador.apigateway.api.model.soap;

import java.io.Serializable;

/**
 * Configurations for conversion of SOAPToRest.
 */
public class SOAPToRestConfigurations implements Serializable {

	private static final long serialVersionUID = 253060714406957791L;

	private boolean useSchemaForTransformation = Boolean.FALSE;
	private boolean removeRootElement = Boolean.FALSE;
	private boolean useDefaultElements = Boolean.FALSE;

	public boolean isUseSchemaForTransformation() {
		return useSchemaForTransformation;
	}

	public void setUseSchemaForTransformation(boolean useSchemaForTransformation) {
		this.useSchemaForTransformation = useSchemaForTransformation;
	}

	public boolean isRemoveRootElement() {
		return removeRootElement;
	}

	public void setRemoveRootElement(boolean removeRootElement) {
		this.removeRootElement = removeRootElement;
	}

	public boolean isUseDefaultElements() {
		return useDefaultElements;
	}

	public void setUseDefaultElements(boolean useDefaultElements) {
		this.useDefaultElements = useDefaultElements;
	}

	/**
	 * Only useSchemaForTransformation differs from a plain new instance. getDefault() turns it on,
	 * and the other two setters repeat their false defaults, so the result is schema
	 * transformation enabled, root element kept and default elements off.
	 */
	public static SOAPToRestConfigurations getDefault() {
		SOAPToRestConfigurations configurations = new SOAPToRestConfigurations();
		configurations.setUseDefaultElements(false);
		configurations.setRemoveRootElement(false);
		configurations.setUseSchemaForTransformation(true);
		return configurations;
	}
}
