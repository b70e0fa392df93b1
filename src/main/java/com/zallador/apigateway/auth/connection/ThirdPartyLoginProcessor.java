/*
 * Contract for looking up a user object from a login URL and credentials; implementations may
 * throw.
 */
package com.zallador.apigateway.auth.connection;

import com.zallador.apigateway.auth.model.UserObject;

public interface ThirdPartyLoginProcessor {

	public UserObject getUserObject(String requestURL, String userName, String pwd) throws Exception;
}
