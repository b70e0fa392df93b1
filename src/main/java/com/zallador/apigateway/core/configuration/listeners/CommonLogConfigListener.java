/*
 * Forwards updates of the "logConfig" configuration to the common logging manager, which receives
 * the new property map for its file beat and log config update. Create, delete and load events do
 * nothing. The manager is supplied by setter injection rather than looked up by bean name.
 */
package com.zallador.apigateway.core.configuration.listeners;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.administration.ISCommonLoggingManager;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

public class CommonLogConfigListener implements GatewayEventListener<Configuration> {

    public static final String BEAN_NAME = "commonLogConfigListener";

    private static PGLoggingResources loggingResources = new PGLoggingResources(CommonLogConfigListener.class,
            ILoggerProvider.LoggingFacility.GATEWAY_IS);

    /**
     * Set through setIsCommonLoggingManager. A matching update that arrives before it is set fails
     * inside onUpdate's try block and is only logged.
     */
    private ISCommonLoggingManager isCommonLoggingManager;
    
    @Override
    public void onCreate(Configuration obj) {
    }

    @Override
    public void onDelete(Configuration obj) {
    }

    @Override
    public void onUpdate(Configuration newObj, Configuration oldObj) {
        try {
            if (!"logConfig".equals(newObj.getConfigId())) {
                return;
            }
            loggingResources.logger().debugString("CommonLogConfigListener called");

            // Only the new properties are passed and the previous configuration is ignored, so the
            // manager is called on every matching update.
            isCommonLoggingManager.updateFileBeatAndLogConfig(newObj.getProperties());
        } catch (Exception e) {
            loggingResources.logger().errorStackTrace(e.getMessage(), e);
        }
    }

    @Override
    public void onLoad(Configuration obj) {
    }

	public ISCommonLoggingManager getIsCommonLoggingManager() {
		return isCommonLoggingManager;
	}

	public void setIsCommonLoggingManager(ISCommonLoggingManager isCommonLoggingManager) {
		this.isCommonLoggingManager = isCommonLoggingManager;
	}

}
