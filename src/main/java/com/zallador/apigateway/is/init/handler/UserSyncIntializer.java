/*
 * Keeps users who log in through the SAML login module in step with the gateway's own user, group
 * and access-profile stores and with the Integration Server's users, groups and ACLs. initialize
 * reads the shared SAML cache and registers this object as a login listener, so the login module
 * then calls one of the two onSuccessfulLogin overloads. The group-set overload creates or updates
 * the gateway user and diffs its stored group memberships against the mapped incoming groups. The
 * permission-bit overload fills in-memory user, group and profile caches, stores the SAML
 * assertion and schedules its periodic refresh, then syncs the IS user and writes an audit event.
 * Both processUserAndGroups overloads add a missing IS user, reconcile its groups and grant ACL
 * access.
 */
package com.zallador.apigateway.is.init.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.sso.GroupMapping;
import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.api.model.umc.Group;
import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.auth.saml.APIGatewaySamlLoginModule;
import com.zallador.apigateway.auth.saml.UserLoginListener;
import com.zallador.apigateway.cache.DefaultSmallUnboundedCache;
import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.manager.AccessProfileManager;
import com.zallador.apigateway.core.manager.GroupManager;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.apigateway.core.persistence.handlers.base.GatewayCacheFactory;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.is.managers.ISICAssertionManager;
import com.zallador.apigateway.is.managers.ISICManager;
import com.zallador.apigateway.is.util.ISThreadLocal;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.utils.Utils;
import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

public class UserSyncIntializer implements Initializer, UserLoginListener {

