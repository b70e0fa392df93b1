/*
 * Resolves the current Integration Server user into an Approver and decides whether that user may
 * act on an approval request. getLoggedInUser and the subclasses' approver listings all go through
 * convertUserAsApprover. It looks a login up first in the users cache, then in every persisted
 * user, and finally builds a record for an LDAP, central-directory or ID-provider user. The
 * request-based isValidApprover applies the admin and requester rules, then team approvers when
 * the event's configuration uses them, and otherwise falls back to ACL membership of the request's
 * access profile.
 */
package com.zallador.apigateway.is.approval.handler;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.approval.handler.ApprovalStateHandler;
import com.zallador.apigateway.approval.model.ApprovalConfiguration;
import com.zallador.apigateway.approval.model.ApprovalRequest;
import com.zallador.apigateway.approval.model.Approver;
import com.zallador.apigateway.approval.util.ApprovalUtil;
import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.manager.AccessProfileManager;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.apigateway.core.persistence.handlers.base.GatewayCacheFactory;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.security.IAuthorizationManager;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.IDProviderUser;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.cds.CDSUser;
import com.wm.app.b2b.server.ldap.LUser;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class AbstractApprovalStateHandlerImpl implements ApprovalStateHandler{
	
	/**
	 * Resolved once when the class loads, so the bean must already be registered; subclasses share
	 * it to look up access profiles by id.
	 */
	protected static final AccessProfileManager accesssProfileManager = (AccessProfileManager)BeanConfigUtil.getInstance().getBean("accessProfileManager");
	public Approver getLoggedInUser(){
		User user = InvokeState.getCurrentUser();
		return convertUserAsApprover(user);
	}
	
	private boolean isAdminUser(User currentUser) {
        return ACLManager.allow("Administrators", currentUser);
	}
	
	/**
	 * With considerRequester false, both the admin bypass and the rule barring the requester are
	 * skipped, so only the approver lists and the ACL decide.
	 */
	public boolean isValidApprover(ApprovalRequest request, boolean considerRequester) {
		IAuthorizationManager iAuthorizationManager = ((IAuthorizationManager)ConfigProvider.getInstance().getBeanProvider().getBean("authorizationManager"));
		User currentUser = InvokeState.getCurrentUser();
		if (considerRequester) {
			// admin can bypass all approvals
			if (isAdminUser(currentUser)) {
				return true;
			}
			// requestor can not approve, even if in approver list
			if (currentUser.getName().equals(request.getRequestorId())) {
				return false;
			}
		}
		
		ApprovalConfiguration approvalConfiguration = ApprovalUtil.getConfigurationByEvent(request.getApprovalEvent());
		List<String> assetSpecificTeams = request.getAssetSpecificTeams();
		// The team path runs only when the event's configuration enables team approvers and the
		// request names asset-specific teams; otherwise, or when the request carries no approvers,
		// the decision falls to the group ACL check.
		if(approvalConfiguration.isTeamApprovers() && !assetSpecificTeams.isEmpty()){
			List<Approver> approvers = request.getApprovers();
			if(CollectionUtils.neitherNullNorEmpty(approvers)){
				for(Approver approver: approvers){
					String ldapGroupId = approver.getLdapGroupId();
					// A user matches by exact login name, or by belonging to the approver's group,
					// checked against the server's own groups and through the authorization
					// manager; an approver with only a group id matches every member of that
					// group.
					if(currentUser.getName().equals(approver.getId())
							|| (ldapGroupId != null 
							&& (currentUser.hasMember(ldapGroupId) || iAuthorizationManager.isUserInGroups(currentUser.getName(),Arrays.asList(new String[]{ldapGroupId}))))) {
						return true;
					}
				} 
				// Once a team approver list is present, no match means refusal without consulting
				// the group ACL.
				return false;
			}
		}
		return isValidApprover(request.getApproversGroupId());
	}
	
	/**
	 * An unknown access profile id is refused; otherwise membership in the ACL named after the
	 * profile decides.
	 */
	public boolean isValidApprover(String groupId) {
		AccessProfile accessProfile = accesssProfileManager.get(groupId);
		if (accessProfile == null) {
			return false;
		}
		return ACLManager.allow(accessProfile.getName(), InvokeState.getCurrentUser());
	}
	
	/**
	 * Returns null for a null user or one with no resolvable record; the login id fills both id
	 * and name, and only the first email address is kept.
	 */
	protected static Approver convertUserAsApprover(User user) {
		if(user == null){
			return null;
		}
		com.zallador.apigateway.api.model.umc.User localUser = getLocalUser(user);  
		if(localUser == null){
			return null;
		}
		
		Approver approver = new Approver();
		approver.setId(localUser.getLoginId());
		approver.setName(localUser.getLoginId());
		approver.setFirstName(localUser.getFirstName());
		approver.setLastName(localUser.getLastName());
		List<String> emailAddresses = localUser.getEmailAddresses();
		if(emailAddresses !=null && !emailAddresses.isEmpty()){
			approver.setEmail(emailAddresses.get(0));
		}
		
		return approver;
	}
	
	/**
	 * Logins are compared case-insensitively; the cache is tried first, and only on a miss is
	 * every stored user read and scanned.
	 */
	private static com.zallador.apigateway.api.model.umc.User getLocalUser(User user){
			UserManager userManager = (UserManager)BeanConfigUtil.getInstance().getBean("userManager");
		GatewayCache<String, com.zallador.apigateway.api.model.umc.User> cache = GatewayCacheFactory.getInstance().getCache(GatewayEntityType.USERS);
		Collection<String> keys = cache.keys();
		for (String key: keys) {
			com.zallador.apigateway.api.model.umc.User usr = cache.read(key);
			if (user.getName().equalsIgnoreCase(usr.getLoginId())) {
				return usr;
			}
		}
		Collection<com.zallador.apigateway.api.model.umc.User> allUsers = userManager.getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
		for (com.zallador.apigateway.api.model.umc.User usr: allUsers) {		
			if (user.getName().equalsIgnoreCase(usr.getLoginId())) {
				return usr;
			}
		}				
		// Users coming from an external directory get an in-memory record built from their name,
		// typed "ldap", carrying at most one email address.
		if(user instanceof LUser || user instanceof CDSUser || user instanceof IDProviderUser ){
			String name = user.getName();
			List<String> emailAddresses = null;
			if(user.getEmail() != null && !"".equals(user.getEmail())){
				emailAddresses =  Collections.singletonList(user.getEmail());
			}else{
				emailAddresses = Collections.emptyList();
	}
			com.zallador.apigateway.api.model.umc.User usr = new com.zallador.apigateway.api.model.umc.User(name,name,name, name, name, user.getPassword(), user.getPassword(), "ldap", emailAddresses, false, true, false, "en", false, "");
		return usr;
		}
		// A local server user found in neither the cache nor storage yields null, so
		// convertUserAsApprover returns null too.
		return null;
	}
}
