/*
 * A JAAS SAML login module whose commit builds a user attribute map and picks either a permission
 * value or a set of access profiles. It passes these, with the stored password, to every
 * registered login listener before letting the parent commit. Attributes come from the UserObject
 * placed in shared state by the cloud subclass, or else from the SAML token's attributes. Access
 * profiles are the token's role and group names, each translated through a mapping loaded once
 * from an XML file under the server home directory when the class initializes. SSO connect
 * requests and the Administrator user skip the listeners and go straight to the parent commit. The
 * listener set and the mapping are static and shared by every instance.
 */
package com.zallador.apigateway.auth.saml;

import com.zallador.apigateway.auth.model.UserObject;
import com.zallador.apigateway.auth.saml.UserLoginListener.UserAttribute;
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

public class APIGatewaySamlLoginModule extends SamlOSGiLoginModule {

	private static final String ADMINISTRATOR = "Administrator";

	/**
	 * Maps source group or role names to access profile names; filled only by the static
	 * initializer, so after clearGroupMapping it stays empty for the life of the class.
	 */
	private static HashMap<String, String> groupmapping = new HashMap<String, String>();

	private static final String IS_INSTANCE_HOME_DIR = "watt.server.homeDir";
	private static final String CONFIG_GROUP_MAPPING = "packages/WmAPIGateway/config/resources/security/saml_groups_mapping.xml";

	/**
	 * Attribute key for the permission value on the non-cloud route.
	 */
	protected static final String USER_PERMISSION_BIT = "UserAccessPermissionsSet";
	/**
	 * Key looked up in token attributes and also used when copying the cloud permission from a
	 * UserObject.
	 */
	protected static final String CLOUD_PERMISSION_BIT = "APICloudAccessPermissionsSet";
	protected static final String API_LOGIN_MODULE_NAME = "API_LOGIN_MODULE";
	// Property name under which the assertion is stored in sharedstate
	protected static final String ASSERTION_TOKEN = "ASSERTION_TOKEN";
	protected static final String USER_INFO = "USER_INFO";
	protected static final String USER_PWD = "USER_PWD";
	/**
	 * Value the cloud subclass stores under API_LOGIN_MODULE_NAME; commit compares against it.
	 */
	protected static final String CLOUD_LOGIN_MODULE = "Cloud";

	/**
	 * A set, so adding a listener that is already present (by equals) has no effect; every
	 * listener is notified on each commit.
	 */
	private static HashSet<UserLoginListener> listeners = new HashSet<UserLoginListener>();

	public static void addListener(UserLoginListener listener) {
		listeners.add(listener);
	}

	public static void removeListener(UserLoginListener listener) {
		listeners.remove(listener);
	}

	static {
		// Runs once per class load, so edits to the mapping file need a reload of this class to
		// take effect.
		loadGroupsMapping();
	}

	public static void clearGroupMapping() {
		groupmapping.clear();
	}

