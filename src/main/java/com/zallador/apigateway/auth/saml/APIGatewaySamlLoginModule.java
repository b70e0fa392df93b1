/*
 * Commits a gateway login by turning what authenticate left in the JAAS shared state into a map of
 * user attributes plus either a permission string or a set of access profiles. It passes these to
 * every registered listener and then to the parent commit. Two static structures are shared by all
 * instances: the listener set, and a group-to-profile mapping read once from an XML file under the
 * server home directory when the class loads. Requests with the SSO query flag, and the
 * Administrator user, go straight to the parent commit without listeners. A listener that throws
 * fails the whole login.
 */
package com.zallador.apigateway.auth.saml;

import com.zallador.apigateway.auth.model.UserObject;
import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.auth.jaas.SamlOSGiLoginModule;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.security.auth.login.LoginException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <p>
 * API Gateway's JAAS implementation for SAML Login. Examines the user credentials in the
 * SAML assertion passed in and invokes listeners (in turn) so that the user credentials
 * in the assertion can be handled.
 * <p>
 * implements a listener paradigm, where listeners to a successful login are invoked
 * upon user login. A failure by any of the listeners to process the user
 * information in the assertion (getting added to the user store later) will fail the login.
 *
 */
public class APIGatewaySamlLoginModule extends SamlOSGiLoginModule {

    private static final String ADMINISTRATOR = "Administrator";

    /**
     * Maps a source group or role name to an access profile name. It is filled only by the static
     * initializer, so once cleared every name passes through unchanged.
     */
    private static HashMap<String, String> groupmapping = new HashMap<String, String>();
    private static final String IS_INSTANCE_HOME_DIR = "watt.server.homeDir";
    private static final String CONFIG_GROUP_MAPPING = "packages/WmAPIGateway/config/resources/security/saml_groups_mapping.xml";
    protected static final String USER_PERMISSION_BIT = "UserAccessPermissionsSet";
    protected static final String CLOUD_PERMISSION_BIT = "APICloudAccessPermissionsSet";
    protected static final String API_LOGIN_MODULE_NAME = "API_LOGIN_MODULE";
    protected static final String ASSERTION_TOKEN = "ASSERTION_TOKEN";
    protected static final String USER_INFO = "USER_INFO";
    protected static final String USER_PWD = "USER_PWD";
    protected static final String CLOUD_LOGIN_MODULE = "Cloud";
    /**
     * Static and shared by all logins. As a HashSet, its iteration order is unspecified, and a
     * listener equal to one already present is kept once.
     */
    private static HashSet<UserLoginListener> listeners = new HashSet<UserLoginListener>();

