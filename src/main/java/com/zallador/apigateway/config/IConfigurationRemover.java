/*
 * Contract for removing one kind of configuration based on a pipeline; the loading manager passes
 * a null context to delete.
 */
package com.zallador.apigateway.config;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.wm.data.IData;

public interface IConfigurationRemover {

    ILoggingResources LOG_RES = new PGLoggingResources(IConfigurationRemover.class,
            ILoggerProvider.LoggingFacility.CONFIGURATION);
    /**
     * Implicitly public static final and shared by all implementers.
     */
    ILogger logger = LOG_RES.logger();

    void delete(ConfigurationContext configurationContext, IData pipeline) throws Exception;

    String getKey();
}
