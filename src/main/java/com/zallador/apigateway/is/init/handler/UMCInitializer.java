/*
 * Runs once at startup to line up users, groups and access profiles between the gateway's own
 * stored entities and the IS user and ACL managers. It first makes sure the Everybody group and
 * the Default access profile exist. It then takes one of three paths. If a stored
 * "API-Gateway-Providers" profile exists, it pushes stored users, groups and profiles into IS. If
 * not, but an IS ACL group of that name exists, it turns IS ACL groups and their local groups and
 * users into stored entities. Otherwise it creates the built-in Administrator user, groups, ACL
 * groups and profiles. The four manager beans are static fields shared by every helper, and all IS
 * calls go through the static UserManager and ACLManager.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.api.model.umc.Group;
import com.zallador.apigateway.api.model.umc.Privilege;
import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.manager.AccessProfileManager;
import com.zallador.apigateway.core.manager.GroupManager;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.apigateway.is.managers.UserLocaleFinder;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * UMCInitializer Class is responsible for creating the Everybody group and the
 * default access profile, and either syncing the stored users, groups and
 * access profiles to IS, migrating the existing default IS ACL groups, or
 * creating the default users, groups, ACL groups and access profiles.
 */
public class UMCInitializer implements Initializer {
	
	/**
	 * Shared logger for the error, warning and trace messages written throughout the initializer.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(
			UMCInitializer.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	
	
	/**
	 * Resolved from the bean container when the class is loaded, so that container must be ready
	 * before UMCInitializer is first used.
	 */
	private static GroupManager groupManager = (GroupManager) BeanConfigUtil
			.getInstance().getBean("groupManager");
	private static AccessProfileManager accessProfileManager = (AccessProfileManager) BeanConfigUtil
			.getInstance().getBean("accessProfileManager");
	private static UserManager userManager = (UserManager) BeanConfigUtil
			.getInstance().getBean("userManager");
	private static IConfigurationManager configurationManager = (IConfigurationManager) BeanConfigUtil
			.getInstance().getBean("configManager");

	/**
	 * Descriptions are applied only when a group or access profile is newly created here; entities
	 * that already exist keep their own text.
	 */
	private static final String STR_ADMINISTRATORS_GROUP_DESC = "Users added to this group can perform similar local administrative tasks.";
	private static final String STR_API_GATEWAY_ADMINISTRATORS_GROUP_DESC = "Users added to this group can perform similar API Gateway Administrative tasks.";
	private static final String STR_API_GATEWAY_PROVIDERS_GROUP_DESC = "Users added to this group can perform similar API Gateway Providers tasks.";
	private static final String STR_ADMINISTRATORS_ACL_DESC = "Groups associated to this team are allowed to perform all the administration related tasks. ";
	private static final String STR_API_GATEWAY_PROVIDERS_ACL_DESC = "Groups associated to this team are allowed to access an asset based on the functional privileges assigned to this team.";
	private static final String STR_API_DEFAULT_ACL_DESC = "All users in APIGateway will be part of this team.";
	private static final String STR_API_EVERYBODY_GROUP_DESC = "All users in APIGateway will be part of this group.";

	/**
	 * Everybody and Default are set up before the branch, so every path can rely on them. After
	 * migration or first-time setup stores the "API-Gateway-Providers" profile, each later start
	 * takes the sync path.
	 */
	@Override
	public void initialize() {
		// An exception from any step ends the sequence and is only logged. For example, a failing
		// syncUsers also skips the Everybody membership pass and locale finder setup.
		try {  
			createEveryBodyGroupAndDefaultAccessProfile();
			if (areAccessProfilesMigratedToES()) {
				syncUsers();
				syncGroups();
				syncAccessProfiles();

			} else if (areDefaultACLsExistInIS()) {
				migrateDefaultACLsToES();
			} else {
				prepareDefaultUsers();
				prepareDefaultGroups();
				prepareDefaultACLs();
			}

			// Runs after whichever branch ran, so IS users created by the sync or the defaults
			// also join the IS Everybody group.
			addEverybodyGroupToAllUsersPresentInIS();

			// The locale finder is fetched from the bean container on each call and initialized
			// only after user and group data is settled.
			UserLocaleFinder userLocaleFinder = (UserLocaleFinder) BeanConfigUtil
					.getInstance().getBean("userLocaleFinder");
			userLocaleFinder.initialize();

		} catch (Exception e) {
			LOG_RES.logger().error("0003.0066", e);
		}

	}

