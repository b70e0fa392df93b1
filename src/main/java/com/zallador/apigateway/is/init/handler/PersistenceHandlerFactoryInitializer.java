/*
 * Initializes the shared PersistenceHandlerFactory instance at startup.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.persistence.handlers.base.PersistenceHandlerFactory;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

public class PersistenceHandlerFactoryInitializer implements Initializer{
	private static final PGLoggingResources LOG_RES = new PGLoggingResources (PersistenceHandlerFactoryInitializer.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
 
	@Override
	public void initialize() throws RuntimeException 
	{
		try{
		// Any exception is logged with its stack trace and swallowed, so startup continues even
		// when the factory failed to initialize.
		PersistenceHandlerFactory.getInstance().initialize();
		}catch(Exception ex){
			LOG_RES.logger().errorStackTrace("Unable to initialize Persistence handler factory: ", ex);
		}
	}
}
