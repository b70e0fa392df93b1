package com.zallador.apigateway.api.model.policy.scope;

/**
 * It represents all possible scope condition attributes
 * It can be apiName, apiDescription, apiVersion, apiTag, get,put, post, delete, patch, head
 * 
 *
 */
public enum AttributeNames {
	
	API_NAME("apiName"),
	API_DESCRIPTION("apiDescription"),
	API_VERSION("apiVersion"),
	/**
	 * Display names do not always follow the constant names: API_TAG shows as "tags", not
	 * "apiTag".
	 */
	API_TAG("tags"),
	RESOURCE_OPERATION_TAG("resourceTags"),
	METHOD_TAG("methodTags"),
	GET("get"),
	PUT("put"),
	POST("post"),
	DELETE("delete"),
	PATCH("patch"),
	HEAD("head");
	
	private final String displayName;
	private AttributeNames(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}


}
