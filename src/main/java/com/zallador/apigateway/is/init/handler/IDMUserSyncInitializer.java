/*
 * Copies a user who logged in through the SAML login module into two user stores. initialize
 * registers this object as a listener on APIGatewaySamlLoginModule. The Set overload of
 * onSuccessfulLogin brings the user's group memberships and ACL entries in com.wm.app.b2b.server's
 * UserManager into line, creating the user and any missing groups. The permission-bit overload
 * creates or updates the gateway's user record through the userManager bean, adds the user to its
 * access-profile group and to Everybody when needed, and writes an audit event. The record writes
 * run as Administrator with access checks switched off, and the caller's invoke state is restored
 * afterwards.
 */
package com.zallador.apigateway.is.init.handler;

import com.google.gson.JsonObject;
import com.zallador.apigateway.auth.saml.APIGatewaySamlLoginModule;
import com.zallador.apigateway.auth.saml.UserLoginListener;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.manager.GroupManager;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.util.JournalLogger;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IDMUserSyncInitializer implements Initializer, UserLoginListener {
	
	private static final PGLoggingResources logRes = new PGLoggingResources( IDMUserSyncInitializer.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS );
	
	/**
	 * Looked up from the bean registry when the class loads, so the groupManager and userManager
	 * beans must already exist at that point. Both are shared by every instance.
	 */
	private static GroupManager groupMgr = (GroupManager) (BeanConfigUtil.getInstance().getBean("groupManager"));
	private static UserManager userMgr = (UserManager) (BeanConfigUtil.getInstance().getBean("userManager"));
	/**
	 * One shared SecureRandom serves every generated password.
	 */
	private static SecureRandom random = new SecureRandom();
	private static final String ALPHA_CAPS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String ALPHA = "abcdefghijklmnopqrstuvwxyz";
	private static final String NUMERIC = "0123456789";
	private static final String API_GATEWAY_ADMINISTRATORS = "API-Gateway-Administrators";
	private static final String GROUP_EVERYBODY = "Everybody";
	private static final String USER_ADMINISTRATOR = "Administrator";
	
	
	@Override
	public void initialize() {
		try {
			APIGatewaySamlLoginModule.addListener(this);
		} catch (Exception e) {
			logRes.logger().error("Registering to the login module failed: {0} ", new Object[] { e.getMessage() }, e);
		}
	}
	
	@Override
	public void onSuccessfulLogin( Map< String, String > userAttributes, Set< String > accessProfiles, String password )
			throws Exception {
		// The same set is passed both as the group names and as the access profiles. Any name that
		// updateGroups removes from the group set is therefore also gone from the access-profile
		// list used for the ACLs.
		processUserAndGroups((HashSet<String>) accessProfiles, userAttributes.get(UserAttribute.userName.toString()), (HashSet<String>) accessProfiles);
	}

	private void updateGroups(User user, HashSet<String> isgroups , HashSet<String> accessProfiles) throws Exception {
		// Compares current memberships with the wanted set. Example: a user in {Everybody, A, B}
		// with wanted set {B, C}: Everybody is skipped, the user leaves A, B is dropped from the
		// wanted set as already held, and addGroups then adds only C.
		Enumeration<String> enumeration = user.membership();
		
		while(enumeration.hasMoreElements()) {
			String groupName = enumeration.nextElement();
			// Everybody is never removed, whatever the wanted set holds.
			if(GROUP_EVERYBODY.equalsIgnoreCase(groupName)) continue;
			if(isgroups.contains(groupName)) {
				isgroups.remove(groupName);
			} else {
				// A membership whose group cannot be found is left as it is.
				Group group = com.wm.app.b2b.server.UserManager.getGroup(groupName);
				if(group != null) {
					group.remove(user);
					JournalLogger.logDebugPlus(9999, 12, new String[] { "Removing "+user.getName() +" from " +groupName });
				}
			}
		}
		addGroups(user, isgroups,accessProfiles);
	}


	private void addGroups(User user, HashSet<String> isgroups, HashSet<String> accessProfiles) throws Exception {		
		Iterator<String> groups = isgroups.iterator();
		Group group = null;
		HashSet<Group> groupsSet = new HashSet<Group>();
		String grpName = null;
		// Add user to group
		while (groups.hasNext()) {
			grpName = groups.next();
			group = com.wm.app.b2b.server.UserManager.getGroup(grpName);
			// Missing groups are created on demand, so every name in the set ends up as a real
			// group that the user joins.
			if (group == null) {
					JournalLogger.logInfo(9999, 12, new String[] { "Group "+grpName +" is missing. Creating new one" });
					group = com.wm.app.b2b.server.UserManager.addGroup(grpName);
			}		
			user.add(group);
			JournalLogger.logDebugPlus(9999, 12, new String[] { "Making "+user.getName() +" part of "  +grpName });
			// Without access profiles, each group gets an ACL of its own name. With access
			// profiles, the groups are collected here and granted only on the ACLs named by those
			// profiles.
			if(accessProfiles == null) {
				addToACL(group);
			} else {
				groupsSet.add(group);
			}
		}
		// Add to ACL
		if(!groupsSet.isEmpty() && accessProfiles != null) {
			String accessProfile = null;
			Iterator<String> accessprofilesIte = accessProfiles.iterator();
			while (accessprofilesIte.hasNext()) {
				accessProfile = accessprofilesIte.next();
				addToACL(groupsSet, accessProfile);
			}
	    }
	}
	
	/**
	 * Creates an ACL named after the group that allows just that group. If an ACL of that name
	 * already exists, the group is added to it when it is not yet allowed.
	 */
	private void addToACL(Group group) {
		String grpName = group.getName();
		ACLGroup aclGroup = ACLManager.getGroup(grpName);			
		if(aclGroup != null) {
			if(!aclGroup.allows(group)) {											
				aclGroup.addAllow(group);
			}
		}else {
			Group[] allowedGroups=new Group[1];
			allowedGroups[0]=group;
			aclGroup = new ACLGroup(grpName,allowedGroups,null);	
			ACLManager.addGroup(aclGroup);
		}
	}

	/**
	 * Only an ACL that already exists under the profile name is changed. When no such ACL exists,
	 * nothing happens.
	 */
	private void addToACL(HashSet<Group> groupsSet, String accessProfile) {
		ACLGroup aclGroup = ACLManager.getGroup(accessProfile); 				
		Iterator<Group> groupsIte = groupsSet.iterator();
		Group group = null;
		while (groupsIte.hasNext()) {
			group = groupsIte.next();
			if(aclGroup != null && !aclGroup.allows(group)) {				
				aclGroup.addAllow(group);										
			}
		}
	}
	
	
	protected void processUserAndGroups(HashSet<String> isgroups, String userId, HashSet<String> accessProfiles) throws Exception {
		// A new user has no memberships to compare, so groups are added directly. An existing user
		// goes through updateGroups, which also removes the user from groups no longer in the set.
		User user = com.wm.app.b2b.server.UserManager.getUser(userId);		
		if (user == null) {		
				user = com.wm.app.b2b.server.UserManager.addUser(userId);	
				addGroups(user, isgroups, accessProfiles);
				JournalLogger.logDebugPlus(9999, 12, new String[] { "Creating in-memory user "+user.getName() });
		}else {
			    updateGroups(user, isgroups, accessProfiles);		
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSuccessfulLogin( Map< String, String > userAttributes, String permissionBit, String password )
			throws Exception {
		String userId = userAttributes.get(UserAttribute.userName.toString() );
		String accessProfileID = userAttributes.get(UserAttribute.accessProfileId.toString() );
		// Users are matched on the exact login ID through the loginId.keyword attribute. The first
		// match supplies the id, so a returning user keeps the same gateway id.
		ArrayList< com.zallador.apigateway.api.model.umc.User > usersByLoginId = new ArrayList< com.zallador.apigateway.api.model.umc.User >( userMgr.getUsersByAttribute( "loginId.keyword", userId ) );
		String id = null;
		boolean isNewUser = usersByLoginId.isEmpty();
		if (isNewUser) {
			id = PGUuidStringGenerator.generate();
			logRes.logger().traceString( "onSuccessfulLogin() new user: " + userId + " id generated: " + id );
		} else {
			id = usersByLoginId.get( 0 ).getId();
			logRes.logger().traceString( "onSuccessfulLogin() existing user: " + userId + " id: " + id );
		}
		
		// The caller's map is changed here, because createUser reads the id from it under the key
		// id.
		userAttributes.put( "id", id );
		createUser( userAttributes );
		// Group association runs only for a new user or an administrators-profile login. A
		// returning user with another profile keeps whatever group membership it already has.
		if (isNewUser || API_GATEWAY_ADMINISTRATORS.equals(accessProfileID)) {
			JournalLogger.logDebug(9999, 12, new String[] { "User: "+ userAttributes.get(UserAttribute.userName.toString()) +" is associated to " +userAttributes.get(UserAttribute.accessProfileId.toString()) +" group." });
			associateGroup(accessProfileID, id);
		}
		
		//audit login
		JsonObject payload = new JsonObject();
	    payload.addProperty("user", userId);
	    // The audit event is written after the user work. Failures inside createUser are logged
	    // there and do not stop this step.
	    CoreUtils.createAuditlogEvent( "idm_apigw_ssnid", AuditlogObjectType.USER_MANAGEMENT.name(), payload.toString(), AuditlogActionType.LOGIN.name(), 
	    		AuditlogEventStatus.SUCCESS, "User logged in successfully" );	   
	}
	
	private void createUser( Map<String, String> userAttributes ) {
		com.zallador.apigateway.api.model.umc.User user = null;
		Collection<com.zallador.apigateway.api.model.umc.User> users = new ArrayList<>(userMgr.getAll());
		// True when no stored user has a login ID equal to the username attribute. This decides
		// between create and update below.
		boolean isUserNotPresent = users.stream().filter(c -> c.getLoginId().equals(userAttributes.get(UserAttribute.userName.toString()))).findAny().map(v -> false).orElse(true);
		// The caller's invoke state, its access-check flag and its user are saved because
		// initISState replaces them. The finally block restores them, but only when a prior state
		// existed.
		InvokeState priorState = InvokeState.getCurrentState();
		boolean priorCheckAccess = priorState == null || priorState.needAccessCheck();
		User priorUser = InvokeState.getCurrentUser();
		try {	
			String userName = userAttributes.get(UserAttribute.userName.toString());	
			List< String > emailaddress = new ArrayList< String >();
			emailaddress.add( userAttributes.get(UserAttribute.email.toString()) );
			user = new com.zallador.apigateway.api.model.umc.User.Builder().withId( userAttributes.get("id") ).build();				
			com.zallador.apigateway.api.model.umc.User.Builder userBuilder = new com.zallador.apigateway.api.model.umc.User.Builder( user )
				.withLoginId( userName.trim() )
				.withFirstName( userAttributes.get(UserAttribute.firstName.toString()))
				.withLastName( userAttributes.get(UserAttribute.lastName.toString()) )
				.withPassword( generatePassword() )
				.withAllowDigestAuth( false )
				.withCaller( USER_ADMINISTRATOR)
				.withActive( true )
				.withLanguage( "" )
				.withEmailAddresses( emailaddress );			
			if(isUserNotPresent) {	
				JournalLogger.logInfo(9999, 12, new String[] { "User: "+ userAttributes.get(UserAttribute.userName.toString()) +" is not present. creating the user." });
				initISState(USER_ADMINISTRATOR);
				userMgr.create(userBuilder.build());
				logRes.logger().debugString( "user created: " + user.getId() );
			}else {	
				logRes.logger().infoString("User name for update user call: " + userName);
				// An update failure is caught and logged here and never reaches the outer handler.
				// Both paths still end in the finally block.
				try {
					initISState(USER_ADMINISTRATOR);
					userMgr.update(userBuilder.build());
					logRes.logger().debugString("update user complete");
				} catch(Exception e) {
					logRes.logger().errorString("Update user threw error: " + e.getMessage());
				}
			}	
		} catch ( Exception e ) {
			JournalLogger.logError(9999, 12, new String[] { "Error while creating the User: "+ userAttributes.get(UserAttribute.userName.toString()) + "in IS: "+e.getMessage() });
		} finally {
			if (priorState != null) {
				priorState.setCheckAccess( priorCheckAccess );
				InvokeState.setCurrentUser( priorUser );
			}
		}	
	}

	
	private void associateGroup(String groupId, String userId) throws Exception {	
		logRes.logger().traceString("Associate user: " + userId + " to group: " + groupId);
		com.zallador.apigateway.api.model.umc.Group group = groupMgr.get(groupId);	
		// An unknown group ends the method before Everybody is touched.
		if(group == null) return;	
		logRes.logger().traceString("Existing users in the group: " + groupId + " are "+ group.getUserIds());	
		// The group's list is changed in place and then set back. Nothing is written when the user
		// is already a member.
		List<String> groupUserIds = group.getUserIds();
		if(!groupUserIds.contains(userId)) {
			groupUserIds.add(userId);
			group.setUserIds(groupUserIds);
			groupMgr.update(group);
		}		
		// The user is added to Everybody through a copy of its user list, and only when the id is
		// not already there.
		group = groupMgr.get(GROUP_EVERYBODY);	
		if(group != null && !isStringExist(group.getUserIds(), userId)) {
			List<String> users = new ArrayList<>(group.getUserIds());
			users.add(userId);
			group.setUserIds(users);
			groupMgr.update(group);
		}		
	}
	
	private String generatePassword() {
		StringBuilder password = new StringBuilder();	
		String dic = ALPHA_CAPS + ALPHA + NUMERIC;
		// Ten characters are drawn from the 62 upper-case letters, lower-case letters and digits,
		// giving 62^10 possible passwords.
		for(int i = 0; i < 10; i++) {
			int index = random.nextInt(dic.length());
			password.append(dic.charAt(index));
		}
		return password.toString();
	}
	
	private void initISState( String caller ) throws Exception {

		// Access checks are switched off on the current state, which is reinstalled as current
		// after InvokeState.create(). The named caller becomes the current user, with
		// Administrator as the fallback when that user is not found.
		InvokeState is = InvokeState.getCurrentState();
		User user = com.wm.app.b2b.server.UserManager.getUser( caller );
		if ( user == null ) {
			user = com.wm.app.b2b.server.UserManager.getUser( USER_ADMINISTRATOR );
		}
		is.setCheckAccess( false );
		InvokeState.create();
		InvokeState.setCurrentState( is );
		InvokeState.setCurrentUser( user );
	}
	
	boolean isStringExist(List<String> strings, String name) {
		// Exact, case-sensitive comparison of name against each entry.
		return strings.stream().anyMatch(value -> value.equals(name));
	}

}
