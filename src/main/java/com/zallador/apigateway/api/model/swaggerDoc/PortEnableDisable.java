/*
 * Carries a listener key, a package name, a request status, a resource identifier and a message as
 * plain strings, each with a getter and setter that store and return the value unchanged.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

public class PortEnableDisable {

	private String listenerKey;

	private String pkg;

	private String requestServiceStatus;

	/**
	 * The dollar sign is a legal part of a Java identifier and is carried into the accessor names
	 * as well.
	 */
	private String $resourceID;

    private String message;


	public String getListenerKey() {
		return listenerKey;
	}


	public void setListenerKey(String listenerKey) {
		this.listenerKey = listenerKey;
	}


	public String getPkg() {
		return pkg;
	}


	public void setPkg(String pkg) {
		this.pkg = pkg;
	}


	public String getRequestServiceStatus() {
		return requestServiceStatus;
	}


	public void setRequestServiceStatus(String requestServiceStatus) {
		this.requestServiceStatus = requestServiceStatus;
	}


	public String get$resourceID() {
		return $resourceID;
	}


	public void set$resourceID(String $resourceID) {
		this.$resourceID = $resourceID;
	}


	public String getMessage() {
		return message;
	}


	public void setMessage(String message) {
		this.message = message;
	}
}
