/*
 * Passes dataspace configuration updates to the cluster's dataspace so it can activate the new
 * settings against the old ones. Gateway events arrive through a single eager instance from
 * getInstance, and create, delete and load events are ignored. Logging is set up once in a static
 * block under the DATASPACE facility.
 */
package com.zallador.apigateway.core.handlers;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.core.persistence.handlers.cluster.ClusterPersistenceHandlerFactory;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.datawarp.DataSpace;
import com.zallador.pg.datawarp.DataSpaceConfig;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.spaces.SimpleDataSpace;
import com.zallador.pg.spaces.SimpleDataSpaceConfig;

/**
 * This class is used for listen the changes to DataSpaceConfig.
 */
public class DataspaceConfigListener implements GatewayEventListener<DataSpaceConfig> {

	/**
	 * Single eager instance that getInstance returns.
	 */
	private static DataspaceConfigListener _instance = new DataspaceConfigListener();
	private static final ILoggingResources LOG_RES;
	private static final ILogger LOGGER;

	static {
		// Resolved once when the class loads, so the config provider's logging provider must be
		// available by then.
		LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(DataspaceConfigListener.class,
				ILoggerProvider.LoggingFacility.DATASPACE);
		LOGGER = LOG_RES.logger();
	}

	@Override
	public void onCreate(DataSpaceConfig obj) {

	}

	@Override
	public void onDelete(DataSpaceConfig obj) {

	}

	/**
	 * Only updates act. Activation runs only when the cluster dataspace is a SimpleDataSpace;
	 * other dataspace types are left unchanged. Both configs must be SimpleDataSpaceConfig, or the
	 * casts fail.
	 */
	@Override
	public void onUpdate(DataSpaceConfig newObj, DataSpaceConfig oldObj) {
		// Looked up on every update, so activation targets whichever dataspace the factory holds
		// at that moment.
		DataSpace dataspace = ClusterPersistenceHandlerFactory.getInstance().getDataSpace();
		LOGGER.traceString(() -> "DataspaceConfigListener.onUpdate -> newObj = " + newObj);
		LOGGER.traceString(() -> "DataspaceConfigListener.onUpdate -> oldObj = " + oldObj);
		LOGGER.traceString(() -> "Activating the newObj dataspace configuration...");
		if (dataspace instanceof SimpleDataSpace) {
			SimpleDataSpace sds = (SimpleDataSpace) dataspace;
			try {
				sds.activate((SimpleDataSpaceConfig) newObj, (SimpleDataSpaceConfig) oldObj);
			} catch (InterruptedException e) {
				// Restores the interrupt flag, because the exception is not rethrown and onUpdate
				// returns normally to its caller.
				Thread.currentThread().interrupt();
				LOGGER.errorString(() -> "Dataspace activate operation interrupted due to exception. Exception : " + e.getMessage());
				// The error line carries only the message; the full stack trace goes to debug
				// level.
				LOGGER.debugStackTrace(() -> "Operation interrupted due to exception. Details : ", e);
			}
		}
	}

	@Override
	public void onLoad(DataSpaceConfig obj) {
	}

	public static DataspaceConfigListener getInstance() {
		return _instance;
	}
}