	/**
	 * Adds the Everybody group to all users present in IS
	 */
	private void addEverybodyGroupToAllUsersPresentInIS() {
		// A null enumeration from IS means there is nothing to add.
		@SuppressWarnings("unchecked")
		Enumeration<String> users = com.wm.app.b2b.server.UserManager.listUsers();
		if (users == null) {
			return;
		}
		// Without an IS Everybody group the whole membership pass is skipped.
		com.wm.app.b2b.server.Group everybodyGroup = com.wm.app.b2b.server.UserManager.getGroup("Everybody");
		if (everybodyGroup == null) {
			return;
		}
		com.wm.app.b2b.server.User user;
		while (users.hasMoreElements()) {
			String userId = users.nextElement();
			// Existing members are left alone. Ids whose IS user record cannot be loaded are
			// skipped rather than added.
			if (everybodyGroup.hasMember(userId)) {
				continue;
			}
			user = com.wm.app.b2b.server.UserManager.getUser(userId);
			if (user == null) {
				continue;
			}
			everybodyGroup.add(user);
		}

	}
	

	/**
	 * Creates Everybody group and default access profile if not exists for other users and groups as well apart from in built admin
	 */
	private void createEveryBodyGroupAndDefaultAccessProfile() throws Exception{
		// Everybody starts with Administrator as its only member, and the Default IS ACL group is
		// set to allow Everybody.
		createGroupIfNotExists("Everybody", "Administrator",STR_API_EVERYBODY_GROUP_DESC);
		createACLGroupIfNotExists("Default", "Everybody");
		if (accessProfileManager.get("Default") == null) {
			ArrayList<String> groupIds = new ArrayList<String>();
			groupIds.add("Everybody");
			createAccessProfileIfNotExists("Default", groupIds,
					Privilege.getEverybodyPrivilege(), STR_API_DEFAULT_ACL_DESC);
		}
		// Adds every stored user id missing from the stored Everybody group. For example, users
		// [Administrator, u1] against group ids [Administrator] adds u1. The updated flag means
		// one update call is made only when something changed.
		List<User> users = userManager.getAll();
		Group everyBodyGroup = groupManager.get("Everybody");
		boolean updated = false;
		for(User user:users){			
			if(!everyBodyGroup.getUserIds().contains(user.getId())){
				everyBodyGroup.getUserIds().add(user.getId());
				updated = true;
			}			
		}
		if(updated){
			groupManager.update(everyBodyGroup);
		}
	}

	/**
	 * An IS ACL group with this name marks an installation whose ACLs still live in IS and need
	 * migrating.
	 */
	private boolean areDefaultACLsExistInIS() {
		return ACLManager.getGroup("API-Gateway-Providers") != null;
	}

	/**
	 * A stored access profile with this name marks that profiles have already been moved into the
	 * store.
	 */
	private boolean areAccessProfilesMigratedToES() {
		return accessProfileManager.get("API-Gateway-Providers") != null;
	}

	/**
	 * Migrates the default access control groups like Administration,Providers and the Default one to Elasticsearch
	 */
	private void migrateDefaultACLsToES() {
		// Each ACL is migrated with a fixed privilege set. An ACL name with no matching IS ACL
		// group is skipped without error.
		migrateACL("Administrators",
				Privilege.getAdminPrivilege());
		migrateACL("API-Gateway-Providers",
				Privilege.getProviderPrivilege());
		migrateACL("Default",
				Privilege.getEverybodyPrivilege());
	}

