/*
 * Serves access profiles for GET only, returning either one profile by $resourceID or a list.
 * Callers with the umc PUT privilege may read any profile. Other callers may read a single profile
 * only as its team admin, and may list only the profiles returned for them as team admin. Each
 * profile is flattened by buildIdataResponseForAccessProfile, which calls setGroups to resolve
 * group ids for the profile, its team approvers and its team admin. All other methods throw
 * UnsupportedOperationException.
 */
package com.zallador.apigateway.facade.rest.resource.handler.umc;

import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.api.model.umc.Group;
import com.zallador.apigateway.core.manager.AccessProfileManager;
import com.zallador.apigateway.core.manager.GroupManager;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.util.UMCUtil;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.security.AuthFilter;
import com.zallador.pg.security.AuthorizationException;
import com.zallador.pg.security.MethodType;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * IResourceHandler serving access profiles.
 */
public class AccessProfileResourceHandler implements IResourceHandler {

	private static final String STR_GROUPS = "groups";

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void handleGetRequest(IData pipeline) throws Exception {

		BeanConfigUtil beanConfigUtil = BeanConfigUtil.getInstance();
		AccessProfileManager apm = (AccessProfileManager) beanConfigUtil.getBean("accessProfileManager");
		UserManager userManager = (UserManager) BeanConfigUtil.getInstance().getBean("userManager");
		String currentInvokingUser = userManager.getIsUserManager().getCurrentInvokingUser();

		IDataCursor accessProfileCursor = pipeline.getCursor();
		// The id must be read before clearPipeline, which removes it along with every other
		// request key; the cursor stays usable afterwards for writing the response.
		String accessProfileId = IDataUtil.getString(accessProfileCursor, "$resourceID");
		Service.doInvoke("pub.flow", "clearPipeline", pipeline);
		// Holding the umc PUT privilege acts as the manage privilege that unlocks every profile,
		// for both the single and the list path.
		boolean userManagePriv = AuthFilter.isAuthorizedUser("umc", MethodType.PUT);

		// single access profile by id
		if (StringUtils.isNotEmpty(accessProfileId)) {
			if (userManagePriv || apm.isTeamAdmin(currentInvokingUser, accessProfileId)) {
				AccessProfile accessProfile = apm.get(accessProfileId);

				// For a single profile the fields are written straight into the pipeline root, not
				// under a wrapper key.
				buildIdataResponseForAccessProfile(accessProfileCursor, accessProfile);
			} else {
				throw new AuthorizationException(
						"The request has not been applied because it lacks valid authentication credentials for the target resource");
			}
			// all access profiles
		} else {
			// Team Admin has access to only their teams in accessProfiles
			List<AccessProfile> accessProfileList;
			if (userManagePriv) {
				accessProfileList = apm.getAll();
			} else {
				accessProfileList = apm.getAccessProfilesOfTeamAdmin(currentInvokingUser);
			}

			// With no visible profiles the method returns with the pipeline already cleared, so
			// the response has no accessProfiles key at all.
			if (CollectionUtils.eitherNullOrEmpty(accessProfileList)) {
				return;
			}

			IData[] accessProfileArray = new IData[accessProfileList.size()];

			int i = 0;
			for (AccessProfile accessProfile : accessProfileList) {
				IData iData = IDataFactory.create();
				buildIdataResponseForAccessProfile(iData.getCursor(), accessProfile);
				accessProfileArray[i] = iData;
				i++;
			}
			IDataUtil.put(accessProfileCursor, "accessProfiles", accessProfileArray);
		}
	}

