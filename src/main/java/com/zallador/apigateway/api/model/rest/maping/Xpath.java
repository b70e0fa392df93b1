package com.zallador.apigateway.api.model.rest.maping;

import java.io.Serializable;
import java.util.List;

/**
 * Holds an XPath expression string and a list of Namespaces. Both start null, and the list is
 * stored as given, not copied.
 */
public class Xpath implements Serializable {

	private static final long serialVersionUID = 1L;
	private String xpath;
	private List<Namespaces> namespaces;
	/**
	 * @return the xpath
	 */
	public String getXpath() {
		return xpath;
	}
	/**
	 * @param xpath the xpath to set
	 */
	public void setXpath(String xpath) {
		this.xpath = xpath;
	}
	/**
	 * @return the namespaces
	 */
	public List<Namespaces> getNamespaces() {
		return namespaces;
	}
	/**
	 * @param namespaces the namespaces to set
	 */
	public void setNamespaces(List<Namespaces> namespaces) {
		this.namespaces = namespaces;
	}
	
}
