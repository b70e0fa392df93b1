/*
 * Extends the gateway SAML login module with three routes to a successful authentication. The
 * first is a security token already in shared state that carries the cloud permission attribute.
 * The second is basic credentials checked against a third-party login URL read from a system
 * property. The third is a SAML assertion handed to the parent module. Any success tags shared
 * state with the cloud module name, and the parent's commit reads that tag to choose the cloud
 * permission attribute. The stored password is cleared first and is written back only by the basic
 * auth route.
 */
package com.zallador.apigateway.auth.saml;

import com.zallador.apigateway.auth.connection.CloudThirdPartyLoginVerifier;
import com.zallador.apigateway.auth.model.UserObject;
import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.util.JournalLogger;

import javax.security.auth.login.LoginException;

public class APIGatewayCloudSamlLoginModule extends APIGatewaySamlLoginModule {

	// Watt propertyName to get URL for third party authentication
	private static final String thirdPartyLoginInstance = "watt.cloudthirdpartylogin.url";

	/**
	 * A token lacking the permission attribute returns false immediately; basic auth and SAML are
	 * tried only when there is no token at all, and SAML only if basic auth fails.
	 */
	@Override
	protected boolean authenticate(SagCredentials userCreds) throws LoginException {
		boolean retVal = false;
		SagSecurityToken token = (SagSecurityToken) sharedState.get("SagSecurityToken");
		// clear any previously stored password
		sharedState.put(USER_PWD, null);
		if (token != null) {
			String permissionBit = (String) token.getAttributes().get(CLOUD_PERMISSION_BIT);
			if (permissionBit != null) {
				userId = token.getSagUserPrincipal().getName();
				retVal = true;
				JournalLogger.log(9, 12, 6, userId);
				// Flag read by other login code in shared state; it is set only on this token
				// route.
				sharedState.put("IS_SamlOSGiLoginModule_Success", "true");
			}
		} else {
			retVal = handleBasicAuth(userCreds);
			if (!retVal) {
				retVal = handleSAMLAssertion(userCreds);
			}
		}
		if (retVal) {
			// Parent commit checks this value to pick CLOUD_PERMISSION_BIT and include the
			// assertion in the user attributes.
			sharedState.put(API_LOGIN_MODULE_NAME, CLOUD_LOGIN_MODULE);
		}
		return retVal;
	}

	// SAML flow
	private boolean handleSAMLAssertion(SagCredentials userCreds) throws LoginException {
		// Only ISCredentials carry an assertion; for any other credentials type the parent decides
		// with nothing stored under ASSERTION_TOKEN.
		if (userCreds instanceof ISCredentials) {
			ISCredentials isCreds = (ISCredentials) userCreds;
			String samlAssertion = (String) isCreds.getSamlAssertion();
			if (samlAssertion != null) {
				sharedState.put(APIGatewayCloudSamlLoginModule.ASSERTION_TOKEN, samlAssertion);
			}
		}
		return super.authenticate(userCreds);
	}

	// basic auth flow
	private boolean handleBasicAuth(SagCredentials userCreds) throws LoginException {
		boolean retValue = false;
		boolean usercredFound = false;
		String username = userCreds.getUserName();
		char[] cpassword = userCreds.getPassword();
		String password = null;
		if (username != null && cpassword != null) {
			username = username.trim();
			password = new String(cpassword);
			usercredFound = true;
		} else if (userCreds instanceof ISCredentials) {
			ISCredentials isCredentials = (ISCredentials) userCreds;
			String[] otherCreds = isCredentials.getOtherCreds();
			if (otherCreds != null && otherCreds.length == 2) {
				username = otherCreds[0];
				password = otherCreds[1];
				if (username != null && password != null) {
					username = username.trim();
					password = password.trim();
					usercredFound = true;
				}
			}
		}
		if (usercredFound) {
			// Stored before the lookup, so the password stays in shared state even when the lookup
			// returns null and the SAML route is tried next.
			sharedState.put(USER_PWD, password);
			UserObject userInfo = getUserObject(username, password);
			if (userInfo != null) {
				try {
					userId = username;
					// Parent commit prefers this object over token attributes when building the
					// user attributes.
					sharedState.put(USER_INFO, userInfo);
					retValue = true;
				} catch (Throwable e) {
					userId = null;
					JournalLogger.logError(12, 12, userId, Server.getErrorText(e));
					throw new LoginException(e.getLocalizedMessage());
				}
			}
		}
		return retValue;
	}

	/**
	 * Returns null when the property is unset or blank, when the verifier yields nothing, or on
	 * any exception, which is logged only at debug level.
	 */
	private UserObject getUserObject(String username, String password) {
		try {
			String loginURL = retrieveLoginURL();
			if (loginURL == null || "".equals(loginURL.trim())) {
				return null;
			} else {
				CloudThirdPartyLoginVerifier conn = new CloudThirdPartyLoginVerifier(loginURL);
				return conn.getUserObject(username, password);
			}
		} catch (Exception e) {
			JournalLogger.logDebugPlus(9999, 12,
					new String[] { "Exception occurred:  " + e.getMessage() });

		}
		return null;
	}

	/**
	 * Read on every call, so a changed system property takes effect on the next login.
	 */
	private String retrieveLoginURL() {
		return System.getProperty(thirdPartyLoginInstance);
	}

}
