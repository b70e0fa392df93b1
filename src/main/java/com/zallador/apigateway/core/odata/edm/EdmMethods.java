/*
 * Five HTTP verbs, each carrying the lowercase string stored in method lists.
 */
package com.zallador.apigateway.core.odata.edm;

public enum EdmMethods {

	GET("get"),
	DELETE("delete"),
	POST("post"),
	PATCH("patch"),
	PUT("put");
	
	private String methodName;

	private EdmMethods(String methodName) {
		this.methodName = methodName;
	}
	
	public String getMethodName() {
		return methodName;
	}
	
}
