package com.zallador.apigateway.api.model.deployment;

/**
 * Contract for the key and name carried by a deployment input.
 */
public interface IBasicDeploymentInput {

	/**
	 * @return the key
	 */
	String getKey();

	/**
	 * @param inKey the key to set
	 */
	void setKey(String inKey);

	/**
	 * @return the name
	 */
	String getName();

	/**
	 * @param inName the name to set
	 */
	void setName(String inName);
}
