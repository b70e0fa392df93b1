/*
 * Decides whether a user may call a method on a gateway resource. It looks up the privileges
 * configured for that resource and method pair in the authConfig bean and checks the user against
 * them. The authorize variants log message 0300.0006 at info and throw AuthorizationException on
 * denial, while the isAuthorizedUser variants just return false. User and access-profile updates
 * also admit callers editing their own account or acting as team admin of the profile.
 */
package com.zallador.pg.security;

import com.zallador.apigateway.core.manager.AccessProfileManager;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.apigateway.is.util.UMCUtil;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;

import java.util.List;

public class AuthFilter implements IAuthFilter {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(AuthFilter.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	public static boolean authorize(String resource, MethodType method) throws AuthorizationException {
		// Returns true or throws; it never returns false.
		boolean isAuthroizedUser = isAuthorizedUser(resource, method);
		if (isAuthroizedUser) {
			return true;
		}
		
		User currentUser = InvokeState.getCurrentUser();
		LocalizedMessage msg = LOG_RES.newMessage("0300.0006", new Object[] { currentUser.getName(), method.name(), resource });
		LOG_RES.logger().info("0300.0006", new Object[] { currentUser.getName(), method.name(), resource });
		throw new AuthorizationException(msg.getMessage());
	}

	public static boolean isAuthorizedUser(String resource, MethodType method) {
		// Checks the user bound to the current invocation.
		return isAuthorizedUser(InvokeState.getCurrentUser(), resource, method);
	}

	public boolean isAuthorizedUser(String username, String resource, MethodType method) {
		// Checks a user given only by name instead of the invoking one.
		User currentUser = new User(username);
		return isAuthorizedUser(currentUser, resource, method);
	}

	public static boolean isAuthorizedUser(User currentUser, String resource, MethodType method) {
		AuthConfiguration authConfig = (AuthConfiguration) BeanConfigUtil.getInstance().getBean("authConfig");
		// The key is the lowercased resource and method joined by an underscore, so resource
		// "APIs" with GET looks up "apis_get". A missing entry authorizes no one.
		List<String> allowedPrivileges = authConfig.getAuthMap().get(resource.toLowerCase() + "_" + method.toString().toLowerCase());
		if (allowedPrivileges == null) {
			return false;
		}
		
		boolean isAuthroizedUser = UMCUtil.isAuthorizedUser(currentUser, allowedPrivileges);
		if (isAuthroizedUser) {
			LOG_RES.logger().debug("0300.0008", new Object[] { currentUser.getName(), method.name(), resource });
			return true;
		}
		return false;
	}


	public static boolean authorizeUserUpdate(String resource, MethodType method, String userId) throws AuthorizationException {
		// allowed for users updating their own account or holding the privilege for the resource
		UserManager userManager = (UserManager) BeanConfigUtil.getInstance().getBean("userManager");
		// Passes when the caller holds the resource privilege, or when the user record whose login
		// ID equals the caller's name has the ID userId.
		List<com.zallador.apigateway.api.model.umc.User> allUsers = userManager.getAll();
		User currentUser = InvokeState.getCurrentUser();
		boolean isAuthorizedUser = AuthFilter.isAuthorizedUser(resource, method);
		boolean isCurrentUser = false;
		for (com.zallador.apigateway.api.model.umc.User user : allUsers) {
			// A login-ID match with a different ID keeps the scan going, so only a record carrying
			// the caller's own login ID can mark them as the account owner.
			if (user.getLoginId().equals(currentUser.getName())) {
				if (user.getId().equals(userId)) {
					isCurrentUser = true;
					break;
				}
			}
		}

		if (!isCurrentUser && !isAuthorizedUser) {
			LocalizedMessage msg = LOG_RES.newMessage("0300.0006",new Object[]{ currentUser.getName(), method.name(), resource });
			LOG_RES.logger().info("0300.0006",new Object[]{ currentUser.getName(), method.name(), resource });
			throw new AuthorizationException(msg.getMessage());
		}

		return true;
	}
	
	public static void authorizeAccessProfileUpdate(String resource, MethodType method, String accessProfileId) throws AuthorizationException {
		//users with the umc PUT privilege may update any access profile
		if (AuthFilter.isAuthorizedUser("umc", MethodType.PUT)) {
			return;
		}
		
		String currentUser = InvokeState.getCurrentUser().getName();
		AccessProfileManager accessProfileManager = (AccessProfileManager) BeanConfigUtil.getInstance().getBean("accessProfileManager");
		
		//otherwise only a team admin of the access profile may update it
		if (!accessProfileManager.isTeamAdmin(currentUser, accessProfileId)) {
			LocalizedMessage msg = LOG_RES.newMessage("0300.0006",new Object[]{ currentUser, method.name(), resource });
			LOG_RES.logger().info("0300.0006",new Object[]{ currentUser, method.name(), resource });
			throw new AuthorizationException(msg.getMessage());
		}
	}
}
