/*
 * Declares the bean name and three boolean queries on server state: safe boot, running and mock.
 */
package com.zallador.apigateway.core.init;

public interface ServerBean {

	String BEAN_NAME = "serverBean";

	boolean isSafeBoot();

	boolean isRunning();

	boolean isMock();

}
