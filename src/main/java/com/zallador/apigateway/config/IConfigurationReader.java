/*
 * Contract for a reader that copies one part of the configuration into an IData; getKey is the
 * name callers use to request it.
 */
package com.zallador.apigateway.config;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.wm.data.IData;

public interface IConfigurationReader {

    /**
     * Shared by all implementers, but registered under IConfigurationUpdater.class.
     */
    ILoggingResources LOG_RES = new PGLoggingResources(IConfigurationUpdater.class,
            ILoggerProvider.LoggingFacility.CONFIGURATION);

    ILogger logger = LOG_RES.logger();

    void writeToIData(ConfigurationContext configContext, IData iData) throws Exception;

    String getKey();
}
