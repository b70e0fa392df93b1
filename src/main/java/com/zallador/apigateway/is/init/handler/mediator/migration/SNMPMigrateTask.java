/*
 * Migrates mapped mediator keys into the snmpDestinationConfig configuration, translating values
 * through the value map, with no extra properties.
 */
package com.zallador.apigateway.is.init.handler.mediator.migration;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Map;
import java.util.Properties;

public class SNMPMigrateTask extends AbstractMediatorMigrateTask {

	/**
	 * Prefix pg matches every key beginning with pg, so only entries in this task's key map are
	 * read.
	 */
	private static final String ES_PROPERTIES_PREFIX = "pg";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(SNMPMigrateTask.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	@Override
	public void migrate(Properties parentPorperties) {
		super.migrate(parentPorperties, "snmpDestinationConfig", false);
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
		// Nothing to add in this task, currently
	}

}
