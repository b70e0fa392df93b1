/*
 * Decides what the current Integration Server user may do in the gateway by matching server ACLs
 * to gateway access profiles and ORing together the privilege bits of each profile whose ACL
 * allows the user. The merged BitSet then answers checks by privilege index, by full coverage for
 * admin status, or by action name, where a clear bit throws AuthorizationException. Privilege sets
 * also convert to and from strings in which character i stands for bit i. No state is kept between
 * calls, and each check rebuilds the profile map.
 */
package com.zallador.apigateway.is.util;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.api.model.umc.Privilege;
import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.apigateway.core.manager.AccessProfileManager;
import com.zallador.apigateway.core.persistence.handlers.base.GatewayCacheFactory;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.AuthFilter;
import com.zallador.pg.security.AuthorizationException;
import com.zallador.pg.security.MethodType;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.util.JournalLogger;

import java.util.BitSet;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UMCUtil {
	private static final char ZERO_BIT = '0';
	private static final char ONE_BIT = '1';
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(AuthFilter.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	public static final String STR_ACLS = "acls";
	public static final String API_GATEWAY_ADMINISTRATORS = "API-Gateway-Administrators";

	/**
	 * Walks every ACL group key, keeps the names of ACLs that allow the user, and ORs in the bits
	 * of the profile with the same name. The map gets two entries: STR_ACLS holds the Set's
	 * toString form, such as "[Default]", and "privilege" holds the merged bits as a string of '0'
	 * and '1'.
	 */
	public static Map<String, String> getApplicableACLAndPrivileges(User currentUser) {
		Map<String, String> aclMap = new HashMap<>();
		Enumeration<String> groupKeys = ACLManager.groupKeys();
		Set<String> aclSet = new HashSet<>();
		BitSet privilege = new BitSet(64);
		HashMap<String, AccessProfile> profileMap = getAccessPrivilegeMap();
		while (groupKeys.hasMoreElements()) {
			String aclName = groupKeys.nextElement();
			if (ACLManager.allow(aclName, currentUser)) {
				aclSet.add(aclName);
				AccessProfile accessProfile = profileMap.get(aclName);
				if (accessProfile != null && accessProfile.getName().equals(aclName)) {
					BitSet priv = accessProfile.getPrivilege();
					if (priv != null)
						privilege.or(priv);
				}
			}
		}
		aclMap.put(STR_ACLS, aclSet.toString());
		aclMap.put("privilege", getBitSetAsString(privilege));
		return aclMap;
	}

	/**
	 * Does the same merge without collecting ACL names. A user who matches no profile gets an
	 * empty BitSet, so every get on it returns false.
	 */
	public static BitSet getApplicablePrivileges(User currentUser) {
		Enumeration<String> groupKeys = ACLManager.groupKeys();
		BitSet privilege = new BitSet(64);
		HashMap<String, AccessProfile> profileMap = getAccessPrivilegeMap();

		while (groupKeys.hasMoreElements()) {
			String aclName = groupKeys.nextElement();
			if (ACLManager.allow(aclName, currentUser)) {
				AccessProfile accessProfile = profileMap.get(aclName);
				if (accessProfile != null && accessProfile.getName().equals(aclName)) {
					BitSet priv = accessProfile.getPrivilege();
					if (priv != null)
						privilege.or(priv);
				}
			}
		}
		return privilege;
	}

	/**
	 * Reads profiles straight from the accessProfileManager bean. Any profile whose ACL allows the
	 * user counts toward privilegeExist, even one with no privilege bits.
	 */
	public static boolean isAuthorizedUser(User currentUser, List<String> allowedPrivileges) {
		BitSet privilege = new BitSet(64);
		boolean privilegeExist = false;
		boolean restrictLoginForUsersInDefaultTeam = false;
		
		IConfigurationManager configuration = 
				(IConfigurationManager) ConfigProvider.getInstance().getBeanProvider().
				getBean("configManager");
		
		// get configuration
		Configuration accConfig = configuration.getConfiguration("accountLockSettings");
		
		
		// The flag stays false unless accountLockSettings holds a non-blank
		// restrictLoginForUsersInDefaultTeam, and Boolean.parseBoolean turns any text but a
		// case-insensitive "true" into false.
		if (accConfig != null && accConfig.getProperties() != null && 
				!CollectionUtils.isBlank((String) accConfig.getProperties().get("restrictLoginForUsersInDefaultTeam"))) {
			restrictLoginForUsersInDefaultTeam = Boolean.parseBoolean((String) accConfig.getProperties().
					get("restrictLoginForUsersInDefaultTeam"));

		}
		AccessProfileManager accessProfileManager = ((AccessProfileManager)BeanConfigUtil.getInstance().getBean("accessProfileManager"));

		for (AccessProfile accessProfile : accessProfileManager.getAll()) {
			// With the flag on, the profile whose id is "Default" in any case is skipped, so that
			// team alone neither grants bits nor sets privilegeExist.
			if (ACLManager.allow(accessProfile.getName(), currentUser) && (!restrictLoginForUsersInDefaultTeam||!"Default".equalsIgnoreCase(accessProfile.getId()))) {
				BitSet priv = accessProfile.getPrivilege();
				if (priv != null)
					privilege.or(priv);
				privilegeExist = true;
			}
		}
		if(allowedPrivileges.isEmpty()) {
			return privilegeExist;
		}
		boolean isAllowed = false;
		// Each entry is a decimal bit index, and the first set bit wins. For example, merged bits
		// {1, 4} with ["2", "4"] return true at "4". A non-numeric entry makes Integer.parseInt
		// throw NumberFormatException.
		for (String allowedPrivilege : allowedPrivileges) {
			isAllowed = privilege.get(Integer.parseInt(allowedPrivilege));
			if (isAllowed) {
				break;
			}
		}
		return isAllowed;
	}

	public static boolean isAdminUser(User currentUser) {
		if (currentUser == null)
			return false;
		if (currentUser.isAdministrator())
			return true;
		if (currentUser.membershipNames().contains(API_GATEWAY_ADMINISTRATORS))
			return true;
		BitSet userPrivilege = getApplicablePrivileges(currentUser);
		// Holding every known privilege counts as admin
		for (int i = 0; i < Privilege.getPrivilegeIndexMap().size(); i++) {
			// Tests bits 0 through the size of Privilege's index map minus one. With an empty map
			// the loop never runs and the method returns true.
			if (!userPrivilege.get(i))
				return false;
		}
		return true;
	}

	/**
	 * Fills the map from the ACCESS_PROFILES cache and then from accessProfileManager. When a name
	 * is found in both, the manager's profile replaces the cached one.
	 */
	private static HashMap<String, AccessProfile> getAccessPrivilegeMap() {
		AccessProfileManager accessProfileManager = ((AccessProfileManager)BeanConfigUtil.getInstance().getBean("accessProfileManager"));
		HashMap<String, AccessProfile> profileMap = new HashMap<String, AccessProfile>();
		GatewayCache<String, AccessProfile> cache = GatewayCacheFactory.getInstance().getCache(GatewayEntityType.ACCESS_PROFILES);
		
		Collection<String> keys = cache.keys();
		AccessProfile profile = null;

		for (String key : keys) {
			profile = cache.read(key);
			profileMap.put(profile.getName(), profile);

		}
		Collection<AccessProfile> accessProfiles = accessProfileManager.getAll();
		for (AccessProfile accessProfile : accessProfiles) {
			profileMap.put(accessProfile.getName(), accessProfile);
		}
		return profileMap;
	}

	/**
	 * Writes bit i as character i up to BitSet.length(), the highest set bit plus one, so trailing
	 * clear bits are dropped. Bits {0, 2} give "101", and an empty set gives an empty string.
	 */
	public static String getBitSetAsString(BitSet bitSet) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bitSet.length(); i++) {
			if (bitSet.get(i)) {
				builder.append(ONE_BIT);
			} else {
				builder.append(ZERO_BIT);
			}
		}
		return builder.toString();
	}

	/**
	 * Sets bit i for each '1' at position i and leaves every other character clear, and null
	 * yields an empty set. "1010" gives bits {0, 2}, which getBitSetAsString writes back as "101".
	 */
	public static BitSet getStringAsBitSet(String privilege) {
		BitSet bitSet = new BitSet(64);
		if (privilege != null) {
			for (int i = 0; i < privilege.length(); i++) {
				if (ONE_BIT == privilege.charAt(i)) {
					bitSet.set(i);
				}
			}
		}
		return bitSet;
	}

	/**
	 * Throws when the bit at the index Privilege returns for the action is clear. The localized
	 * message names the user, the method type and the resource.
	 */
	public static void authorize(String action, MethodType methodType, String resource) throws AuthorizationException {
		User user = InvokeState.getCurrentUser();
		BitSet bitSet = getApplicablePrivileges(user);
		boolean canPerform = bitSet.get(Privilege.getIndexByPrivilegeName(action));
		if (!canPerform) {
			LocalizedMessage msg = LOG_RES.newMessage("0300.0006", user.getName(), methodType.name(), resource);
			throw new AuthorizationException(msg.getMessage());
		}
	}

	/**
	 * Passes when the bit of at least one action is set and otherwise throws the same error as the
	 * single-action form. An empty action list passes.
	 */
	public static void authorize(List<String> actions, MethodType methodType, String resource) throws AuthorizationException {
		User user = InvokeState.getCurrentUser();
		BitSet bitSet = getApplicablePrivileges(user);
		boolean canPerform = false;
		if (CollectionUtils.isEmpty(actions)) {
			return;
		}
		for (String action : actions) {
			canPerform = canPerform || bitSet.get(Privilege.getIndexByPrivilegeName(action));
			if (canPerform) {
				break;
			}
		}
		if (!canPerform) {
			LocalizedMessage msg = LOG_RES.newMessage("0300.0006", user.getName(), methodType.name(), resource);
			throw new AuthorizationException(msg.getMessage());
		}
	}

	/**
	 * Logs an info entry to the server journal, then looks up the user named "Administrator"
	 * through UserManager.
	 */
	public static User createTemporaryPrevilegedUser(String userId) {
		 // Sync tasks run as the default administrator; userId is not used
		JournalLogger.logInfo(9999, 12, new String[] {"Cluster notification: Using default Admin user to perform sync task"});
		return UserManager.getUser("Administrator");
	}

}
