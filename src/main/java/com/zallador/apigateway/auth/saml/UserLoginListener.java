/*
 * Declares a callback for successful logins with two overloads, plus a nested enum of attribute
 * names.
 */
package com.zallador.apigateway.auth.saml;

import java.util.Map;
import java.util.Set;

public interface UserLoginListener {
  public void onSuccessfulLogin(Map<String, String> userAttributes, String userName, String style) throws Exception;
  /**
   * A bare null second argument won't compile, since it matches both overloads.
   */
  public void onSuccessfulLogin(Map<String, String> userAttributes, Set<String> spIds, String style) throws Exception;

	public static enum  UserAttribute {
		firstName,
		lastName,
		userName,
		locale,
		email,
		saml,
		accessProfileId,
		accessProfileName
	}
}
