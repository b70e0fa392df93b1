package com.zallador.apigateway.api.model.deployment;

/**
 * The status code is kept as a String, not a number. inspect returns a readable dump of the
 * contents.
 */
public interface IDeploymentResponse {

	/**
	 * @return the statusCode
	 */
	String getStatusCode();

	/**
	 * @param inCode the statusCode to set
	 */
	void setStatusCode(String inCode);

	/**
	 * @return the statusMessage
	 */
	String getStatusMessage();

	/**
	 * @param inMsg the statusMessage to set
	 */
	void setStatusMessage(String inMsg);

	/**
	 * @return a String representation of this object's contents.
	 */
	String inspect();
}
