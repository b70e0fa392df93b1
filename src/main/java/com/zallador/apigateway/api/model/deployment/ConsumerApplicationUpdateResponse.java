package com.zallador.apigateway.api.model.deployment;

/**
 * Result of a consumer application update. The status code and message are inherited.
 */
public class ConsumerApplicationUpdateResponse extends AbstractDeploymentResponse {

	protected String key;

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param inKey the key to set
	 */
	public void setKey(String inKey) {
		this.key = inKey;
	}

	/**
	 * @return the formatted contents of this object.
	 */
	@Override
	public String inspect() {
		// The key is printed before the inherited status code and message.
		StringBuilder buff = new StringBuilder("ConsumerApplicationUpdateResponse:");
		buff.append(NL).append("...consumerKey(").append(this.key).append(")");
		buff.append(NL).append("...statusCode(").append(this.getStatusCode()).append(")");
		buff.append(NL).append("...statusMsg(").append(this.getStatusMessage()).append(")");
		return buff.toString();
	}
}
