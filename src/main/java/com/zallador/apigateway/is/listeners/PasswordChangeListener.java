/*
 * Copies a new password hash onto the stored user record, but only when the username is exactly
 * Administrator; every other username is only logged at debug level. The user manager comes from
 * the bean registry on first use, and update failures are logged instead of reaching the caller.
 */
package com.zallador.apigateway.is.listeners;

import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.security.IPasswordChangeListener;

public class PasswordChangeListener implements IPasswordChangeListener {

	private static PGLoggingResources LOG_RES = new PGLoggingResources(PasswordChangeListener.class,
			ILoggerProvider.LoggingFacility.ADMINISTRATION);
	private static PGLogger logger = LOG_RES.logger();
	private UserManager userManager;

	/**
	 * Reads the current record, rebuilds it through the builder with the new hash and writes it
	 * back with the three flags shown.
	 */
	public void passwordChanged(String username, String passwordHash) {
		logger.debugString(() -> "passwordChange Being Invoked for " + username);
		if ("Administrator".equals(username)) {
			User user = getUserManager().get(username);
			user = new User.Builder(user).withHashedPassword(passwordHash).build();
			try {
				getUserManager().update(user, false, true, true);
			} catch (Exception e) {
				logger.errorStackTrace("Error while updating password ", e);
			}
		}
	}

	/**
	 * The bean lookup runs only while the field is null; later calls reuse the cached manager.
	 */
	private UserManager getUserManager() {
		if (userManager == null) {
			userManager = (UserManager) BeanConfigUtil.getInstance().getBean("userManager");
		}
		return userManager;
	}
}