	/**
	 * @param aclName - Access Profile Name
	 * @param privilege - Privileges Granted for the group
	 */
	private void migrateACL(String aclName, BitSet privilege) {
		// Reads the IS ACL's allow list and collects the group ids for the new stored profile.
		ACLGroup aclGroup = ACLManager.getGroup(aclName);
		if (aclGroup == null) {
			return;
		}
		Enumeration<?> allowList = aclGroup.getAllowList();
		ArrayList<String> groupIds = new ArrayList<String>();
		while (allowList.hasMoreElements()) {
			String grpName = (String) allowList.nextElement();

			if (grpName == null) {
				continue;
			} else {
				// Entries are trimmed and blanks dropped. Entries not starting with "local" are
				// kept as they are, with no group migration. Entries starting with "local" lose
				// everything up to the first slash, so "local/API-Gateway-Providers" becomes
				// "API-Gateway-Providers", and that group and its members are then copied into the
				// store.
				grpName = grpName.trim();
				if (grpName.isEmpty()) {
					continue;
				}
				else if (!grpName.startsWith("local")) {
					groupIds.add(grpName);
					continue;
				} else {
					int index = grpName.indexOf("/");
					if (index > 0) {
						grpName = grpName.substring(index + 1).trim();
					}
					groupIds.add(grpName);
					migrateGroup(grpName, aclName);
				}

			}
		}
		// The profile is written only when none of that name exists, with an empty description.
		createAccessProfileIfNotExists(aclName, groupIds, privilege, "");
	}

	/**
	 * @param grpName IS Group Name
	 * @param aclName Access Profile Name
	 */
	private void migrateGroup(String grpName, String aclName) {
		// A missing IS group only logs a warning with the group and ACL names, and nothing is
		// stored for it.
		com.wm.app.b2b.server.Group isGroup = com.wm.app.b2b.server.UserManager.getGroup(grpName);
		if (isGroup != null) {
			@SuppressWarnings("unchecked")
			Enumeration<String> users = isGroup
					.membership();
			User user=null;
			String userName = null;
			ArrayList<String> userIds = new ArrayList<String>();
			// Each member except the three built-in IS accounts becomes a stored local user built
			// from its IS record. Administrator is additionally flagged system-defined.
			while (users.hasMoreElements()) {
				userName = users.nextElement();
				// Skip the built-in IS users
				if (userName.equals("Default") || userName.equals("Developer")
						|| userName.equals("Replicator")) {
					continue;
				}
				userIds.add(userName);
				user = getUserTemplate(userName, "local");
				//When a new user with default admin login is encountered,
				//Update the SystemDefined Flag to prevent deleting the default Administrator
				if("Administrator".equals(userName)){
					user = new User.Builder(user).withSystemDefined(true).build();
				}
				userManager.getPersistenceHandler().saveEntity(
						user.getEntityId(), user);
			}
			// The group's user ids hold only the members that were not skipped. The three listed
			// group names are marked system-defined.
			Group group = getGroupTemplate(grpName, "local", userIds);
			//When Api Gateway Administrator or Api Gateway Provider or Everybody group encountered have to update the SystemDefined Flag to true
			if("API-Gateway-Administrators".equals(grpName) || "API-Gateway-Providers".equals(grpName) || "Everybody".equals(grpName)){
				group.setSystemDefined(true);
			}
			groupManager.getPersistenceHandler().saveEntity(group.getEntityId(),
					group);
		} else {
			LOG_RES.logger().warn(
					"0300.0170", new Object[] {grpName,aclName });
		}
	}

	/**
	 * Drops any prefix up to the first slash. Because the test is index > 0, a leading slash is
	 * kept. The result is used as both id and name.
	 */
	private Group getGroupTemplate(String groupName, String type,List<String> userIds) {		
		Group group=new Group();
		int index = groupName.indexOf("/");
		if (index > 0) {
			groupName = groupName.substring(index + 1).trim();
		}
		group.setId(groupName);
		group.setName(groupName);
		group.setOwner("Default");
		group.setType(type);
		// A null list leaves the group's own default user ids in place.
		if(userIds!=null){
			group.setUserIds(userIds);
		}
		return group;
	}

