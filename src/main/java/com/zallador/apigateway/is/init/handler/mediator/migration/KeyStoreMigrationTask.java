/*
 * Migrates mapped mediator keys into the keystore configuration, translating values through the
 * value map, with no extra properties.
 */
package com.zallador.apigateway.is.init.handler.mediator.migration;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Map;
import java.util.Properties;

public class KeyStoreMigrationTask extends AbstractMediatorMigrateTask {

	
	/**
	 * Prefix pg passes every key starting with pg, so the key map alone decides which entries this
	 * task reads.
	 */
	private static final String KS_PROPERTIES_PREFIX = "pg";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(KeyStoreMigrationTask.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	
	@Override
	public void migrate(Properties properties) {
		super.migrate(properties, "keystore", false);
	}

	@Override
	public String getPropertiesPrefix() {
		return KS_PROPERTIES_PREFIX;
	}	

	@Override
	protected void addTaskSpecificProperties(Map<String, Object> configurationPropertiesMap) {
		// Nothing to add in the case of the keystore
	}

	@Override
	protected PGLoggingResources getLogger() {
		return LOG_RES;
	}

}
