/*
 * Decides whether a request's caller may proceed by matching a username against an allowed-user
 * list, Integration Server user groups and ACL access profiles. The public authorizeUser picks
 * where the identity comes from: with an Axis2 context, the principals of a JAAS subject stored
 * under "sin.jaas.msg.subject", or else a WS-Security user and then the "is.currentUser" property;
 * without an Axis2 context, only "is.currentUser". Every path ends in the private authorizeUser,
 * which checks users, then groups, then access profiles, and stops at the first match. No state is
 * kept between calls.
 */
package com.zallador.pg.security;

import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.utils.MessageContextUtils;
import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;

import java.security.Principal;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

/**
 * <it>
 * This class is responsible for providing features to take decision on authorization
 * of an user for a server.
 * This is specific to IS server and implements the {@link IAuthorizationManager}
 * interface.
 * </p>
 *
 */
public class ISAuthorizationManager implements IAuthorizationManager {

	/* (non-Javadoc)
	 * @see com.zallador.pg.security.IAuthorizationManager#isUserInGroups(java.lang.String, java.util.Collection)
	 */
	public boolean isUserInGroups(String username,
			Collection<String> groups) {
		// Unknown users and empty group collections give false; a group name that UserManager
		// cannot find counts as no match, and the loop stops at the first group the user belongs
		// to.
		boolean isMember=false;
		User user = UserManager.getUser(username);
		if(user!=null) {
			if(!groups.isEmpty()){
			for(String group : groups ){
				Group g = UserManager.getGroup(group);
				isMember=g!=null?user.hasMember(g):false;
				if(isMember){
					break;
				}
			}
			}
		}
		return isMember;
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.security.IAuthorizationManager#isUserInAccessProfile(java.lang.String, java.util.Collection)
	 */
	public boolean isUserInAccessProfile(
			String username, Collection<String> accessProfiles) {
	    boolean isMember=false;
        // A null username checks the user of the current invoke state instead of looking one up by
        // name.
        User user =username==null?InvokeState.getCurrentUser():UserManager.getUser(username);
		if(user!=null) {
			if(!accessProfiles.isEmpty()){
			for(String accessProfile : accessProfiles ){
				ACLGroup acl = ACLManager.getGroup(accessProfile);
				// An access profile with no ACL group counts as denied; otherwise ACLManager.allow
				// decides for that profile alone.
				isMember=acl!=null?ACLManager.allow(acl, user):false;
				if(isMember){
					break;
				}
			}
			}
		}
		return isMember;
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.security.IAuthorizationManager#getSessionUser()
	 */
	public String getSessionUser() {
		 // Returns null when no user is bound to the current invoke state.
		 String username =null;
         User user = InvokeState.getCurrentUser();
         if (user!= null) {
           username = user.getName();
         }
		 return username;
	}
	
	/* (non-Javadoc)
	 * @see com.zallador.pg.security.IAuthorizationManager#authorizeUser(org.apache.synapse.MessageContext, java.util.Collection, java.util.Collection, java.util.Collection)
	 */
    @SuppressWarnings("deprecation")
    public boolean authorizeUser(MessageContext synCtx, Collection<String> users, 
    		Collection<String> groups, Collection<String> accessProfiles){
    	
    	boolean isAuthorized = false;
    	org.apache.axis2.context.MessageContext ctx = MessageContextUtils.getAxis2Context(synCtx);
    	if (ctx != null){
    		// A JAAS subject on the context takes priority over both the WS-Security user and the
    		// session property.
    		Subject jaasSubj = (Subject)ctx.getProperty("sin.jaas.msg.subject");
    		if (jaasSubj!=null){
    			isAuthorized = authJAASUser(jaasSubj,users,groups,accessProfiles);
    		}else{
    			isAuthorized = authNonJAASUser(synCtx,users,groups,accessProfiles);
    		}
            
    	}else{
    		// Without an Axis2 context only the session user property can be consulted.
    		String username = (String)synCtx.getProperty("is.currentUser");
    		isAuthorized = authorizeUser(username,users,groups,accessProfiles);
    	}
    	return isAuthorized;
    }
    
    private boolean authJAASUser(Subject subject, 
    		Collection<String> users, 
    		Collection<String> groups, 
    		Collection<String> accessProfiles){
    boolean isAuthorized = false;
    	Set<Principal> principals = subject.getPrincipals();
    	// Principals are tried in the set's iteration order; an empty set gives false.
    	for(Principal p : principals){
    		isAuthorized = authorizeUser(p.getName(),users,groups,accessProfiles);
    		if (isAuthorized){
    			break;
    		}
    	}
		return isAuthorized;
	}

	private boolean authNonJAASUser(MessageContext ctx, 
    		Collection<String> users, 
    		Collection<String> groups, 
    		Collection<String> accessProfiles){
		String username;
		Principal wssName = WSSUtil.getRequestWSSUser(ctx);
    	if (wssName!=null){
    		// a WS-Security user takes precedence over the session user
    		username = wssName.getName();
    	}else{
    		// May be null, which authorizeUser treats as a denial.
    		username = (String)ctx.getProperty("is.currentUser");
    	}
		return authorizeUser(username,users,groups,accessProfiles);
	}

	private boolean authorizeUser(String username, 
    		Collection<String> users, 
    		Collection<String> groups, 
    		Collection<String> accessProfiles){
    	
        boolean isAuthorized = false;
        GatewayTracer tracer = GatewayTracer.instance.get();
        // The supplier defers reading the username to the tracer.
        tracer.input("Username", () -> username);
        // Null or empty usernames are denied without consulting any list, so the current-user
        // fallback of isUserInAccessProfile is never reached from here.
        if(StringUtils.isNotEmpty(username)){
    		// Example: username "alice" in users returns true at once, and groups and access
    		// profiles are never looked up.
    		isAuthorized =(users.contains(username));
    		if (!isAuthorized){
    			isAuthorized = isUserInGroups(username,groups);
    		}
    		if (!isAuthorized){
    			isAuthorized = isUserInAccessProfile(username,accessProfiles);
    		}
        }
		return isAuthorized;
    }
}
