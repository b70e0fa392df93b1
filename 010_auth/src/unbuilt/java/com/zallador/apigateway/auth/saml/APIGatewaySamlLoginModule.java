/*
 * Extends the server's SAML login module so that, at commit, a logged-in user's profile and either
 * a permission bit or a set of role and group names are handed to every registered
 * UserLoginListener before the parent commit runs. User details come from shared login state,
 * preferring a UserObject stored under USER_INFO over the attributes of the SAML security token.
 * SSO-connect requests and the Administrator user skip the listeners and go straight to the parent
 * commit. Listeners are held in a static set, so registration affects all module instances.
 */
package com.zallador.apigateway.auth.saml;

import com.zallador.apigateway.auth.model.UserObject;
import com.zallador.apigateway.auth.saml.UserLoginListener.UserAttribute;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.auth.jaas.SamlOSGiLoginModule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.security.auth.login.LoginException;

/**
 * APIGatewaySamlLoginModule is the Java LoginModule which extends the
 * SamlOSGiLoginModule and is present in API Gateway.
 * On commit it passes the user's attributes and permission bit or access
 * profiles to the registered UserLoginListeners.
 * SSO connect and Administrator logins are delegated to the parent LoginModule.
 *
 */

public class APIGatewaySamlLoginModule extends SamlOSGiLoginModule {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(APIGatewaySamlLoginModule .class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final ILogger logger = LOG_RES.logger();
    private static final String ADMINISTRATOR = "Administrator";
    protected static final String USER_PERMISSION_BIT = "UserAccessPermissionsSet";
    protected static final String CLOUD_PERMISSION_BIT = "APICloudAccessPermissionsSet";
    protected static final String API_LOGIN_MODULE_NAME = "API_LOGIN_MODULE";
    protected static final String ASSERTION_TOKEN = "ASSERTION_TOKEN";
    protected static final String USER_INFO = "USER_INFO";
    protected static final String USER_PWD  = "USER_PWD";
    protected static final String CLOUD_LOGIN_MODULE = "Cloud";
    /**
     * Shared by every instance of this module and its subclasses; commit iterates it on each
     * login, so a listener added here is notified for all later logins until it is removed.
     */
    private static HashSet<UserLoginListener> listeners = new HashSet<>();

    public static void addListener(UserLoginListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(UserLoginListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean commit() throws LoginException {
        // SSO connect users are delegated to parent commit()
        if(isSSOConnect()) {
            return super.commit();
        }

        // Both values are placed in the shared state by earlier authentication steps; with neither
        // present there is nothing to pass to listeners, so commit reports failure.
        SagSecurityToken token = (SagSecurityToken) sharedState.get("SagSecurityToken");
        UserObject userInfo = (UserObject)sharedState.get(USER_INFO);
        HashSet<String> accessProfiles = null;
        String userPwd = (String) sharedState.get(USER_PWD);
        if(token == null  && userInfo == null) {
            return false;
        }
        Map<String,String> attributes = new HashMap<>();
        // A UserObject from the cloud basic-auth path wins over the token; its cloud permission is
        // copied under CLOUD_PERMISSION_BIT so the lookup in the Cloud branch below finds it the
        // same way as a token attribute.
        if (userInfo != null) {
            attributes.put(UserAttribute.userName.toString(),userInfo.getUser_name());
            attributes.put(UserAttribute.firstName.toString(),userInfo.getFirst_name());
            attributes.put(UserAttribute.lastName.toString(),userInfo.getLast_name());
            attributes.put(UserAttribute.email.toString(),userInfo.getEmail());
            attributes.put(UserAttribute.accessProfileId.toString(),userInfo.getAccess_profile_id());
            attributes.put(UserAttribute.accessProfileName.toString(),userInfo.getAccess_profile_name());
            attributes.put(CLOUD_PERMISSION_BIT,userInfo.getApi_cloud_permission());
        }else if(token != null){
            attributes = token.getAttributes();
        }
        HashMap<String,String> userAttributes = new HashMap<>();
        String username = attributes.get(UserAttribute.userName.toString());
        // When the attributes carry no user name, the token's principal name is used, so the
        // Administrator check below also covers plain assertions.
        if(username == null && token != null) {
            username = token.getSagUserPrincipal().getName();
        }
        if(ADMINISTRATOR.equals(username)) {
        	logger.debug("0004.8887", new String[]{ADMINISTRATOR + " user is found in assertion. Delegating it to default IS SAML module"});
            return super.commit();
        }
        userAttributes.put(UserAttribute.userName.toString(),username);
        userAttributes.put(UserAttribute.firstName.toString(),attributes.get(UserAttribute.firstName.toString()));
        userAttributes.put(UserAttribute.lastName.toString(),attributes.get(UserAttribute.lastName.toString()));
        userAttributes.put(UserAttribute.email.toString(),attributes.get(UserAttribute.email.toString()));
        userAttributes.put(UserAttribute.accessProfileId.toString(),attributes.get(UserAttribute.accessProfileId.toString()));
        userAttributes.put(UserAttribute.accessProfileName.toString(),attributes.get(UserAttribute.accessProfileName.toString()));
        String permissionBit = null;
        // API_LOGIN_MODULE_NAME is set to Cloud by the cloud login module after a successful
        // authenticate; the raw assertion is only present when that module's SAML path stored it.
        if(CLOUD_LOGIN_MODULE.equals(sharedState.get(API_LOGIN_MODULE_NAME))) {
            permissionBit = attributes.get(CLOUD_PERMISSION_BIT);
            userAttributes.put(UserAttribute.saml.toString(),(String) sharedState.get(ASSERTION_TOKEN));

            // Without a permission bit, role and group names from the token stand in as access
            // profiles; with no token that set is empty and only an error is logged, so login
            // still proceeds.
            if(permissionBit == null) {
                logger.debug("0004.8887", new String[]{"API cloud access Permissions bit is missing in assertion"});
                accessProfiles = getAccessProfiles(token);

                if(accessProfiles == null  || accessProfiles.isEmpty()) {
                    logger.error("0004.8889", new String[]{"API cloud access Permission bit and Teams are missing in assertion"});
                }
            }
        } else {
            permissionBit = attributes.get(USER_PERMISSION_BIT);
            if(permissionBit == null) {
                accessProfiles = getAccessProfiles(token);
            }
        }

        // A non-null permission bit takes precedence over access profiles. The first listener that
        // throws aborts the loop with a LoginException, so later listeners are not notified and
        // the parent commit is not reached.
        for (UserLoginListener listener : listeners) {
            try {
                if (permissionBit != null) {
                    listener.onSuccessfulLogin(userAttributes, permissionBit, userPwd);
                } else {
                    listener.onSuccessfulLogin(userAttributes, accessProfiles, userPwd);
                }
            } catch (Exception e) {
                logger.error("0004.8889", new String[]{userId + ": " + Server.getErrorText(e)});
                throw new LoginException(e.getMessage());
            }
        }

        return super.commit();
    }

    /**
     * Collects the names of all role and group principals into one set, so a name that is both a
     * role and a group appears once; for example roles {dev} and groups {dev, ops} give {dev,
     * ops}. A null token gives an empty set, never null.
     */
    private HashSet<String> getAccessProfiles(SagSecurityToken token) {
        HashSet<String> accessProfiles = new HashSet<>();
        if (token != null) {
            // Role Principals
            SagRolePrincipal[] roles = token.getSagRolePrincipals();
            if (roles != null) {
                for (SagRolePrincipal role : roles) {
                    accessProfiles.add(role.getName());
                    logger.debug("0004.8887", new String[]{"Role '" + role.getName() +"' found in SAML assertion"});
                }
            }
            // Group Principals
            SagGroupPrincipal[] groups = token.getSagGroupPrincipals();
            if (groups != null) {
                for (SagGroupPrincipal group : groups) {
                    accessProfiles.add(group.getName());
                    logger.debug("0004.8887", new String[]{"Group '" + group.getName() + "' found in SAML assertion"});
                }
            }
        }
        return accessProfiles;
    }

    /**
     * Checks the current request's URL query for the substring sagsso=true; for example a query of
     * a=1&sagsso=true returns true. Protocols whose state is not a ProtocolState always return
     * false.
     */
    private boolean isSSOConnect() {
        boolean ssoconnect = false;
        ProtocolInfoIf pState = InvokeState.getCurrentState().getProtocolInfoIf();
        if(pState instanceof ProtocolState) {
            String query = ((ProtocolState) pState).getUrlQuery();
            ssoconnect = (query != null) && (query.indexOf("sagsso=true") != -1);
        }
        return ssoconnect;
    }
}