	/**
	 * Uses userId as id, login id and first name. When an IS user exists, its getPassword value is
	 * copied as the hashed password, along with its digest-auth flag. The type is applied last.
	 */
	private User getUserTemplate(String userId, String type) {	
		User user = new User.Builder().withActive(true).withId(userId).withLoginId(userId).withFirstName(userId)
					.withCaller("Default").build();
		
		@SuppressWarnings("deprecation")
		com.wm.app.b2b.server.User isUser = com.wm.app.b2b.server.UserManager.getUser(userId);
		if (isUser != null) {
			user = new User.Builder(user).withHashedPassword(isUser.getPassword())
					.withAllowDigestAuth(isUser.isAllowDigestAuth()).build();
		}
		user = new User.Builder(user).withType(type).build();
		return user;
	}

	/**
	 * API-Gateway-Providers gets no initial member, and the others start with Administrator.
	 * Everybody already exists from startup, so that call only acts if the IS group is missing.
	 */
	private void prepareDefaultGroups() throws Exception{
		createGroupIfNotExists("Administrators", "Administrator", STR_ADMINISTRATORS_GROUP_DESC);
		createGroupIfNotExists("API-Gateway-Administrators",
				"Administrator", STR_API_GATEWAY_ADMINISTRATORS_GROUP_DESC);
		createGroupIfNotExists("API-Gateway-Providers", null,
				STR_API_GATEWAY_PROVIDERS_GROUP_DESC);
		createGroupIfNotExists("Everybody","Administrator",STR_API_EVERYBODY_GROUP_DESC);
	}

	/**
	 * Only when no stored Administrator exists does it build one. The password is taken from the
	 * template's hidden password and the user is flagged system-defined.
	 */
	private void prepareDefaultUsers() throws Exception{
		userManager = (UserManager) BeanConfigUtil.getInstance().getBean(
				"userManager");
		User user = userManager.get("Administrator");
		if (user == null) {
			user = getUserTemplate("Administrator", "local");
			user = new User.Builder(user).withPassword(
					user.getHiddenPassword()).withSystemDefined(true).build();
			
			userManager.getPersistenceHandler().saveEntity(user.getEntityId(),
					user);
		}
	}

	/**
	 * Has three outcomes. If the stored group is missing, it builds a system-defined template,
	 * creates the IS group only if IS lacks it, and saves the stored entity. If the stored group
	 * exists but the IS group is missing, it creates the IS group and only traces a failure. If
	 * both exist, it does nothing. An IS create failure in the first case propagates before the
	 * store save.
	 */
	private void createGroupIfNotExists(String groupName, String user, String description) throws Exception{
		Group group = groupManager.get(groupName);
		ArrayList<String> userIds = null;
		if (group == null) {
			if (user != null) {
				userIds = new ArrayList<String>(1);
				userIds.add(user);
			}
			group = getGroupTemplate(groupName, "local", userIds);
			group.setDescription(description);
			group.setSystemDefined(true);
			com.wm.app.b2b.server.Group isGroup = com.wm.app.b2b.server.UserManager.getGroup(groupName);
			if (isGroup == null) {
				groupManager.getIsGroupManager().create(group);
				groupManager.getPersistenceHandler().saveEntity(group.getEntityId(),
						group);
			} else {
				groupManager.getPersistenceHandler().saveEntity(group.getEntityId(),
						group);
			}
		} else if (com.wm.app.b2b.server.UserManager.getGroup(groupName) == null) {
			LOG_RES.logger().traceString("IS Group with groupName "+groupName+" Null. Hence creating it on IS");
			try {
				groupManager.getIsGroupManager().create(group);	
			} catch (Exception e) {
				LOG_RES.logger().traceString("IS Group with groupName "+groupName+" creation failed. Reason "+e.getMessage());
			}
			
		}

	}

