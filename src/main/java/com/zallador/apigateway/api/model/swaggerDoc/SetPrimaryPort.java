/*
 * Plain holder for six string fields, each read and written through its own getter and setter,
 * with no order of calls required and no state shared beyond the fields themselves.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

/**
 * Has the same fields as PortEnableDisable plus primaryListener. All of them are strings, stored
 * as given, and none is validated here.
 */
public class SetPrimaryPort {
	
	private String listenerKey;

	private String primaryListener;

	private String pkg;

	private String requestServiceStatus;

	/**
	 * The dollar sign is legal in a Java identifier, so the accessors below carry it too, as
	 * get$resourceID and set$resourceID.
	 */
	private String $resourceID;

    private String message;

	public String getListenerKey() {
		return listenerKey;
	}

	public void setListenerKey(String listenerKey) {
		this.listenerKey = listenerKey;
	}

	public String getPrimaryListener() {
		return primaryListener;
	}

	public void setPrimaryListener(String primaryListener) {
		this.primaryListener = primaryListener;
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

	/**
	 * Stores the value as given; a null argument leaves the field null.
	 */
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
