/*
 * Response for one consumer application removal, pairing the consumer key with the inherited
 * status code and message.
 */
package com.zallador.apigateway.api.model.deployment;

public class ConsumerApplicationRemoveResponse
    extends AbstractDeploymentResponse {

	protected String key;

	public String getKey() {
		return key;
	}

	public void setKey(String inKey) {
        key = inKey;
	}

    public String inspect() {
		StringBuilder buff = new StringBuilder("ConsumerApplicationRemoveResponse:");
        // Unset values appear as the text null, because StringBuilder.append writes null that way.
        buff.append(NL).append("...consumerKey(").append(key).append(")");
        buff.append(NL).append("...statusCode(").append(getStatusCode()).append(")");
        buff.append(NL).append("...statusMsg(").append(getStatusMessage()).append(")");
		return(buff.toString());
	}
}