    public static void addListener(UserLoginListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(UserLoginListener listener) {
        listeners.remove(listener);
    }

    public static void clearGroupMapping() {
        groupmapping.clear();
    }

    static {
        loadGroupsMapping();
    }


    /**
     * Custom code to handle the user login using SAML assertion.
     * The user authentication/authorisation is handled by IS.
     * The list of all registered listeners are invoked if a user is authenticated successfully.
     */
    @Override
    public boolean commit() throws LoginException {

        // A query containing sagsso=true keeps the parent's behaviour and skips listeners
        // entirely.
        if (isSSOConnect()) {
            return super.commit(); //keep the default behaviour.
        }

        SagSecurityToken token = (SagSecurityToken) sharedState.get("SagSecurityToken");
        UserObject userInfo = (UserObject) sharedState.get(USER_INFO);
        HashSet<String> accessProfiles = null;
        String userPwd = (String) sharedState.get(USER_PWD);
        //If token is not null means authentication was successful.
        if (token != null || userInfo != null) {

            Map<String, String> attributes = new HashMap<>();
            // User information from the password login takes priority. When it is present, the
            // token's attributes are not read at all.
            if (userInfo != null) {
                attributes.put(UserLoginListener.UserAttribute.userName.toString(), userInfo.getUser_name());
                attributes.put(UserLoginListener.UserAttribute.firstName.toString(), userInfo.getFirst_name());
                attributes.put(UserLoginListener.UserAttribute.lastName.toString(), userInfo.getLast_name());
                attributes.put(UserLoginListener.UserAttribute.email.toString(), userInfo.getEmail());
                attributes.put(UserLoginListener.UserAttribute.accessProfileId.toString(), userInfo.getAccess_profile_id());
                attributes.put(UserLoginListener.UserAttribute.accessProfileName.toString(), userInfo.getAccess_profile_name());
                attributes.put(CLOUD_PERMISSION_BIT, userInfo.getApi_cloud_permission());
            } else if (token != null) {
                attributes = token.getAttributes();
            }

            HashMap<String, String> userAttributes = new HashMap<>();
            String username = attributes.get(UserLoginListener.UserAttribute.userName.toString());

            /* If the username is not available in attributes, checking in SagUserPrinciples*/
            if (username == null) {
                // A user-info map without a userName cannot fall back to a principal, so the login
                // fails here.
                if (token == null) {
                    throw new LoginException("User name is missing in user information");
                }
                username = token.getSagUserPrincipal().getName();
            }
            /* Delegating authentication to Default IS module, if user is an admin user */
            if (ADMINISTRATOR.equals(username)) {
                JournalLogger.logDebugPlus(9999, 12,
                        new String[]{"Administrator user is found in assertion. Delegating it to default IS SAML module"});
                return super.commit();
            }
            userAttributes.put(UserLoginListener.UserAttribute.userName.toString(), username);
            userAttributes.put(UserLoginListener.UserAttribute.firstName.toString(), attributes.get(UserLoginListener.UserAttribute.firstName.toString()));
            userAttributes.put(UserLoginListener.UserAttribute.lastName.toString(), attributes.get(UserLoginListener.UserAttribute.lastName.toString()));
            userAttributes.put(UserLoginListener.UserAttribute.email.toString(), attributes.get(UserLoginListener.UserAttribute.email.toString()));
            userAttributes.put(UserLoginListener.UserAttribute.accessProfileId.toString(), attributes.get(UserLoginListener.UserAttribute.accessProfileId.toString()));
            userAttributes.put(UserLoginListener.UserAttribute.accessProfileName.toString(), attributes.get(UserLoginListener.UserAttribute.accessProfileName.toString()));

            String permissionBit = null;
            // Only the cloud path adds the SAML assertion attribute and reads the cloud permission
            // attribute. If that attribute is missing, roles and groups are used. With no token
            // the profile set is empty, and an error is logged, but the listeners still run.
            if (CLOUD_LOGIN_MODULE.equals(sharedState.get(API_LOGIN_MODULE_NAME))) {
                permissionBit = attributes.get(CLOUD_PERMISSION_BIT);
                userAttributes.put(UserLoginListener.UserAttribute.saml.toString(), (String) sharedState.get(ASSERTION_TOKEN));
                if (permissionBit == null) {
                    JournalLogger.logDebugPlus(9999, 12, new String[]{"API cloud access Permissions bit is missing in " +
                            "assertion"});
                    accessProfiles = getAccessProfiles(token);
                    if (accessProfiles == null || accessProfiles.isEmpty()) {
                        JournalLogger.logError(9999, 12, new String[]{"API cloud access Permission bit and " +
                                "Access profiles are missing in assertion"});
                    }
                }
            } else {
                // Other modules use the user permission attribute and fall back to token roles and
                // groups when it is missing.
                permissionBit = attributes.get(USER_PERMISSION_BIT);
                if (permissionBit == null) {
                    //If permission bits are not in token, API GW
                    //will try to consider the groups as access profile
                    accessProfiles = getAccessProfiles(token);
                }

            }
            // Each branch that leaves permissionBit null fills accessProfiles from
            // getAccessProfiles, which never returns null. So each listener gets either the
            // permission string or a non-null, possibly empty, profile set.
            for (UserLoginListener listener : listeners) {
                try {

                    if (permissionBit != null) {
                        listener.onSuccessfulLogin(userAttributes, permissionBit, userPwd);
                    } else {
                        listener.onSuccessfulLogin(userAttributes, accessProfiles, userPwd);
                    }
                } catch (Exception e) {
                    JournalLogger.logError(12, 12, userId, Server.getErrorText(e));
                    // The first failing listener stops the loop. Listeners that already ran are
                    // not undone, and the parent commit is skipped.
                    throw new LoginException(e.getMessage());
                }
            }

        } else
            return false;


        // Reached only after every listener succeeded.
        return super.commit();

    }


    /**
     * Maps every role name and then every group name to a profile. The set removes duplicates:
     * with roles ["Dev"], groups ["dev-team"] and a mapping from dev-team to Dev, the result is
     * {"Dev"}. A null token gives an empty set.
     */
    private HashSet<String> getAccessProfiles(SagSecurityToken token) {

        HashSet<String> accessProfiles = new HashSet<>();
        if (token != null) {

            SagRolePrincipal[] roles = token.getSagRolePrincipals();

            if (roles != null) {
                for (SagRolePrincipal role : roles) {
                    String roleName = role.getName();
                    String accessProfile = getAccessProfile(roleName);
                    if (accessProfile != null)
                        accessProfiles.add(accessProfile);
                    JournalLogger.logDebugPlus(9999, 12, new String[]{"Role '" + roleName + "' found in SAML assertion"});
                }
            }

            SagGroupPrincipal[] groups = token.getSagGroupPrincipals();
            if (groups != null) {
                for (SagGroupPrincipal group : groups) {
                    String groupName = group.getName();
                    String accessProfile = getAccessProfile(groupName);
                    if (accessProfile != null)
                        accessProfiles.add(accessProfile);
                    JournalLogger.logDebugPlus(9999, 12, new String[]{"Group '" + groupName + "' found in SAML assertion"});
                }
            }
        }

        return accessProfiles;
    }

    private String getAccessProfile(String name) {
        String accessProfileName;

        // Unmapped names pass through unchanged, so "Ops" with no entry becomes the profile "Ops".
        // The result is null only for a null name.
        accessProfileName = groupmapping.get(name);
        if (accessProfileName != null)
            return accessProfileName;
        return name;
    }

    private boolean isSSOConnect() {
        boolean ssoconnect = false;
        ProtocolInfoIf pState = InvokeState.getCurrentState().getProtocolInfoIf();
        if (pState instanceof ProtocolState) {
            String query = ((ProtocolState) pState).getUrlQuery();
            // indexOf matches the flag anywhere in the query, for example "a=1&sagsso=true".
            // Protocols other than ProtocolState always count as not SSO.
            ssoconnect = (query == null || query.indexOf("sagsso=true") == -1) ? false : true;
        }
        return ssoconnect;
    }


    /**
     * If the home property is unset, File(null, path) resolves the path against the working
     * directory. A missing file leaves the mapping empty without logging.
     */
    private static void loadGroupsMapping() {
        String ISinstanceHome = System.getProperty(IS_INSTANCE_HOME_DIR);
        File mappingFile = new File(ISinstanceHome, CONFIG_GROUP_MAPPING);

        if (mappingFile.exists() && mappingFile.isFile()) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db;
            try {
                // the mapping file needs no external entities
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setExpandEntityReferences(false);
                db = dbf.newDocumentBuilder();
                Document dom = db.parse(mappingFile);
                NodeList groups = dom.getElementsByTagName("group");
                int size = groups.getLength();
                Node group = null;
                NamedNodeMap attribs = null;
                Node source = null;
                Node target = null;
                String sourceGroup = null;
                String targetGroup = null;
                for (int i = 0; i < size; i++) {
                    group = groups.item(i);
                    attribs = group.getAttributes();
                    int attribssize = attribs.getLength();
                    // An entry is added only when both the source and target attributes exist and
                    // are non-empty after trimming. For example, source=" Admins "
                    // target="Editors" maps "Admins" to "Editors". A repeated source keeps the
                    // last target.
                    if (attribssize > 0) {
                        source = attribs.getNamedItem("source");
                        target = attribs.getNamedItem("target");
                        sourceGroup = source != null ? source.getTextContent() : null;
                        targetGroup = target != null ? target.getTextContent() : null;
                        if (sourceGroup != null && targetGroup != null) {
                            sourceGroup = sourceGroup.trim();
                            targetGroup = targetGroup.trim();
                            if (sourceGroup.length() > 0 && targetGroup.length() > 0)
                                groupmapping.put(sourceGroup, targetGroup);
                        }
                    }
                }
                JournalLogger.logDebugPlus(9999, 12, new String[]{"SAML Group mapping count : " + groupmapping.size()});
            } catch (IOException | ParserConfigurationException | SAXException ioe) {
                // Parsing finishes before the loop, so a parse error adds no entries.
                JournalLogger.logError(9999, 12, new String[]{"Error Loading SAML Group mapping." + Server.getErrorText(ioe)});
            }
        }


    }

}
