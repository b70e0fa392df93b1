/*
 * Migrates mapped mediator keys into the configuration with id extended, translating values
 * through the value map, with no extra properties.
 */
package com.zallador.apigateway.is.init.handler.mediator.migration;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Map;
import java.util.Properties;

public class ExtendedSettingsMigrateTask extends AbstractMediatorMigrateTask {
	
	
	/**
	 * Prefix pg matches every key starting with pg, including those given to other tasks. Only
	 * keys in this task's key map are used.
	 */
	private static final String ES_PROPERTIES_PREFIX = "pg";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ExtendedSettingsMigrateTask.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	
	@Override
	public void migrate(Properties properties) {
		super.migrate(properties, "extended", false);
	}

	@Override
	public String getPropertiesPrefix() {
		return ES_PROPERTIES_PREFIX;
	}

	@Override
	protected void addTaskSpecificProperties(Map<String, Object> configurationPropertiesMap) {
		// Nothing to add 
	}

	@Override
	protected PGLoggingResources getLogger() {
		return LOG_RES;
	}

}