	/**
	 * Writes the profile fields onto the given cursor. The privilege BitSet is turned into a
	 * string by UMCUtil. Groups, team approvers and team admin are added only when present, so
	 * absent parts leave no key.
	 */
	private void buildIdataResponseForAccessProfile(IDataCursor accessProfileCursor, AccessProfile accessProfile) {
		IDataUtil.put(accessProfileCursor, "id", accessProfile.getEntityId());
		IDataUtil.put(accessProfileCursor, "name", accessProfile.getName());
		IDataUtil.put(accessProfileCursor, "description", accessProfile.getDescription());
		IDataUtil.put(accessProfileCursor, "systemDefined", accessProfile.isSystemDefined());

		BitSet privilege = accessProfile.getPrivilege();
		IDataUtil.put(accessProfileCursor, "privilege", UMCUtil.getBitSetAsString(privilege));
		List<String> groupIds = accessProfile.getGroupIds();
		setGroups(groupIds, accessProfileCursor);
		IDataUtil.put(accessProfileCursor, "includeTeamAdminsAsApprovers",
				accessProfile.isIncludeTeamAdminsAsApprovers());

		AccessProfile.TeamApprovers teamApprovers = accessProfile.getTeamApprovers();
		// Team approvers get their own nested document holding groups and users, with the user
		// entries delegated to GroupResourceHandler.setUsers.
		if (teamApprovers != null) {
			IData teamIData = IDataFactory.create();
			IDataCursor teamCursor = teamIData.getCursor();
			List<String> teamApproversGroupIds = teamApprovers.getGroupIds();
			setGroups(teamApproversGroupIds, teamCursor);
			List<String> teamApproversUserIds = teamApprovers.getUserIds();
			GroupResourceHandler.setUsers(teamApproversUserIds, teamCursor);

			IDataUtil.put(accessProfileCursor, "teamApprovers", teamIData);
		}

		AccessProfile.TeamAdmin teamAdmin = accessProfile.getTeamAdmin();

		// teamAdmin is the last part written, so returning here skips nothing else.
		if (teamAdmin == null) {
			return;
		}

		IData teamIData = IDataFactory.create();
		IDataCursor teamCursor = teamIData.getCursor();
		List<String> teamAdminGroupIds = teamAdmin.getGroupIds();
		setGroups(teamAdminGroupIds, teamCursor);
		List<String> teamAdminUserIds = teamAdmin.getUserIds();
		GroupResourceHandler.setUsers(teamAdminUserIds, teamCursor);

		IDataUtil.put(accessProfileCursor, "teamAdmin", teamIData);
	}

	/**
	 * Resolves group ids to documents under the groups key. Ids found by GroupManager use the
	 * stored group. An unknown id is kept only if it starts with ldap or cds, ignoring case, as a
	 * synthetic group of type LDAP/CDS whose name and description are the id itself; any other
	 * unknown id is dropped. For [g1, LDAPadmins, old] with only g1 stored, two entries are
	 * written. If nothing survives, no groups key is added.
	 */
	private void setGroups(List<String> groupIds, IDataCursor parentCursor) {
		if (groupIds == null || groupIds.isEmpty()) {
			return;
		}
		BeanConfigUtil beanConfigUtil = BeanConfigUtil.getInstance();
		GroupManager groupManager = (GroupManager) beanConfigUtil.getBean("groupManager");

		ArrayList<Group> existingGroups = new ArrayList<Group>(groupIds.size());

		// Filter non-existing groups

		for (String groupId : groupIds) {

			Group group = groupManager.get(groupId);

			if (group != null) {
				existingGroups.add(group);
			} else {
				// handle LDAP/CDS groups
				if (groupId.toLowerCase().startsWith("ldap") || groupId.toLowerCase().startsWith("cds")) {
					Group grp = new Group();
					grp.setName(groupId);
					grp.setId(groupId);
					grp.setType("LDAP/CDS");
					grp.setDescription(groupId);
					existingGroups.add(grp);
				}
			}

		}

		if (existingGroups.isEmpty()) {
			return;
		}

		IData[] groupsIdata = new IData[existingGroups.size()];

		int i = 0;
		for (Group group : existingGroups) {

			groupsIdata[i] = IDataFactory.create();
			IDataCursor cursor = groupsIdata[i++].getCursor();

			IDataUtil.put(cursor, "id", group.getId());
			IDataUtil.put(cursor, "name", group.getName());
			IDataUtil.put(cursor, "description", group.getDescription());
			IDataUtil.put(cursor, "type", group.getType());

			List<String> userIds = group.getUserIds();
			// The userIds key is omitted when the group has no user id list.
			if (userIds != null) {
				IDataUtil.put(cursor, "userIds", userIds.toArray(new String[userIds.size()]));
			}

		}

		IDataUtil.put(parentCursor, STR_GROUPS, groupsIdata);
	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void handlePatchRequest(IData pipeline) throws Exception {
		throw new UnsupportedOperationException();
	}
}
