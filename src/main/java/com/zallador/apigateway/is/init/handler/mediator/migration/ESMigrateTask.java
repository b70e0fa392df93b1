/*
 * Migrates mediator keys starting with pg.es into the elasticsearchDestinationConfig
 * configuration, translating values through the value map. No extra properties are added.
 */
package com.zallador.apigateway.is.init.handler.mediator.migration;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Map;
import java.util.Properties;

public class ESMigrateTask extends AbstractMediatorMigrateTask {
	
	
	private static final String ES_PROPERTIES_PREFIX = "pg.es";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ESMigrateTask.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	
	/**
	 * The base class looks up this id and returns after logging if no such configuration exists.
	 */
	@Override
	public void migrate(Properties properties) {
		super.migrate(properties, "elasticsearchDestinationConfig", false);
	}

	@Override
	public String getPropertiesPrefix() {
		return ES_PROPERTIES_PREFIX;
	}

	@Override
	protected PGLoggingResources getLogger() {
		return LOG_RES;
	}

	@Override
	protected void addTaskSpecificProperties(Map<String, Object> configurationPropertiesMap) {
		// Nothing to add in the case of ES
	}

}
