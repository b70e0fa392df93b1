package com.zallador.apigateway.auth.connection;

import com.zallador.apigateway.auth.model.UserObject;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.wm.app.b2b.server.Server;

/**
 * 
 * CloudThirdPartyLoginVerifier serves two purpose.
 * 1. Fetches, through the registered ThirdPartyLoginProcessor, the user object
 * for the provided credentials from the configured login URL.
 * 2. Holds the registered ThirdPartyLoginProcessor implementation.
 * 
 */
public class CloudThirdPartyLoginVerifier {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(CloudThirdPartyLoginVerifier .class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final ILogger logger = LOG_RES.logger();
    /**
     * Static, so one processor serves every verifier instance, and registering again replaces the
     * previous one.
     */
    private static ThirdPartyLoginProcessor loginProcessor = null;
    private String loginURL = null;

    public static void registerLoginProcessor(ThirdPartyLoginProcessor processor){
        loginProcessor = processor;
    }

    /**
     * After this, getUserObject returns null, because the failed call is caught below.
     */
    public static void deRegisterLoginResponseProcessor(){
        loginProcessor = null;
    }
    
 
    /**
     * Receives the login URL used to retrieve the user object
     * for a given username and password
     *
     * @param url
     */
    public CloudThirdPartyLoginVerifier(String url) {
        // With a null URL the field stays null and only an error is logged. No exception is
        // thrown.
        if (url != null) {
        	this.loginURL = url;
            String message = "cloudThirdPartyLogin request URL for getting user object is:  ";
            logger.debug("0004.8887", new String[]{message+  this.loginURL});
        } else {
            logger.error("0004.8889", new String[]{"Invalid cloudThirdPartyLogin URL"});
        }
    }

    /**
     * Returns user object when providing username and password
     *
     * @param userName
     * @param password
     */
    public UserObject getUserObject(String userName, String password) {
        // Any exception from the processor is logged at debug level and becomes a null result.
        // Callers therefore see failure and "no user" the same way.
        try {
            logger.debug("0004.8887", new String[]{"The username used to communication with cloudThirdPartyLogin is: " + userName});
            return loginProcessor.getUserObject(loginURL,userName, password);
        } catch (Exception exe) {
            logger.debug("0004.8887", new String[]{"Processing Exception while cloudThirdPartyLogin communication: " + Server.getErrorText(exe)});
        }
        return null;
    }
}