	/**
	 * Creates the default access profiles with the required privileges as part of post startup
	 */
	private void prepareDefaultACLs() throws Exception{
		// IS ACL groups are set up before the stored profiles so each ACL allows its IS group. The
		// Administrators profile covers two groups.
		createACLGroupIfNotExists("Administrators",
				"API-Gateway-Administrators");
		createACLGroupIfNotExists("API-Gateway-Providers",
				"API-Gateway-Providers");
		createACLGroupIfNotExists("Default",
				"Everybody");
		ArrayList<String> groupIds = new ArrayList<String>(3);
		groupIds.add("Administrators");
		groupIds.add("API-Gateway-Administrators");
		createAccessProfileIfNotExists("Administrators",
				groupIds, Privilege.getAdminPrivilege(),
				STR_ADMINISTRATORS_ACL_DESC); 
		groupIds = new ArrayList<String>(1);
		groupIds.add("API-Gateway-Providers");
		createAccessProfileIfNotExists("API-Gateway-Providers",
				groupIds, Privilege.getProviderPrivilege(),
				STR_API_GATEWAY_PROVIDERS_ACL_DESC);
		groupIds = new ArrayList<String>(1);
		groupIds.add("Everybody");
		createAccessProfileIfNotExists("Default",
				groupIds, Privilege.getEverybodyPrivilege(),
				STR_API_DEFAULT_ACL_DESC);
		// Persists the IS ACL changes made above.
		ACLManager.save();
	}

	/**
	 * Does nothing when a profile with this name already exists, so its groups, privileges and
	 * description are not updated.
	 */
	private void createAccessProfileIfNotExists(String aclName,
			List<String> groupIds, BitSet privilege, String description) {
		AccessProfile accessProfile = accessProfileManager.get(aclName);
		if (accessProfile == null) {
			accessProfile = new AccessProfile();
			accessProfile.setId(aclName);
			accessProfile.setName(aclName);
			accessProfile.setGroupIds(groupIds);
			accessProfile.setPrivilege(privilege);
			accessProfile.setSystemDefined(true);
			accessProfile.setDescription(description);
			accessProfileManager.getAccessProfilePersistenceHandler()
					.saveEntity(accessProfile.getEntityId(), accessProfile);
		}

	}

	/**
	 * @param aclName Access Profile Name
	 * @param groupName Group Name
	 */
	private void createACLGroupIfNotExists(String aclName, String groupName) {
		// For an existing ACL, a group counts as already allowed when an allow entry matches it
		// ignoring case or ends with it, so "local/Everybody" matches "Everybody". Otherwise the
		// IS group is added if it exists, or the step is traced and skipped.
		ACLGroup aclGroup = ACLManager.getGroup(aclName);
		groupName = groupName.trim();
		if (aclGroup != null) {
			if (groupName.isEmpty()) {
				return;
			}
			Enumeration<?> allowList = aclGroup.getAllowList();
			boolean isGroupExists = false;
			while (allowList.hasMoreElements()) {
				String grpName = (String) allowList.nextElement();
				if (grpName.equalsIgnoreCase(groupName) || grpName.endsWith(groupName)) {
					isGroupExists = true;
					break;
				}
			}
			if (!isGroupExists) {
				com.wm.app.b2b.server.Group group = com.wm.app.b2b.server.UserManager.getGroup(groupName);
				if (group != null) {
				aclGroup.addAllow(group);
				}
				else{
					LOG_RES.logger().traceString("Assignment of IS Group with groupName "+groupName+" permission skipped as group is not created at IS for "+ aclName);
					return;
				}
			}
			return;
		}
		// A new ACL gets an empty deny list, and a one-slot allow list filled with the IS group
		// when that group is found.
		com.wm.app.b2b.server.Group[] deny = new com.wm.app.b2b.server.Group[0];
		com.wm.app.b2b.server.Group[] allow = null;
		if (groupName.isEmpty()) {
			allow = new com.wm.app.b2b.server.Group[0];
		} else {
			allow = new com.wm.app.b2b.server.Group[1];
			com.wm.app.b2b.server.Group group = com.wm.app.b2b.server.UserManager.getGroup(groupName);
			if (group != null) {
				allow[0] = group;
			}
		}

		ACLManager.addGroup(aclName, allow, deny);
	}

