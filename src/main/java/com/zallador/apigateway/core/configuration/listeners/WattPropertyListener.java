/*
 * Applies saved settings when the "settings" configuration is updated: the "savedSettings"
 * property is converted into a Settings object, and its watt keys are passed to the injected
 * property manager. Other event kinds are ignored.
 */
package com.zallador.apigateway.core.configuration.listeners;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.configuration.Settings;
import com.zallador.apigateway.core.administration.ISWattPropertyManager;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

public class WattPropertyListener implements GatewayEventListener<Configuration> {

    public static final String BEAN_NAME = "WattPropertyListener";

    private static PGLoggingResources LOG_RES = new PGLoggingResources(WattPropertyListener.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);

    /**
     * Injected through the setter; it must be present before a matching update arrives.
     */
    private ISWattPropertyManager isWattPropertyManager;

    /**
     * @return the isWattPropertyManager
     */
    public ISWattPropertyManager getIsWattPropertyManager() {

        return isWattPropertyManager;
    }

    /**
     * @param isWattPropertyManager the isWattPropertyManager to set
     */
    public void setIsWattPropertyManager(ISWattPropertyManager isWattPropertyManager) {

        this.isWattPropertyManager = isWattPropertyManager;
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
            if (!"settings".equals(newObj.getConfigId())) {
                return;
            }
            LOG_RES.logger().debugString("WattPropertyListener called");
            ObjectMapper objectMapper = new ObjectMapper();
            // Jackson converts the raw property value into Settings; if the key is absent,
            // convertValue returns null and the next line throws, which the catch turns into a log
            // entry.
            Settings settings = objectMapper.convertValue(newObj.getProperties().get("savedSettings"),
                    Settings.class);
            isWattPropertyManager.setWattProperty(settings.getWattKeys());
        } catch (Exception e) {
            // Exceptions are logged and never rethrown, so a malformed payload does not reach the
            // event source.
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
        }
    }

    @Override
    public void onLoad(Configuration obj) {

    }

}
