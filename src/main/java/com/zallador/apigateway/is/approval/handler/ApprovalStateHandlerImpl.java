/*
 * Resolves approvers from the Integration Server's own users and groups. getApprovers(groupId)
 * walks the allow list of the ACL named after the access profile and expands each server group
 * into its members. getApprovers(teamIds) collects each profile's team approvers, plus team admins
 * when the profile includes them. It expands gateway groups to the matching server group's
 * members, or adds a placeholder approver holding only the group id when the gateway has no such
 * group. Lists of seen user ids and group ids are passed through the helpers, so each user and
 * group appears once across all teams.
 */
package com.zallador.apigateway.is.approval.handler;

import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.api.model.umc.Group;
import com.zallador.apigateway.approval.exception.BadApprovalRequestException;
import com.zallador.apigateway.approval.model.ApprovalConfiguration;
import com.zallador.apigateway.approval.model.ApprovalRequest;
import com.zallador.apigateway.approval.model.Approver;
import com.zallador.apigateway.approval.util.ApprovalUtil;
import com.zallador.apigateway.core.manager.GroupManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class ApprovalStateHandlerImpl extends AbstractApprovalStateHandlerImpl {

	public static final String BEAN_NAME = "approvalStateHandlerImpl";
	public static final String STR_FROM_PORTAL = "fromPortal";
	private static final GroupManager groupManager = (GroupManager) BeanConfigUtil.getInstance().getBean("groupManager");

	/**
	 * Users are added before groups; a group id already handled for an earlier team is skipped.
	 */
	private void getApprovers(List<String> userIds, List<String> groupIds, List<String> approverIds, List<String> addedGroupIds, List<Approver> approvers) {
		getApprovers(userIds, approverIds, approvers);
		if(CollectionUtils.isEmpty(groupIds)) {
			return;
		}
		
		for (String groupId: groupIds) {
			if (addedGroupIds.contains(groupId)) {
				continue;
			}
			Group group = groupManager.get(groupId);
			if (group == null) {
				// The placeholder has no user id; isValidApprover later matches it by group
				// membership.
				Approver approver = new Approver();
				approver.setLdapGroupId(groupId);
				approvers.add(approver);
				addedGroupIds.add(groupId);
			} else {
				com.wm.app.b2b.server.Group isGroup = UserManager.getGroup(group.getName());
				// A gateway group with no server counterpart is skipped and not recorded, so a
				// later team naming it tries again.
				if(isGroup == null) {
					continue;
				}
				addedGroupIds.add(groupId);
				getApprovers(isGroup.membershipNames(), approverIds, approvers);
			}
		}
	}
	
	@Override
	public List<Approver> getApprovers(List<String> teamIds) {
		com.zallador.apigateway.core.manager.UserManager userManager = (com.zallador.apigateway.core.manager.UserManager)BeanConfigUtil.getInstance().getBean("userManager");
		List<Approver> approvers = new ArrayList<Approver>();
		List<String> approverIds = new ArrayList<String>();
		List<String> addedGroupIds = new ArrayList<>();
		for(String teamId : teamIds) {
			AccessProfile accessProfile = accesssProfileManager.get(teamId);
			if (accessProfile == null) {
				continue;
			}
			
			AccessProfile.TeamApprovers teamApprovers =  accessProfile.getTeamApprovers();
			if (teamApprovers != null) {
				// Gateway user ids are turned into login ids because the helper looks users up by
				// server login name.
				getApprovers(userManager.getUserLoginIdsByIds(teamApprovers.getUserIds()), teamApprovers.getGroupIds(), approverIds, addedGroupIds, approvers);
			}
			
			if (accessProfile.isIncludeTeamAdminsAsApprovers()) {
				AccessProfile.TeamAdmin teamAdmins = accessProfile.getTeamAdmin();
				if (teamAdmins == null) {
					continue;
				}
				getApprovers(userManager.getUserLoginIdsByIds(teamAdmins.getUserIds()), teamAdmins.getGroupIds(), approverIds, addedGroupIds, approvers);
			}
		}
		approverIds.clear();
		return approvers;
	}

	@Override
	public List<Approver> getApprovers(String groupId) throws Exception{
		if(groupId == null) {
			return new ArrayList<Approver>();
		}
		
		AccessProfile accessProfile = accesssProfileManager.get(groupId);
		if (accessProfile == null) {
			// An unknown access profile is reported as a bad request rather than as an empty list.
			throw new BadApprovalRequestException("The request contains invalid group. ");
		}

		// Each allow-list entry names a server group; entries without a matching group are
		// skipped.
		ACLGroup aclGroup = ACLManager.getGroup(accessProfile.getName());
		Enumeration allowList = aclGroup.getAllowList();
		ArrayList<String> approverIds = new ArrayList<String>();
		ArrayList<Approver> approvers = new ArrayList<Approver>();
		while (allowList.hasMoreElements()) {
			com.wm.app.b2b.server.Group group = UserManager.getGroup((String) allowList.nextElement());
			if(group == null){
				continue;
			}
			List<String> userIds = group.membershipNames();
			getApprovers(userIds, approverIds, approvers);			
		}
		approverIds.clear();
		return approvers;
	}

	/**
	 * Users already added, unknown to the server, or without a resolvable record are skipped; only
	 * added users are recorded as seen.
	 */
	private void getApprovers(List<String> userIds, List<String> approverIds, List<Approver> approvers) {
		if(CollectionUtils.isEmpty(userIds)) {
			return;
		}
		for (String userId: userIds) {
			if (approverIds.contains(userId)) {
				continue;
			}
			
			User user = UserManager.getUser(userId);
			if(user == null){
				continue;
			}
			
			Approver approver = convertUserAsApprover(user);
			if(approver != null){
				approvers.add(approver);
				approverIds.add(userId);
			}
		}

	}
	
	@Override
	public boolean isRequestorAnApprover(ApprovalRequest request) {
		ApprovalConfiguration approvalConfiguration = ApprovalUtil.getConfigurationByEvent(request.getApprovalEvent());

		// Only auto-approval events qualify, and a request whose fromPortal property is "true"
		// never does. Otherwise the requester is judged by isValidApprover with considerRequester
		// false, so neither the admin bypass nor the requester exclusion applies.
		if (!approvalConfiguration.isAutoApproval()) {
			return false;
		}

		Map<String, String> properties = request.getProperties();
		if (properties != null) {
			if ("true".equals(properties.get(STR_FROM_PORTAL))) {
				return false;
			}
		}

		return isValidApprover(request, false);
	}
	
}
