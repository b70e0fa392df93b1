/*
 * Contract for applying one part of a configuration context. In the loading manager's main list,
 * isRunningServerRequired picks startup (false) or the pipeline import (true).
 */
package com.zallador.apigateway.config;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

public interface IConfigurationUpdater {

    ILoggingResources LOG_RES = new PGLoggingResources(IConfigurationUpdater.class,
            ILoggerProvider.LoggingFacility.CONFIGURATION);

    ILogger logger = LOG_RES.logger();

    void update(ConfigurationContext configurationContext) throws Exception;

    boolean isRunningServerRequired();
}