	private static final PGLoggingResources logRes = new PGLoggingResources(UserSyncIntializer.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	/**
	 * Groups keyed by access profile id; only the permission-bit login path fills it, and each
	 * entry lives only in this instance's memory.
	 */
	private GatewayCache<String, Group> groupCache = (GatewayCache) new DefaultSmallUnboundedCache();
	/**
	 * Set in initialize; if getSamlCache throws, addListener is skipped too, so no login callback
	 * reaches code that uses this field.
	 */
	private GatewayCache<String, String> samlCache;
	/**
	 * A daemon timer, so it does not keep the JVM alive; its single thread runs every user's
	 * refresh task one after another.
	 */
	private final Timer samlRefreshTimer = new Timer(true);
	

	/**
	 * Both managers are looked up when the class loads, so the bean config must already hold them
	 * by then.
	 */
	private static AccessProfileManager accessMgr = (AccessProfileManager) BeanConfigUtil.getInstance()
			.getBean("accessProfileManager");
	private static GroupManager groupMgr = (GroupManager) BeanConfigUtil.getInstance().getBean("groupManager");
	private static final String GROUP_EVERYBODY = "Everybody";
	private static final String XML_PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	private static final String EMPTY_STRING = "";
	private static final String NEWLINE = "\n";

	@Override
	public void initialize() throws RuntimeException {
		// Failure is only logged; the initializer still completes, just without receiving login
		// events.
		try {
			samlCache = ISICManager.getInstance().getSamlCache();
			APIGatewaySamlLoginModule.addListener(this);
		} catch (Exception ex) {
			logRes.logger().error("Registering to the login module failed: {0} ", new Object[] { ex.getMessage() }, ex);
		}
	}

	/**
	 * The login id serves as both id and login id, and the email list always has one element,
	 * which is null when the attribute is absent.
	 */
	private User getUserTemplate(Map<String, String> userAttributes) {
		String loginId = userAttributes.get(UserLoginListener.UserAttribute.userName.toString());
		User user = new User.Builder().withId(loginId).withLoginId(loginId)
				.withFirstName(userAttributes.get(UserLoginListener.UserAttribute.firstName.toString()))
				.withLastName(userAttributes.get(UserLoginListener.UserAttribute.lastName.toString()))
				.withEmailAddresses(Arrays.asList(
						new String[] { userAttributes.get(UserLoginListener.UserAttribute.email.toString()) }))
				.build();
		return user;
	}

	private Group getGroupTemplate(String grpID, String grpName) {
		Group group = new Group();
		group.setId(grpID);
		group.setName(grpName);
		return group;
	}

	private AccessProfile getAccessProfileTemplate(String aprofileID, String aprofileName) {
		AccessProfile profile = new AccessProfile();
		profile.setId(aprofileID);
		profile.setName(aprofileName);
		return profile;
	}

	/**
	 * A user already in the cache is removed from every cached group before being rewritten, so a
	 * repeat login does not leave it listed under its previous access profile.
	 */
	private void handleUser(Map<String, String> userAttributes) {
		String userId = userAttributes.get(UserLoginListener.UserAttribute.userName.toString());
		if (userId != null) {
			User user = getUserCache().read(userId);
			if (user != null) {
				getUserCache().remove(userId);
				deleteUserFromExistingGroup(userId, groupCache);
			}
			user = getUserTemplate(userAttributes);
			getUserCache().write(userId, user);
		}
	}

	/**
	 * The check and the write are atomic under this lock, so a refresh is scheduled only while the
	 * user has no cached assertion; refreshSAML locks the same monitor, which Java allows
	 * re-entrantly.
	 */
	private void handleSAML(Map<String, String> userAttributes, String userID) {
		String assertion = userAttributes.get(UserLoginListener.UserAttribute.saml.toString());
		if (assertion != null) {
			synchronized (this) {
				if (samlCache.read(userID) == null) {
					refreshSAML(userID);
				}
				samlCache.write(userID, assertion);
			}
		}
	}

	public void onSuccessfulLogin(Map<String, String> userAttributes, Set<String> groups, String password) throws Exception {
		if (userAttributes == null || userAttributes.isEmpty()) {
			logRes.logger().debugString("userAttributes is null or empty");
			return;
		}
		String userId = userAttributes.get(UserLoginListener.UserAttribute.userName.toString());
		logRes.logger().infoString("Login initiated for user : " + userId);
		// Logins that carry no user name end here without touching any store.
		if (CollectionUtils.eitherNullOrEmpty(userId)) {
			logRes.logger().debugString("userId is empty in onSuccessfulLogin");
			return;
		}

		// This fixed technical user skips the gateway user store and is given one IS group and one
		// ACL with the same name.
		if ("GatewayInternalTechnicalUser".equals(userId)) {
			HashSet<String> isGroupsSet = new HashSet<>();
			isGroupsSet.add("API-Gateway-Providers");
			HashSet<String> accessProfilesSet = new HashSet<>();
			accessProfilesSet.add("API-Gateway-Providers");

			try {
				processUserAndGroups(isGroupsSet, userId, accessProfilesSet);
				return;
			} catch (Exception exception) {
				logRes.logger().errorString("Error while trying to login as GatewayInternalTechnicalUser ");
				logRes.logger().errorStackTrace(exception.getMessage(), exception);
				// Rethrown so the login itself fails.
				throw exception;
			}
		}

		UserManager userManager = (UserManager) BeanConfigUtil.getInstance().getBean("userManager");
		User existingSSOUser = userManager.getUserFromLoginId(userId);
		// The incoming user always gets a fresh UUID id, but for an existing user the stored id is
		// kept, so group membership stays keyed to a stable id.
		User incomingSSOUser = buildSSOUser(userAttributes);
		User createdUpdatedUser;
		if (null == existingSSOUser) {
			logRes.logger().infoString(
					"SSO user : " + userId + " not present in APIGateway.So going to create new SSO user");
			try {
				userManager.create(incomingSSOUser);
				createdUpdatedUser = incomingSSOUser;
			} catch (Exception exception) {
				logRes.logger()
						.errorString((ILogger.LazyDebugString) () -> "Error while creating user : " + userId);
				logRes.logger().errorStackTrace(exception.getMessage(), exception);
				throw exception;
			}
		} else {
			createdUpdatedUser = existingSSOUser;
			// Only first name, last name and email list are compared; other changes are not
			// written back.
			if (isUserUpdated(existingSSOUser, incomingSSOUser)) {
				logRes.logger()
						.debugString(() -> "User profile has been updated for userId: " + userId);

				User.Builder builder = new User.Builder(existingSSOUser);
				builder.withFirstName(incomingSSOUser.getFirstName());
				builder.withLastName(incomingSSOUser.getLastName());
				builder.withEmailAddresses(new ArrayList<String>(incomingSSOUser.getEmailAddresses()));

				try {
					userManager.update(builder.build());
				} catch (Exception exception) {
					logRes.logger()
							.errorString((ILogger.LazyDebugString) () -> "Error while updating user : " + userId);
					logRes.logger().errorStackTrace(exception.getMessage(), exception);
				}
			}
		}

		// An IS user of the same login id is re-enabled on every login.
		if (com.wm.app.b2b.server.UserManager.getUser(createdUpdatedUser.getLoginId()) != null) {
			com.wm.app.b2b.server.UserManager.getUser(createdUpdatedUser.getLoginId()).setEnabled(true);
		}
		// Scans all groups to collect the names of those whose user id list contains this user.
		Set<String> existingGroupForUser = new HashSet<>();
		List<Group> groupList = groupMgr.getAll();
		for (Group item : groupList) {
			List<String> userIdList = item.getUserIds();

			if (CollectionUtils.eitherNullOrEmpty(userIdList) || !userIdList.contains(createdUpdatedUser.getId()))
				continue;
			existingGroupForUser.add(item.getName());
		}

		// Everybody is added on every login whatever the mapping says, and both loops below skip
		// it, so it is never removed.
		addUserIdToGroup(createdUpdatedUser.getId(), GROUP_EVERYBODY);

		Set<String> mappedGroups = mapGroups(groups);

		// Example: existing {A, B, Everybody} and mapped {B, C} give delete {A, Everybody} and new
		// {C}; Everybody is skipped, the user leaves A, joins C and stays in B.
		Set<String> deleteGroups = new HashSet<>(existingGroupForUser);
		Set<String> newGroups = new HashSet<>(mappedGroups);
		deleteGroups.removeAll(mappedGroups);
		newGroups.removeAll(existingGroupForUser);

		for (String item : deleteGroups) {
			if (GROUP_EVERYBODY.equals(item))
				continue;
			// The name came from the scan above, so the group is expected to still exist here.
			Group group = groupMgr.getGroupFromName(item);
			group.getUserIds().remove(createdUpdatedUser.getId());
			try {
				groupMgr.update(group);
			} catch (Exception exception) {
				logRes.logger()
						.errorString(
								(ILogger.LazyDebugString) () -> "Error while removing user id " + createdUpdatedUser
										.getId() + " from group : " + group.getId());
				logRes.logger().debugStackTrace(exception.getMessage(), exception);
			}
		}

		for (String item : newGroups) {
			if (GROUP_EVERYBODY.equals(item))
				continue;
			addUserIdToGroup(createdUpdatedUser.getId(), item);
		}
	}


    /**
     * A null on either side counts as changed; otherwise the two name fields and the email lists
     * are compared with Objects.equals.
     */
    public boolean isUserUpdated(User existingSSOUser, User incomingSSOUser) {

        if (existingSSOUser == null || incomingSSOUser == null) {
            return true;
        }

        return !Objects.equals(existingSSOUser.getFirstName(), incomingSSOUser.getFirstName()) ||
                !Objects.equals(existingSSOUser.getLastName(), incomingSSOUser.getLastName()) ||
                !Objects.equals(existingSSOUser.getEmailAddresses(), incomingSSOUser.getEmailAddresses());

    }
	
	/**
	 * Incoming names without a mapping pass through unchanged: with {admins, devs} and a map
	 * admins→Admins the result is {Admins, devs}. An empty input, a missing property or any
	 * failure returns what has been built so far, often empty, which makes the caller remove the
	 * user from every group except Everybody.
	 */
	public Set<String> mapGroups(Set<String> groups) {
		Set<String> result = new HashSet<>();

		if (CollectionUtils.isEmpty(groups)) {
			return result;
		}

		try {
			Object object = Utils.getConfigurationPropertyValue("samlsso", "groupMapping");
			if (object == null) {
				return result;
			}
			ObjectMapper objectMapper = new ObjectMapper();
			GroupMapping groupMapping = objectMapper.convertValue(object, GroupMapping.class);
			for (String item : groups) {
				if (groupMapping.getAttributeToGroupMap() == null || groupMapping.getAttributeToGroupMap().get(item) == null) {
					result.add(item);
				} else {
					result.add(groupMapping.getAttributeToGroupMap().get(item));
				}
			}
			return result;
		} catch (Exception exception) {
			logRes.logger().errorString("Error while fetching the SSO GroupMapping property");
			logRes.logger().debugStackTrace(exception.getMessage(), exception);
			return result;
		}
	}

	/**
	 * A missing group is skipped with only a debug message, and any error is logged rather than
	 * thrown, so one failed group does not stop the login.
	 */
	public void addUserIdToGroup(String userId, String groupName) {
		try {
			Group group = groupMgr.getGroupFromName(groupName);

			if (group == null) {
				logRes.logger()
						.debugString(() -> "Cannot add user : " + userId + " to group groupName : " + groupName
								+ " as the group doesn't exist in APIGateway");
				return;
			}

			if (group.getUserIds() == null) {

				List<String> newUserIdList = new ArrayList<>();
				newUserIdList.add(userId);
				group.setUserIds(newUserIdList);
			} else {
				List<String> userIdList = group.getUserIds();
				// The id is appended and then duplicates are dropped with distinct, which keeps
				// first-seen order, so a repeat call leaves one entry.
				userIdList.add(userId);
				List<String> userIdListWithoutDuplicates = userIdList.stream().distinct()
						.collect(Collectors.toList());

				group.setUserIds(userIdListWithoutDuplicates);
			}
			groupMgr.update(group);
		} catch (Exception exception) {
			logRes.logger()
					.errorString(
							(ILogger.LazyDebugString) () -> "Error while adding user userId : " + userId + " to group groupName : "
									+ groupName);
			logRes.logger().debugStackTrace(exception.getMessage(), exception);
		}
	}

	/**
	 * Blank attributes leave their fields unset instead of empty, and every call makes a new UUID
	 * id, so the result is only used as-is when creating a user.
	 */
	public User buildSSOUser(Map<String, String> userAttributes) {
		User.Builder builder = new User.Builder()
				.withId(PGUuidStringGenerator.generate())
				.withActive(true)
				.withType("SSO");

		String loginId = userAttributes.get(UserLoginListener.UserAttribute.userName.toString());
		if (!CollectionUtils.isBlank(loginId)) {
			builder.withLoginId(loginId);
		}

		String firstName = userAttributes.get(UserLoginListener.UserAttribute.firstName.toString());
		if (!CollectionUtils.isBlank(firstName)) {
			builder.withFirstName(firstName);
		}

		String lastName = userAttributes.get(UserLoginListener.UserAttribute.lastName.toString());
		if (!CollectionUtils.isBlank(lastName)) {
			builder.withLastName(lastName);
		}

		String emailAddress = userAttributes.get(UserLoginListener.UserAttribute.email.toString());
		if (!CollectionUtils.isBlank(emailAddress)) {
			List<String> email = new ArrayList<>();
			email.add(emailAddress);
			builder.withEmailAddresses(email);
		}

		return builder.build();
	}
	
	public void onSuccessfulLogin(Map<String, String> userAttributes, String permissionBit, String password) throws Exception {

		handleUser(userAttributes);

		String userId = userAttributes.get(UserLoginListener.UserAttribute.userName.toString());
		// The accessProfileId attribute wins; otherwise the permission bit string itself becomes
		// the id and name of both the group and the access profile.
		String accessProfileID = userAttributes.get(UserLoginListener.UserAttribute.accessProfileId.toString());
		if (accessProfileID == null) {
			accessProfileID = permissionBit;
		}

		// The password is stored in a thread local for the rest of this thread's processing.
		ISThreadLocal.set(password);
		// Since handleUser already removed the user from all cached groups, appending here leaves
		// one entry per login.
		Group group = groupCache.read(accessProfileID);
		if (group != null) {
			group.getUserIds().add(userId);
		} else {
			group = getGroupTemplate(accessProfileID, accessProfileID);
			group.getUserIds().add(userId);
			groupCache.write(accessProfileID, group);
		}

		AccessProfile profile = accessMgr.get(accessProfileID);
		if (profile != null) {
			List<String> groups = profile.getGroupIds();
			// The profile always lists its own id among its group ids.
			if (!groups.contains(accessProfileID)) {
				groups.add(accessProfileID);
			}
		} else {
			profile = getAccessProfileTemplate(accessProfileID, accessProfileID);
			profile.getGroupIds().add(accessProfileID);
		}
		// Privileges always come from permissionBit, even when the profile id came from the
		// attribute.
		setAccess(profile, permissionBit);
		accessMgr.putInCache(accessProfileID, profile);

		HashSet<String> isgroups = new HashSet<>(1);
		isgroups.add(accessProfileID);
		handleSAML(userAttributes, userId);

		// No access profiles are passed, so addGroups gives each group an ACL of the same name.
		processUserAndGroups(isgroups, userId);
		InvokeState invokeState = InvokeState.getCurrentState();
		// The invoke state switches to the Administrator user, and the audit event below is
		// created under that user.
		invokeState.setUser(com.wm.app.b2b.server.UserManager.getUser("Administrator"));
		JsonObject payload = new JsonObject();
		payload.addProperty("user", userId);
		CoreUtils.createAuditlogEvent("ic_apigw_ssnid",
			AuditlogObjectType.USER_MANAGEMENT.name(),
			payload.toString(),
			AuditlogActionType.LOGIN.name(),
			AuditlogEventStatus.SUCCESS,
			"User logged in successfully");
	}

	/**
	 * Works on the cached Group objects in place, so nothing needs writing back to the cache.
	 */
	private void deleteUserFromExistingGroup(String userName, GatewayCache<String, Group> groupCache) {
		for (String key : groupCache.keys()) {
			Group group = groupCache.read(key);
			if (group.getUserIds().contains(userName)) {
				group.getUserIds().remove(userName);
			}
		}
	}

	/**
	 * Each '1' at position i sets bit i and any other character leaves it clear: "1010" sets bits
	 * 0 and 2, and null gives an empty set. The 64 is only an initial size; longer strings grow
	 * the set.
	 */
	private BitSet getStringAsBitSet(String privilege) {
		BitSet bitSet = new BitSet(64);
		if (privilege != null) {
			for (int i = 0; i < privilege.length(); i++) {
				if ('1' == privilege.charAt(i)) {
					bitSet.set(i);
				}
			}
		}
		return bitSet;
	}

	private void setAccess(AccessProfile profile, String permissionSet) {
		profile.setPrivilege(getStringAsBitSet(permissionSet));
	}

	/**
	 * A new IS user gets every listed group; an existing one has its groups reconciled against the
	 * list.
	 */
	protected void processUserAndGroups(HashSet<String> isgroups, String userId, HashSet<String> accessProfiles) throws Exception {
		com.wm.app.b2b.server.User user = com.wm.app.b2b.server.UserManager.getUser(userId);
		// user is not there in IS, add in memory
		if (user == null) {
			// Creating User in IS
			user = com.wm.app.b2b.server.UserManager.addUser(userId);
			// Adding Groups for user in IS
			addGroups(user, isgroups, accessProfiles);
			JournalLogger.logDebugPlus(9999, 12, new String[] { "Creating in-memory user " + user.getName() });
		} else {
			// Updating the groups
			updateGroups(user, isgroups, accessProfiles);
		}
	}

	protected void processUserAndGroups(HashSet<String> isgroups, String userId) throws Exception {
		processUserAndGroups(isgroups, userId, null);
	}

	/**
	 * Kept groups are removed from isgroups, so only groups the user lacks reach addGroups; the
	 * caller's set is changed. Example: membership {Everybody, X, Y} and isgroups {Y, Z} drop X,
	 * keep Y and add Z.
	 */
	private void updateGroups(com.wm.app.b2b.server.User user, HashSet<String> isgroups, HashSet<String> accessProfiles) throws Exception {
		Enumeration<String> membership = user.membership();
		for (; membership.hasMoreElements();) {
			String groupName = membership.nextElement();

			// Everybody membership is never removed here.
			if ("Everybody".equalsIgnoreCase(groupName))
				continue;

			if (isgroups.contains(groupName))
			{
				isgroups.remove(groupName);
			} else {
				com.wm.app.b2b.server.Group group = com.wm.app.b2b.server.UserManager.getGroup(groupName);
				if (group != null) {
					group.remove(user);
					JournalLogger.logDebugPlus(9999, 12, new String[] { "Removing " + user.getName() + " from " + groupName });
				}
			}
		}
		addGroups(user, isgroups, accessProfiles);
	}

	/**
	 * Missing IS groups are created before the user joins them.
	 */
	private void addGroups(com.wm.app.b2b.server.User user, HashSet<String> isgroups, HashSet<String> accessProfiles) throws Exception {
		Iterator<String> groups = isgroups.iterator();
		com.wm.app.b2b.server.Group group = null;
		HashSet<com.wm.app.b2b.server.Group> groupsSet = new HashSet<>();
		for (String grpName = null; groups.hasNext();) {
			grpName = groups.next();
			group = com.wm.app.b2b.server.UserManager.getGroup(grpName);
			if (group == null) {
				JournalLogger.logInfo(9999, 12, new String[] { "Group " + grpName + " is missing. Creating new one" });
				group = com.wm.app.b2b.server.UserManager.addGroup(grpName);
			}

			user.add(group);
			JournalLogger.logDebugPlus(9999, 12, new String[] { "Making " + user.getName() + " part of " + grpName });
			// Without access profiles each group gets an ACL of its own name; with them, groups
			// are collected and allowed on each named ACL below.
			if (accessProfiles == null) {
				addGroupToAcl(group);
			} else {
				groupsSet.add(group);
			}
		}

		if (!groupsSet.isEmpty() && accessProfiles != null) {
			String accessProfile = null;
			for (Iterator<String> accessprofilesIte = accessProfiles.iterator(); accessprofilesIte.hasNext();) {
				accessProfile = accessprofilesIte.next();
				addToACL(groupsSet, accessProfile);
			}
		}
	}

	/**
	 * An ACL that does not exist is left alone; groups are only added to ACLs already present, and
	 * only when not already allowed.
	 */
	private void addToACL(HashSet<com.wm.app.b2b.server.Group> groupsSet, String accessProfile) {
		ACLGroup aclGroup = ACLManager.getGroup(accessProfile);
		Iterator<com.wm.app.b2b.server.Group> groupsIte = groupsSet.iterator();
		com.wm.app.b2b.server.Group group = null;
		while (groupsIte.hasNext()) {
			group = groupsIte.next();
			if (aclGroup != null && !aclGroup.allows(group)) {
				aclGroup.addAllow(group);
			}
		}
	}

	/**
	 * An existing ACL of the same name gains this group if needed; otherwise a new ACL is created
	 * whose allow list holds only this group and whose third constructor argument is null.
	 */
	private void addGroupToAcl(com.wm.app.b2b.server.Group group) {
		String grpName = group.getName();
		ACLGroup aclGroup = ACLManager.getGroup(grpName);
		if (aclGroup != null) {
			if (!aclGroup.allows(group)) {
				aclGroup.addAllow(group);
			}
		} else {
			com.wm.app.b2b.server.Group[] allowedGroups = new com.wm.app.b2b.server.Group[1];
			allowedGroups[0] = group;
			aclGroup = new ACLGroup(grpName, allowedGroups, null);
			ACLManager.addGroup(aclGroup);
		}
	}

	/**
	 * Each call schedules a task for one user on the shared timer. The first refresh runs after
	 * 300000 ms and later ones every 600000 ms. A null assertion only logs, and the task keeps
	 * running. Any exception is logged, and the task tries again at the next period.
	 */
	private synchronized void refreshSAML(String userID) {
		final Timer loginTimer = samlRefreshTimer;
		final String user = userID;
		// first refresh after 5 minutes, then every 10 minutes
		loginTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					// A logger is built per run; failures below go through the shared class logger
					// instead.
					PGLoggingResources log = new PGLoggingResources(UserSyncIntializer.class,
							ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
					ISICAssertionManager manager = ISICAssertionManager.getInstance();
					String assertion = manager.getSAMLAssertion(user);
					if (assertion != null) {
						log.logger().traceString("Refresh SAML token is success for user: " + user);
						// A refreshed assertion overwrites the cached one after its prolog and
						// first newline are removed.
						samlCache.write(user, sanitizeAssertion(assertion));
					} else {
						log.logger().traceString("Refresh SAML token is failed for user: " + user);
					}
				} catch (Exception e) {
					logRes.logger().errorString("Refresh SAML token failed for user: " + user);
					logRes.logger().errorStackTrace(e.getMessage(), e);
				}
			}
		}, 300000L, 600000L);
	}

	/**
	 * Removes every exact copy of the prolog string, then the first newline anywhere: "<?xml
	 * …?>\n<Assertion>…" becomes "<Assertion>…". A string with no prolog still loses its first
	 * newline.
	 */
	private String sanitizeAssertion(String assertion) {
		assertion = assertion.replace(XML_PROLOG, EMPTY_STRING);
		return assertion.replaceFirst(NEWLINE, EMPTY_STRING);
	}

	/**
	 * Looked up through the factory on each call rather than held in a field.
	 */
	private GatewayCache<String, User> getUserCache() {
		return GatewayCacheFactory.getInstance().getCache(GatewayEntityType.USERS);
	}

}
