package com.zallador.apigateway.api.model.rest.maping;

/**
 * Base of the mapped header, path and query parameters. It holds only an Xpath, which stays null
 * until set.
 */
public class MappedParameters {
	private static final long serialVersionUID = 1L;

	private Xpath	xpath;
		/**
	 * @return the xpath
	 */
	public Xpath getXpath() {
		return xpath;
	}
	/**
	 * @param xpath the xpath to set
	 */
	public void setXpath(Xpath xpath) {
		this.xpath = xpath;
	}
	
}
