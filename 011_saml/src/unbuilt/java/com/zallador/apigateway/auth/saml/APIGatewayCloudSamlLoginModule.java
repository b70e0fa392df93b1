/*
 * Authenticates a cloud login in one of three ways. If an earlier login module left a security
 * token in the JAAS shared state, the login succeeds when that token carries the cloud permission
 * attribute. Otherwise a username and password are sent to the URL in a system property to fetch
 * user information. If that fails, any SAML assertion is handed to the inherited authenticate. On
 * success each path writes shared-state keys that the parent class's commit reads later, and it
 * marks the cloud login with the API_LOGIN_MODULE_NAME key.
 */
package com.zallador.apigateway.auth.saml;

import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.util.JournalLogger;

import javax.security.auth.login.LoginException;

/**
 * Customized SamlOSGiLoginModule to handle cloud authentication.
 *
 */
public class APIGatewayCloudSamlLoginModule extends APIGatewaySamlLoginModule {

    private static final String ICinstance = "watt.icinstance.url";

    /**
     * @return true if authentication is successful
     * @throws LoginException
     */
    @Override
    protected boolean authenticate(SagCredentials userCreds) throws LoginException {
        boolean retVal = false;
        /**
         * Try to get SAG Token from an earlier login module's shared state.
         * 1. First check if the SagSecurityToken is set from any other login module
         * 2. If it is set then the user has logged in. Get the permission bits and set global userId variable.
         * 3. If SagSecurityToken is not set by previous login module then carry out the SAML/Basic authentication
         */
        SagSecurityToken token = (SagSecurityToken) sharedState.get("SagSecurityToken");
        // Clears any stored password first, so commit sees a password only when handleBasicAuth
        // stores one during this call.
        sharedState.put(USER_PWD, null);
        if (token != null) {
            String permissionBit = (String) token.getAttributes().get(CLOUD_PERMISSION_BIT);
            // A token without the cloud permission attribute leaves retVal false, and the else
            // branch is skipped. No password or SAML attempt is made, so the result is false.
            if (permissionBit != null) {

                userId = token.getSagUserPrincipal().getName();
                retVal = true;
                JournalLogger.log(9, 12, 6, userId);
                sharedState.put("IS_SamlOSGiLoginModule_Success", "true");
            }

        } else {
            // Password login is tried first. The SAML path runs only when it returns false: no
            // credentials, no or blank URL, or the issuer returned no user information.
            retVal = handleBasicAuth(userCreds);
            if (retVal == false)
                retVal = handleSAMLAssertion(userCreds);
        }
        // Commit compares this marker with CLOUD_LOGIN_MODULE to pick the cloud permission
        // attribute and to attach the assertion to the listener attributes.
        if (retVal)
            sharedState.put(API_LOGIN_MODULE_NAME, CLOUD_LOGIN_MODULE);
        return retVal;
    }

    private boolean handleSAMLAssertion(SagCredentials userCreds) throws LoginException {

        // The assertion is stored under ASSERTION_TOKEN only when one exists; authenticate is
        // called either way and decides the result.
        if (userCreds instanceof ISCredentials) {
            String samlAssertion = ((ISCredentials) userCreds).getSamlAssertion();
            if (samlAssertion != null) {
                sharedState.put(ASSERTION_TOKEN, samlAssertion);
            }
        }
        return super.authenticate(userCreds);
    }

    /**
     * Returns true only when credentials are found and the issuer returns user information. That
     * information is left in shared state for commit.
     */
    private boolean handleBasicAuth(SagCredentials userCreds) throws LoginException {

        boolean retValue = false;
        boolean usercredFound = false;
        String username = userCreds.getUserName();
        char[] cpassword = userCreds.getPassword();
        String password = null;

        // When both are set directly, only the username is trimmed and the password is kept as
        // given.
        if (username != null && cpassword != null) {
            username = username.trim();
            password = new String(cpassword);
            usercredFound = true;
        } else if (userCreds instanceof ISCredentials) {
            String[] otherCreds = ((ISCredentials) userCreds).getOtherCreds();
            // The fallback expects exactly two entries, username then password, and trims both.
            // For example {" bob ", " pw "} becomes "bob" and "pw"; any other length finds no
            // credentials.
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
        if (usercredFound == true) {

            // The password is stored before the lookup, so it stays in shared state even when the
            // lookup returns null.
            sharedState.put(USER_PWD, password);
            UserInfo userInfo = getSamlAssertion(username, password);
            if (userInfo != null) {
                try {
                    userId = username;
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
     * Returns null when the URL property is unset or blank, or when any exception occurs. The
     * exception is logged only at debug level, so the caller cannot tell a failure from a rejected
     * login.
     */
    private UserInfo getSamlAssertion(String username, String password) {

        try {
            String ICUrl = retrieveICURL();
            if (ICUrl == null || "".equals(ICUrl.trim())) {
                return null;
            }
            ICSAMLAssertionIssuer conn = new ICSAMLAssertionIssuer(ICUrl);

            return conn.getSAMLAssertion(username, password);
        } catch (Exception e) {
            JournalLogger.logDebugPlus(9999, 12, new String[]{"Exception occurred:  " + e.getMessage()});
            return null;
        }
    }

    private String retrieveICURL() {
        return System.getProperty(ICinstance);
    }

}