	/**
	 * Returns false when shared state has neither a token nor a user object. Otherwise listeners
	 * are told about the login, and the parent's commit result is returned.
	 */
	@Override
	public boolean commit() throws LoginException {
		// For SSOConnect, default IS SAML module will populate subject principal
		// attributes.
		if (this.isSSOConnect()) {
			return super.commit();
		}

		SagSecurityToken token = (SagSecurityToken) sharedState.get("SagSecurityToken");
		UserObject userInfo = (UserObject) sharedState.get(USER_INFO);

		HashSet<String> accessProfiles = null;

		String userPwd = (String) sharedState.get(USER_PWD);
		// Neither the cloud user lookup nor the SAML token is present, so there is nobody to
		// commit.
		if (token == null && userInfo == null) {
			return false;
		} else {
			Map<String, String> attributes = new HashMap<String, String>();
			// The user object wins when both it and a token exist, so the token's own attributes
			// are then ignored.
			if (userInfo != null) {
				// Cloud third party login flow: attributes come from the user info
				attributes.put(UserAttribute.userName.toString(), userInfo.getUser_name());
				attributes.put(UserAttribute.firstName.toString(), userInfo.getFirst_name());
				attributes.put(UserAttribute.lastName.toString(), userInfo.getLast_name());
				attributes.put(UserAttribute.email.toString(), userInfo.getEmail());
				attributes.put(UserAttribute.accessProfileId.toString(), userInfo.getAccess_profile_id());
				attributes.put(UserAttribute.accessProfileName.toString(), userInfo.getAccess_profile_name());
				attributes.put(CLOUD_PERMISSION_BIT, userInfo.getApi_cloud_permission());
			} else if (token != null) {
				attributes = token.getAttributes();
			}
			// userAttributes should have the persistable attribute information
			HashMap<String, String> userAttributes = new HashMap<String, String>();
			// Falls back to the token principal's name only when there is a token; with a user
			// object and a null user name, username stays null.
			String username = attributes.get(UserAttribute.userName.toString());
			if (username == null && token != null) {
				username = token.getSagUserPrincipal().getName();
			}

			// The default Administrator user is delegated to the default IS SAML module
			if (ADMINISTRATOR.equals(username)) {
				JournalLogger.logDebugPlus(9999, 12,
						new String[] { "Administrator user is found in assertion. Delegating it to default IS SAML module" });
				return super.commit();
			}

			// Only these six keys (plus saml on the cloud route) go to listeners; the permission
			// value is passed separately.
			userAttributes.put(UserAttribute.userName.toString(), username);
			userAttributes.put(UserAttribute.firstName.toString(),
					attributes.get(UserAttribute.firstName.toString()));
			userAttributes.put(UserAttribute.lastName.toString(),
					attributes.get(UserAttribute.lastName.toString()));
			userAttributes.put(UserAttribute.email.toString(),
					attributes.get(UserAttribute.email.toString()));
			userAttributes.put(UserAttribute.accessProfileId.toString(),
					attributes.get(UserAttribute.accessProfileId.toString()));
			userAttributes.put(UserAttribute.accessProfileName.toString(),
					attributes.get(UserAttribute.accessProfileName.toString()));

			String permissionBit = null;
			// Cloud route: also forwards the stored assertion, which is null unless the SAML route
			// stored one.
			if (CLOUD_LOGIN_MODULE.equals(sharedState.get(API_LOGIN_MODULE_NAME))) {
				permissionBit = attributes.get(CLOUD_PERMISSION_BIT);
				userAttributes.put(UserAttribute.saml.toString(),
						(String) sharedState.get(ASSERTION_TOKEN));
				if (permissionBit == null) {
					JournalLogger.logDebugPlus(9999, 12,
							new String[] { "API cloud access Permissions bit is missing in assertion" });
					// checking for access profiles
					accessProfiles = getAccessProfiles(token);
					if (accessProfiles == null || accessProfiles.isEmpty()) {
						JournalLogger.logError(9999, 12,
								new String[] { "API cloud access Permission bit and Teams are missing in assertion" });
					}
				}
			} else {
				// Non-cloud route reads a different attribute key and falls back to profiles
				// silently.
				permissionBit = attributes.get(USER_PERMISSION_BIT);
				if (permissionBit == null) {
					// checking for access profiles
					accessProfiles = getAccessProfiles(token);
				}
			}

			// Notify listeners of the successful login
			for (UserLoginListener listener : listeners) {
				try {
					// When permissionBit is null the profile set was always computed, so the set
					// overload receives a non-null, possibly empty set.
					if (permissionBit != null) {
						listener.onSuccessfulLogin(userAttributes, permissionBit, userPwd);
					} else {
						listener.onSuccessfulLogin(userAttributes, accessProfiles, userPwd);
					}
				} catch (Exception e) {
					// The first failing listener aborts the commit; listeners later in iteration
					// order are not called.
					JournalLogger.logError(12, 12, userId,
							Server.getErrorText(e));
					throw new LoginException(e.getMessage());
				}
			}
			return super.commit();
		}
	}

