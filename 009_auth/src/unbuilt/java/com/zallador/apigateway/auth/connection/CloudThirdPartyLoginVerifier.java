/*
 * Fetches a user object for a username and password by delegating to a processor held in a static
 * field shared by every instance. registerLoginProcessor must run before getUserObject. While no
 * processor is registered, the call throws a NullPointerException, which is caught, logged and
 * turned into a null result. Any exception from the processor likewise yields null rather than
 * being rethrown.
 */
package com.zallador.apigateway.auth.connection;

import com.zallador.apigateway.auth.model.UserObject;
import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;

public class CloudThirdPartyLoginVerifier {

	/**
	 * Static, so registering or deregistering affects every verifier at once, including ones
	 * already built.
	 */
	private static ThirdPartyLoginProcessor loginProcessor = null;
	private String loginURL = null;

	public static void registerLoginProcessor(ThirdPartyLoginProcessor processor) {
		loginProcessor = processor;
	}

	public static void deRegisterLoginResponseProcessor() {
		loginProcessor = null;
	}

	/**
	 * A null url is only logged; loginURL stays null and is still handed to the processor later.
	 */
	public CloudThirdPartyLoginVerifier(String url) {
		if (url != null) {
			loginURL = url;
			JournalLogger.logDebug(9999, 12, new String[] {
					"cloudThirdPartyLogin request URL for getting user object is:  " + loginURL });
		} else {
			JournalLogger.logError(9999, 12, new String[] { "Invalid cloudThirdPartyLogin URL" });
		}
	}

	public UserObject getUserObject(String userName, String password) throws Exception {
		UserObject userObject = null;
		try {
			// The user object is retrieved through the registered login processor
			JournalLogger.logDebug(9999, 12,
					new String[] { "The username used to communication with cloudThirdPartyLogin is: " + userName });
			// Passes the URL from the constructor together with the caller's credentials
			// unchanged.
			userObject = loginProcessor.getUserObject(loginURL, userName, password);
		} catch (Exception exe) {
			JournalLogger.logError(9999, 12,
					new String[] { "Processing Exception while cloudThirdPartyLogin communication: " + Server.getErrorText(exe) });
		}
		// Null means either the processor found no user or some failure was logged above; callers
		// cannot tell which.
		return userObject;
	}
}