	/**
	 * Loads every stored user through a get-all query and creates or updates the matching IS user
	 * by login id.
	 */
	private void syncUsers() throws Exception {
		Collection<User> allUsers = userManager.getPersistenceHandler()
				.getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
		if (allUsers == null || allUsers.isEmpty()) {
			
			return;
		}
		for (User user : allUsers) {
			String loginId = user.getLoginId();
			com.wm.app.b2b.server.User isUser = com.wm.app.b2b.server.UserManager.getUser(loginId);
			// The stored hashed password is passed on as the password for the IS create or update
			// call.
			user = new User.Builder(user).withPassword(
					user.getHashedPassword()).build();
			String isPasswordChangedAfterFirstLogin = "true";
			// Only Administrator reads the password-changed flag, from the "misc" configuration's
			// isUserPasswordChanged property. Every other user uses "true".
			if ("Administrator".equals(loginId)) {
				Configuration configuration=configurationManager.getConfiguration("misc");
				Map<String,Object> properties=configuration.getProperties();
				isPasswordChangedAfterFirstLogin = (String) properties.get("isUserPasswordChanged");
			}
			if (isUser == null) {
				userManager.getIsUserManager().create(user, true);
				continue;
			}
			// Existing IS users are updated, with the flag passed as true only when the value is
			// exactly "true".
			userManager.getIsUserManager().update(user, true, "true".equals(isPasswordChangedAfterFirstLogin));
			
		}
		// Saves IS user data once after the whole loop.
		com.wm.app.b2b.server.UserManager.save();

	}

	/**
	 * Matches stored groups to IS groups by name, creating the missing ones and updating the rest.
	 */
	private void syncGroups() throws Exception{
		List<Group> allGroups = groupManager.getAll();
		if (allGroups == null || allGroups.isEmpty()) {
			return;
		}

		for (Group group : allGroups) {
			com.wm.app.b2b.server.Group isGroup = com.wm.app.b2b.server.UserManager.getGroup(group
					.getName());
			if (isGroup == null) {
				groupManager.getIsGroupManager().create(group);
				continue;
			}
			groupManager.getIsGroupManager().update(group);
		}
	}

	/**
	 * Syncs the access groups
	 */
	private void syncAccessProfiles() throws Exception{
		// Loads every stored access profile and brings its IS ACL group and team admin in line
		// with it.
		Collection<AccessProfile> allACLS = accessProfileManager
				.getAccessProfilePersistenceHandler().getAllByQuery(
						GatewayQueryHelper.buildGetAllQuery());
		if (allACLS == null || allACLS.isEmpty()) {
			return;
		}
		for (AccessProfile acl : allACLS) {
			ACLGroup aclGroup = ACLManager.getGroup(acl.getName());
			// For a missing IS ACL group, the team admin is created first when one is set, then
			// the ACL itself.
			if (aclGroup == null) {
				if (acl.getTeamAdmin() != null) {
					accessProfileManager.createTeamAdmin(acl.getId(),
							acl.getTeamAdmin());
				}
				accessProfileManager.getIsAccessProfileManager().create(acl);

				continue;
			}
			// For an existing ACL, the team admin is updated when set or deleted when absent, then
			// the ACL is updated.
			if (acl.getTeamAdmin() != null) {
				accessProfileManager.updateTeamAdmin(acl.getId(),
						acl.getTeamAdmin());
			} else {
				accessProfileManager.deleteTeamAdmin(acl.getId());
			}
			accessProfileManager.getIsAccessProfileManager().update(acl);
		}

	}

}