	/**
	 * Collects mapped names of all roles, then all groups; e.g. role "Dev" and group "Ops" with
	 * mapping Ops to API-Admins give {"Dev", "API-Admins"}. A null token gives an empty set.
	 */
	private HashSet<String> getAccessProfiles(SagSecurityToken token) {
		HashSet<String> accessProfiles = new HashSet<String>();

		if (token != null) {
			SagRolePrincipal[] roles = token.getSagRolePrincipals();
			if (roles != null) {
				for (SagRolePrincipal role : roles) {
					String roleName = role.getName();
					String accessProfile = getAccessProfile(roleName);
					if (accessProfile != null) {
						accessProfiles.add(accessProfile);
					}
					JournalLogger.logDebugPlus(9999, 12,
							new String[] { "Role '" + roleName + "' found in SAML assertion" });
				}
			}

			SagGroupPrincipal[] groups = token.getSagGroupPrincipals();
			if (groups != null) {
				for (SagGroupPrincipal group : groups) {
					String groupName = group.getName();
					String accessProfile = getAccessProfile(groupName);
					if (accessProfile != null) {
						accessProfiles.add(accessProfile);
					}
					JournalLogger.logDebugPlus(9999, 12,
							new String[] { "Group '" + groupName + "' found in SAML assertion" });
				}
			}
		}

		return accessProfiles;
	}

	/**
	 * Unmapped names pass through unchanged, so every role and group yields a profile.
	 */
	private String getAccessProfile(String name) {
		String accessProfileName = groupmapping.get(name);

		return (null != accessProfileName) ? accessProfileName : name;
	}

	/**
	 * True when the raw URL query of the current invocation contains "sagsso=true" anywhere, e.g.
	 * "a=1&sagsso=true"; false for non-HTTP protocol state.
	 */
	private boolean isSSOConnect() {
		boolean ssoconnect = false;
		ProtocolInfoIf pState = InvokeState.getCurrentState().getProtocolInfoIf();

		if (pState instanceof ProtocolState) {
			String query = ((ProtocolState) pState).getUrlQuery();
			ssoconnect = query != null && query.indexOf("sagsso=true") != -1;
		}
		return ssoconnect;
	}

	/**
	 * Reads every group element's source and target attributes into the mapping; a missing file
	 * leaves the mapping empty, and a null home property makes the path relative to the working
	 * directory.
	 */
	private static void loadGroupsMapping() {
		String ISinstanceHome = System.getProperty(IS_INSTANCE_HOME_DIR);

		File mappingFile = new File(ISinstanceHome, CONFIG_GROUP_MAPPING);

		if (mappingFile.exists() && mappingFile.isFile()) {
			// read saml_groups_mapping.xml
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;
			try {
				// do not resolve external entities
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setXIncludeAware(false);
				dbf.setExpandEntityReferences(false);
				db = dbf.newDocumentBuilder();

				Document dom = db.parse(mappingFile);

				// Matches group elements at any depth, not only direct children of the root.
				NodeList groups = dom.getElementsByTagName("group");

				int size = groups.getLength();

				Node source = null;
				Node target = null;
				Node group = null;
				NamedNodeMap attribs = null;
				String sourceGroup = null;
				String targetGroup = null;

				for (int i = 0; i < size; i++) {
					group = groups.item(i);

					attribs = group.getAttributes();
					int attribssize = attribs.getLength();

					// Example: a group with source " Dev " and target "API-Admins" maps "Dev" to
					// "API-Admins". Missing or blank values are skipped, and a repeated source
					// overwrites the earlier target.
					if (attribssize > 0) {
						source = attribs.getNamedItem("source");
						target = attribs.getNamedItem("target");

						sourceGroup = source != null ? source.getTextContent() : null;
						targetGroup = target != null ? target.getTextContent() : null;

						if (sourceGroup != null && targetGroup != null) {
							sourceGroup = sourceGroup.trim();
							targetGroup = targetGroup.trim();
							if (sourceGroup.length() > 0 && targetGroup.length() > 0) {
								groupmapping.put(sourceGroup, targetGroup);
							}
						}
					}
				}

				JournalLogger.logDebugPlus(9999, 12,
						new String[] { "SAML Group mapping count : " + groupmapping.size() });

			} catch (IOException | ParserConfigurationException | SAXException ioe) {
				// A parse or read failure throws before the loop, so no entries are added and the
				// mapping stays empty.
				JournalLogger.logError(9999, 12,
						new String[] { "Error Loading SAML Group mapping." + Server.getErrorText(ioe) });
			}
		}
	}

}
