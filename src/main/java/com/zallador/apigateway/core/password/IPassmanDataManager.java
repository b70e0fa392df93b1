/*
 * Declares two operations keyed by a password UUID: storing a PasswordWrapper, and handleInUse
 * returning a boolean.
 */
package com.zallador.apigateway.core.password;

import com.webmethods.sc.security.passman.PasswordWrapper;

public interface IPassmanDataManager {

	public static final String BEAN_NAME = "isPassmanDataManager";
	
	void storePasswordToPassman(String passUUID, PasswordWrapper passwordWrapper) throws Exception;
	boolean handleInUse(String passUUID) throws Exception;
}
