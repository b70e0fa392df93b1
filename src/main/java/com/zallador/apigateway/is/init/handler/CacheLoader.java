/*
 * Asks PersistenceHandlerFactory to load all entities at startup. Any exception is logged with its
 * stack trace and swallowed, so initialize returns normally even when loading fails.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.persistence.handlers.base.PersistenceHandlerFactory;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

public class CacheLoader implements Initializer {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(CacheLoader.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    @Override
    public void initialize() throws RuntimeException {
        try {
            PersistenceHandlerFactory.getInstance().loadAllEntities();
        } catch (Exception ex) {
            LOG_RES.logger().errorStackTrace("Unable to load caches: ", ex);
        }
    }

}
