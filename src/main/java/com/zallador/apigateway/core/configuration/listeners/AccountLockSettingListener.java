/*
 * Pushes the account lock settings into the password manager whenever that configuration is
 * updated. Creation, deletion and load events are ignored. Only an update whose config id is
 * "accountLockSettings" gets past the filter in onUpdate, and its whole property map is handed to
 * the injected manager.
 */
package com.zallador.apigateway.core.configuration.listeners;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.umc.ISPasswordManager;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

public class AccountLockSettingListener implements GatewayEventListener<Configuration> {

    public static final String BEAN_NAME = "AccountLockSettingListener";

    private static PGLoggingResources loggingResources =
            new PGLoggingResources(AccountLockSettingListener.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);

    /**
     * Injected through the setter below. It must be set before a matching update arrives, because
     * onUpdate calls it without checking for null.
     */
    private ISPasswordManager isPasswordManager;

    public ISPasswordManager getIsPasswordManager() {
        return isPasswordManager;
    }

    public void setIsPasswordManager(ISPasswordManager isPasswordManager) {
        this.isPasswordManager = isPasswordManager;
    }

    @Override
    public void onCreate(Configuration obj) {
    }

    @Override
    public void onDelete(Configuration obj) {
    }

    @Override
    public void onUpdate(Configuration newObj, Configuration oldObj) {
        try {
            if (!"accountLockSettings".equals(newObj.getConfigId())) {
                return;
            }
            loggingResources.logger().debugString("AccountLockSettingListener called");
            isPasswordManager.setAccountExpirySettings(newObj.getProperties());
        } catch (Exception e) {
            // Failures inside the try are logged with their stack trace and swallowed, so the
            // exception never reaches whoever fired the event.
            loggingResources.logger().errorStackTrace(e.getMessage(), e);
        }
    }

    @Override
    public void onLoad(Configuration obj) {
    }

}
