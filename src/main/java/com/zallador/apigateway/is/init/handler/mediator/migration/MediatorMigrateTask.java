package com.zallador.apigateway.is.init.handler.mediator.migration;

import java.util.Properties;

public interface MediatorMigrateTask {
	
	/**
	 * Migrate specific mediator properties like ES, SMTP, KS, LB, etc...
	 * @param parentPorperties mediator properties whose keys start with this task's prefix.
	 */
	void migrate(Properties parentPorperties);
	
	/**
	 * Matched with a case-sensitive startsWith against property names. It selects which properties
	 * migrate receives, and keys keep the prefix.
	 */
	String getPropertiesPrefix();

}
