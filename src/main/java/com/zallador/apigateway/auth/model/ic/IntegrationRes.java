/*
 * Bean pairing an untyped message with a ServiceData; both are plain get/set properties without
 * checks, and either may be null.
 */
package com.zallador.apigateway.auth.model.ic;

public class IntegrationRes {

	private Object message;
	private ServiceData serviceData;

	public Object getMessage() {
		return message;
	}

	public void setMessage(Object message) {
		this.message = message;
	}

	public ServiceData getServiceData() {
		return serviceData;
	}

	public void setServiceData(ServiceData serviceData) {
		this.serviceData = serviceData;
	}

}
