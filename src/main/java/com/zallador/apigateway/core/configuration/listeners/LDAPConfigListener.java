/*
 * Reacts to configuration updates whose id is "ldapConfig" by converting the "ldapConfig" entry of
 * the new properties into an LDAPConfiguration and passing it to the injected LDAP manager.
 * Create, delete and load events are ignored, and the old configuration is never read.
 */
package com.zallador.apigateway.core.configuration.listeners;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.ldap.LDAPConfiguration;
import com.zallador.apigateway.core.umc.ISLDAPManager;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

public class LDAPConfigListener implements GatewayEventListener<Configuration> {

    public static final String BEAN_NAME = "LDAPConfigListener";

    private static PGLoggingResources LOG_RES = new PGLoggingResources(LDAPConfigListener.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);

    /**
     * Injected through the setter; it must be set before the first matching update, otherwise the
     * call below throws and the error is only logged.
     */
    private ISLDAPManager isldapManager;

    @Override
    public void onCreate(Configuration obj) {

    }

    @Override
    public void onDelete(Configuration obj) {

    }

    @Override
    public void onUpdate(Configuration newObj, Configuration oldObj) {
        try {
            if (!"ldapConfig".equals(newObj.getConfigId())) {
                return;
            }
            LOG_RES.logger().debugString("LDAPConfigListener called");
            ObjectMapper objectMapper = new ObjectMapper();
            // Jackson maps the raw property value onto LDAPConfiguration's fields; a missing key
            // yields null, and unknown fields make convertValue throw.
            LDAPConfiguration ldapConfiguration = objectMapper.convertValue(newObj.getProperties().get("ldapConfig"),
                    LDAPConfiguration.class);
            isldapManager.updateLDAPConfiguration(ldapConfiguration);
        } catch (Exception e) {
            // Every failure, including a null event or an unset manager, is logged with its stack
            // trace and not rethrown.
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
        }
    }

    @Override
    public void onLoad(Configuration obj) {
    }

    public ISLDAPManager getIsldapManager() {
        return isldapManager;
    }

    public void setIsldapManager(ISLDAPManager isldapManager) {
        this.isldapManager = isldapManager;
    }

}
