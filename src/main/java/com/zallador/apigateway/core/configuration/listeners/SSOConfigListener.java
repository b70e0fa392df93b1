/*
 * Saves SAML SSO identity provider metadata when the "samlsso" configuration is updated, by
 * passing the new properties map to the injected metadata generator. Each update logs a start
 * message and a completion message. Any check that finds nothing to do logs why at debug level and
 * returns early.
 */
package com.zallador.apigateway.core.configuration.listeners;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.sso.SSOMetadataGenerator;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.util.Map;

public class SSOConfigListener implements GatewayEventListener<Configuration> {

    public static final String BEAN_NAME = "SSOConfigListener";

    private static final ILoggingResources loggingResources = ConfigProvider.getInstance()
        .getLoggingProvider()
        .getLoggingResources(SSOConfigListener.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);

    /**
     * Injected via the setter; a matching update with properties needs it to be set.
     */
    private SSOMetadataGenerator ssoMetadataGenerator;

    @Override
    public void onCreate(Configuration obj) {

    }

    @Override
    public void onDelete(Configuration obj) {

    }

    @Override
    public void onUpdate(Configuration newObj, Configuration oldObj) {
        try {
            loggingResources.logger().debugString(() -> "SSOConfigListener called");
            // The null check must come before getConfigId is read, and the id check before the
            // properties are touched.
            if (newObj == null) {
                loggingResources.logger().debugString(() -> "newObj is null");
                return;
            }
            else if (!("samlsso".equals(newObj.getConfigId()))) {
                loggingResources.logger()
                    .debugString(() -> "newObj config id not matching with samlsso : " + newObj.getConfigId());
                return;
            }
            Map<String, Object> newProperties = newObj.getProperties();
            // A matching configuration with no properties is skipped instead of being passed to
            // the generator.
            if (newProperties == null) {
                loggingResources.logger().debugString(() -> "newProperties is null");
                return;
            }
            ssoMetadataGenerator.saveIDPMetadata(newProperties);
        }
        catch (Exception e) {
            // The stack trace is written only at debug level; the error-level entry carries a
            // fixed message without exception details.
            loggingResources.logger().debugStackTrace(() -> "Error in saving SSO configuration", e);
            loggingResources.logger().errorString(() -> "Error in saving SSO configuration");
        }
        finally {
            // Runs on every path, including the early returns, so each start message has a
            // matching completion message.
            loggingResources.logger().debugString(() -> "SSOConfigListener completed");
        }

    }

    @Override
    public void onLoad(Configuration obj) {

    }

    public SSOMetadataGenerator getSsoMetadataGenerator() {

        return ssoMetadataGenerator;
    }

    public void setSsoMetadataGenerator(SSOMetadataGenerator ssoMetadataGenerator) {

        this.ssoMetadataGenerator = ssoMetadataGenerator;
    }

}
