/*
 * Maps access profiles onto server ACL groups. create builds an allow list from the profile's
 * group ids plus the entries of a companion ACL named "teamAdminAccessProfile" followed by the
 * profile id. It then registers an ACL under the profile name with an empty deny list. update
 * empties that ACL's allow list and rebuilds it the same way, and delete drops the ACL. Every
 * create, update and delete path ends with ACLManager.save() so the change is written.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.core.manager.GroupManager;
import com.zallador.apigateway.core.umc.ISAccessProfileManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class ISAccessProfileManagerImpl implements ISAccessProfileManager {

	private GroupManager groupManager;
	{
		// Runs in an instance initializer, so each instance looks up the group manager bean once,
		// when it is constructed.
		groupManager = (GroupManager) BeanConfigUtil.getInstance().getBean("groupManager");
	}

	private static final String STR_LDAP = "LDAP";
	private static final String STR_CDS = "CDS";

	/**
	 * True only when an ACL group with exactly this name is registered.
	 */
	public boolean isAclExists(String name) {
		ACLGroup aclGroup = ACLManager.getGroup(name);
		return (aclGroup != null);
	}

	@Override
	public void create(AccessProfile accessProfile) throws Exception {
		// Data item to add to ACL group; (set defaults)
		Group deny[] = new Group[0];
		// Left null until the branch below picks an empty or filled array; addGroup receives it
		// together with the empty deny array.
		Group allow[] = null;

		List<String> groups = accessProfile.getGroupIds();
		List<Group> allowGroups = new ArrayList<Group>();
		if (groups != null && !groups.isEmpty()) {
			addIsGroups(groups, allowGroups);
		}
		// The team-admin ACL is consulted only when the profile has a team admin set; each of its
		// allow entries is a group name resolved through UserManager.
		if (accessProfile.getTeamAdmin() != null) {
			ACLGroup group = ACLManager.getGroup("teamAdminAccessProfile" + accessProfile.getId());
			if (group != null) {
				Enumeration allowList = group.getAllowList();
				while (allowList.hasMoreElements()) {
					String grpName = (String) allowList.nextElement();
					Group grp = UserManager.getGroup(grpName);
					allowGroups.add(grp);
				}
			}
		}
		// For example, two resolved profile groups and one team-admin entry give an allow array of
		// three, in list order.
		if (allowGroups.isEmpty()) {
			allow = new Group[0];
		} else {
			int index = 0;
			allow = new Group[allowGroups.size()];
			for (Group allowGroup : allowGroups) {
				allow[index++] = allowGroup;
			}
		}
		// Add group with either the filled or the default (nil) ACL data
		ACLManager.addGroup(accessProfile.getName(), allow, deny);
		// Commit changes to server
		ACLManager.save();

	}

	/**
	 * A group id is kept if the group manager knows it, resolving by that group's name. It is also
	 * kept if the id starts with LDAP or CDS (ignoring case) or with teamAdminUsersGroup, and then
	 * it is looked up by the id itself. For example, "ldap_users" upper-cases to "LDAP_USERS" and
	 * matches. Ids that match none of these, or that resolve to no server group, are skipped
	 * silently.
	 */
	private void addIsGroups(List<String> groups, List<Group> allowGroups) {
		for (String groupId : groups) {
			com.zallador.apigateway.api.model.umc.Group group = groupManager.get(groupId);
			if (group != null || groupId.toUpperCase().startsWith(STR_LDAP) || groupId.toUpperCase().startsWith(STR_CDS)
					|| groupId.startsWith("teamAdminUsersGroup")) {
				Group isGroup = null;
				if (group != null) {
					isGroup = UserManager.getGroup(group.getName());
				} else {
					isGroup = UserManager.getGroup(groupId, true);
				}
				if (isGroup != null) {
					allowGroups.add(isGroup);
				}
			}
		}
	}

	@Override
	public void update(AccessProfile accessProfile) throws Exception {
		// The profile's ACL must already exist, because its allow list is read directly.
		ACLGroup aclGroup = ACLManager.getGroup(accessProfile.getName());
		Enumeration allowList = aclGroup.getAllowList();
		// Names are collected first and removed afterwards, so the allow list is not changed while
		// its enumeration is still being walked.
		List<String> removeGroups = new ArrayList<String>();
		while (allowList.hasMoreElements()) {
			String grpName = (String) allowList.nextElement();
			removeGroups.add(grpName);
		}
		if (!removeGroups.isEmpty()) {
			for (String grpName : removeGroups) {
				aclGroup.remove(grpName);
			}
		}
		List<String> groups = accessProfile.getGroupIds();
		if (groups != null && !groups.isEmpty()) {
			// Uses the same acceptance rules as addIsGroups, but adds each resolved group straight
			// to the existing ACL.
			GroupManager groupManager = (GroupManager) BeanConfigUtil.getInstance().getBean("groupManager");
			for (String groupId : groups) {
				com.zallador.apigateway.api.model.umc.Group group = groupManager.get(groupId);
				if (group != null || groupId.toUpperCase().startsWith(STR_LDAP)
						|| groupId.toUpperCase().startsWith(STR_CDS)
						|| groupId.startsWith("teamAdminUsersGroup")) {
					Group isGroup = null;
					if (group != null) {
						isGroup = UserManager.getGroup(group.getName());
					} else {
						isGroup = UserManager.getGroup(groupId, true);
					}
					if (isGroup != null) {
						aclGroup.addAllow(isGroup);
					}
				}
			}
		}

		// Unlike create, this merges the team-admin ACL whenever it exists, without checking the
		// profile's team admin.
		ACLGroup group = ACLManager.getGroup("teamAdminAccessProfile" + accessProfile.getId());
		if (group != null) {
			Enumeration teamAdminAllowList = group.getAllowList();
			while (teamAdminAllowList.hasMoreElements()) {
				String grpName = (String) teamAdminAllowList.nextElement();
				Group grp = UserManager.getGroup(grpName);
				aclGroup.addAllow(grp);
			}
		}

		// Commit changes to server
		ACLManager.save();
	}

	public void delete(AccessProfile accessProfile) throws Exception {
		delete(accessProfile.getName());
	}

	/*
	 * Check if the given user has Team admin privilege on an Access Profile.
	 */
	public boolean isTeamAdmin(String loggedInUserLoginId, String accessProfileId) {
		// The access profile id is used as the ACL name, and ACLManager.allow decides whether this
		// user passes it.
		User user = UserManager.getUser(loggedInUserLoginId);
		return ACLManager.allow(accessProfileId, user);
	}

	public void delete(String accessProfileName) throws Exception {
		// The deletion is saved immediately, so a deleted name is gone from the persisted ACL set.
		ACLManager.deleteGroup(accessProfileName);
		ACLManager.save();
	}

}
