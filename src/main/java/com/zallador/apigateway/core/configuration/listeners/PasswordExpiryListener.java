/*
 * Forwards updates of the "passwordExpiry" configuration to the injected password manager, passing
 * the new properties map unchanged. Other event kinds are ignored, and the previous configuration
 * is not read.
 */
package com.zallador.apigateway.core.configuration.listeners;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.umc.ISPasswordManager;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

public class PasswordExpiryListener implements GatewayEventListener<Configuration> {

    public static final String BEAN_NAME = "PasswordExpiryListener";

    private static PGLoggingResources LOG_RES = new PGLoggingResources(PasswordExpiryListener.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);

    /**
     * Set through the setter before events arrive; a null manager makes a matching update throw,
     * which is then only logged.
     */
    private ISPasswordManager isPasswordManager;

    @Override
    public void onCreate(Configuration obj) {

    }

    @Override
    public void onDelete(Configuration obj) {

    }

    @Override
    public void onUpdate(Configuration newObj, Configuration oldObj) {
        try {
            // Updates for any other configuration id return here without logging.
            if (!"passwordExpiry".equals(newObj.getConfigId())) {
                return;
            }
            LOG_RES.logger().debugString("PasswordExpiryListener called");
            isPasswordManager.setPasswordExpirySettings(newObj.getProperties());

        } catch (Exception e) {
            // Failures are logged with their stack trace and swallowed rather than passed back to
            // the caller.
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
        }

    }

    @Override
    public void onLoad(Configuration obj) {

    }

    public ISPasswordManager getIsPasswordManager() {

        return isPasswordManager;
    }

    public void setIsPasswordManager(ISPasswordManager isPasswordManager) {

        this.isPasswordManager = isPasswordManager;
    }

}
