/*
 * Migrates mediator keys starting with pg.email into the emailDestinationConfig configuration,
 * translating values through the value map.
 */
package com.zallador.apigateway.is.init.handler.mediator.migration;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Map;
import java.util.Properties;

public class EmailMigrateTask extends AbstractMediatorMigrateTask {
	
	
	private static final String SMTP_PROPERTIES_PREFIX = "pg.email";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(EmailMigrateTask.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	
	@Override
	public void migrate(Properties properties) {
		super.migrate(properties, "emailDestinationConfig", false);
	}

	@Override
	public String getPropertiesPrefix() {
		return SMTP_PROPERTIES_PREFIX;
	}	

	@Override
	protected void addTaskSpecificProperties(Map<String, Object> configurationPropertiesMap) {
		// Runs after the mapping, so tls is always saved as None, even when a mediator key maps to
		// tls.
		configurationPropertiesMap.put( "tls" ,"None");		
	}

	@Override
	protected PGLoggingResources getLogger() {
		return LOG_RES;
	}
}
