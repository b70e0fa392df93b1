/*
 * Declares setters and getters for password restrictions, password expiry and account expiry.
 * Settings are written as String-to-Object maps but read back as String-to-String maps, and every
 * method may throw Exception.
 */
package com.zallador.apigateway.core.umc;

import java.util.Map;

public interface ISPasswordManager {

	public static final String BEAN_NAME = "ISPasswordManager";

	public void setPasswordRestrictions(Map<String, Object> restrictionMap) throws Exception;

	public void setPasswordExpirySettings(Map<String, Object> passwordExpiryMap) throws Exception;

	public void setAccountExpirySettings(Map<String, Object> acctExpiryMap) throws Exception;

	public Map<String, String> getPasswordRestrictions() throws Exception;

	public Map<String, String> getPasswordExpirySettings() throws Exception;

	public Map<String, String> getAccountExpirySettings() throws Exception;
}
