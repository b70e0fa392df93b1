/*
 * Authenticates API cloud users in three ways, trying them in order and recording the outcome in
 * shared login state for the commit step of the parent class. A security token already in shared
 * state succeeds only if it carries the cloud permission bit; otherwise credentials are checked as
 * basic auth against a third-party login URL from a system property, and failing that the SAML
 * assertion is passed to the parent authenticate. Any success marks the shared state with the
 * Cloud module name, which makes commit use the cloud permission bit and attach the assertion.
 */
package com.zallador.apigateway.auth.saml;

import com.zallador.apigateway.auth.connection.CloudThirdPartyLoginVerifier;
import com.zallador.apigateway.auth.model.UserObject;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.auth.ISCredentials;

import javax.security.auth.login.LoginException;

/**
 * APIGatewayCloudSamlLoginModule is the Java LoginModule which extends the
 * APIGatewaySamlLoginModule and is present in API Gateway
 * for enabling the LoginModule for API cloud
 * 
 *
 */
public class APIGatewayCloudSamlLoginModule extends APIGatewaySamlLoginModule {
    

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(APIGatewayCloudSamlLoginModule .class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final ILogger logger = LOG_RES.logger();

    private static final String thirdPartyLoginInstance = "watt.cloudthirdpartylogin.url";
    
    
    @Override
    protected boolean authenticate(SagCredentials userCreds) throws LoginException {
        boolean retVal = false;
        SagSecurityToken token = (SagSecurityToken) sharedState.get("SagSecurityToken");
        // Cleared first so commit never forwards a password left from an earlier step; only the
        // basic-auth path puts a new one back.
        sharedState.put(USER_PWD, null);
        // When a token exists the other paths are not tried: without the cloud permission bit the
        // result is simply false.
        if(token != null) {
            String permissionBit = token.getAttributes().get(CLOUD_PERMISSION_BIT);
            /*If the token carries the cloud access permission bit,
            *get the username and store it in class variable userId
            */
            if(permissionBit != null) {
                userId = token.getSagUserPrincipal().getQualifiedName();
                retVal = true;
                logger.info(userId);
                sharedState.put("IS_SamlOSGiLoginModule_Success", "true");
            }
        } else {
            retVal = handleBasicAuth(userCreds);
            // Basic auth returns false both when no credentials are found and when the lookup
            // yields no user, and in both cases the SAML assertion is tried next.
            if(!retVal) {
                retVal = handleSAMLAssertion(userCreds);
            }
        }
        if(retVal) {
            sharedState.put(API_LOGIN_MODULE_NAME, CLOUD_LOGIN_MODULE);
        }

        return retVal;
    }
    
    /**
     * Stores the raw assertion for commit to attach to the user attributes, then defers validation
     * to the parent module.
     */
    private boolean handleSAMLAssertion(SagCredentials userCreds) throws LoginException {
        if(userCreds instanceof ISCredentials) {
            ISCredentials isCreds = (ISCredentials)userCreds;
            String samlAssertion = (String) isCreds.getSamlAssertion();
            if(samlAssertion != null) {
                sharedState.put(ASSERTION_TOKEN, samlAssertion);
            }
        }
        return super.authenticate(userCreds);
    }
    

    private boolean handleBasicAuth(SagCredentials userCreds) throws LoginException {
        String username;
        String password;
        boolean retValue = false;
        boolean usercredFound = false;
        UserObject userInfo;
        username = userCreds.getQualifiedName();
        logger.debug("0004.8887", new String[]{"APIGwCloudSAMLModule: HandleBasicAuth() user:  "+ username});
        char[] cpassword = userCreds.getPassword();
        password = null;
        // Username and password from the credentials are used first, trimming only the username;
        // otherwise the other credentials must hold exactly two entries, user name then password,
        // both of which are trimmed.
        if((username != null) && (cpassword != null)) {
            username = username.trim();
            password = new String(cpassword);
            usercredFound = true;
        }else if(userCreds instanceof ISCredentials) {
            ISCredentials ngiSubject = (ISCredentials) userCreds;
            String[] otherCreds = ngiSubject.getOtherCreds();

            if((otherCreds != null) && (otherCreds.length == 2)) {
                username   = otherCreds[0];
                password   = otherCreds[1];

                if((username != null) && (password != null)) {
                    username = username.trim();
                    password = password.trim();
                    usercredFound = true;
                }
            }
        }
        if(usercredFound) {
            // Stored before the lookup, so commit can pass it to listeners.
            sharedState.put(USER_PWD, password);
            //logic to call api to get user object
            userInfo = getUserObject(username,password);
            if (userInfo != null) {
                // A user found without an access profile id ends the login with an exception
                // instead of falling back to SAML.
                if(userInfo.getAccess_profile_id() == null){
                    throw new LoginException("User doesn't have access privilege");
                }else {
                    try {
                        userId = username;
                        sharedState.put(USER_INFO, userInfo);
                        retValue = true;
                    } catch (Throwable e) {
                        userId = null;
                        logger.error("0004.8889",new String[]{Server.getErrorText(e)});
                        throw new LoginException(e.getLocalizedMessage());
                    }
                }
            }
            
        }
        return retValue;
    }

    /**
     * Get the User Object for the given username and Password
     *
     * @param username
     * @param password
     * @return UserObject
     */
    private UserObject getUserObject(String username, String password) {
        // A missing or blank URL and any exception both yield null, which the caller treats as no
        // user found.
        try {
            String loginURL = retrieveLoginURL();
            if(loginURL != null && !"".equals(loginURL.trim())) {
                CloudThirdPartyLoginVerifier conn = new CloudThirdPartyLoginVerifier(loginURL);
                return conn.getUserObject(username,password);
            }
        }catch(Exception e) {
        		String msg = "Exception occurred:  ";
            logger.debug("0004.8887", new String[]{msg + e.getMessage()});
        }
        return null;
    }
    
    /**
     * Getting the login URL for trying to authenticate the credentials
     *
     * @return String
     */
    private String retrieveLoginURL() {
            // Read on every call, so a change to the system property takes effect at the next
            // login.
            return System.getProperty(thirdPartyLoginInstance);
    }
}
