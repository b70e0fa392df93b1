/*
 * Migrates mediator keys starting with pg.lb into the loadBalancer configuration.
 */
package com.zallador.apigateway.is.init.handler.mediator.migration;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Map;
import java.util.Properties;

public class LBMigrateTask extends AbstractMediatorMigrateTask {

	private static final String LB_PROPERTIES_PREFIX = "pg.lb";
	private static final String APIGW_LB_CONFIG_ID = "loadBalancer";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(LBMigrateTask.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	
	@Override
	public void migrate(Properties properties) {
		// Passing true stores each migrated value as a one-element list and skips the value
		// translation. For example, a single mediator address string becomes a list holding that
		// string.
		super.migrate(properties, APIGW_LB_CONFIG_ID, true);
	}

	@Override
	public String getPropertiesPrefix() {
		return LB_PROPERTIES_PREFIX;
	}

	@Override
	protected PGLoggingResources getLogger() {
		return LOG_RES;
	}

	@Override
	protected void addTaskSpecificProperties(Map<String, Object> configurationPropertiesMap) {
		// Nothing to add for LB
	}

}
