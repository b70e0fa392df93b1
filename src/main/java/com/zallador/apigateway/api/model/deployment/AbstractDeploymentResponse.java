package com.zallador.apigateway.api.model.deployment;

/**
 * The status code is kept as text, not a number. Both fields stay null until set, and
 * ConsumerApplicationRemoveResponse.inspect then prints them as "null".
 */
abstract public class AbstractDeploymentResponse implements IDeploymentResponse {

	//=========================================================================
	// Static fields
	//=========================================================================

	protected static final String NL = System.getProperty("line.separator");

	//=========================================================================
	// Fields
	//=========================================================================

	/**
	 * Status code to show the result of the operation.
	 */
	private String statusCode;

	/**
	 * Message to show the context of the response.
	 */
	private String statusMessage;

	//=========================================================================
	// Getter & Setter methods
	//=========================================================================

	public String getStatusCode() {
		return (statusCode);
	}

	public void setStatusCode(String inCode) {
		statusCode = inCode;
	}

	public String getStatusMessage() {
		return (statusMessage);
	}

	public void setStatusMessage(String inMessage) {
        statusMessage = inMessage;
	}

}
