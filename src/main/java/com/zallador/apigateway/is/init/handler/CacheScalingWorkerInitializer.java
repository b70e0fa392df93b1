/*
 * Reads cache properties into the GatewayCacheFactory singleton, then starts three periodic jobs:
 * the cache auto scaler, the bounded cache resizer and the statistics processor. Each job takes
 * its interval in minutes from those properties.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.persistence.handlers.base.CacheAutoScaler;
import com.zallador.apigateway.core.persistence.handlers.base.CacheStatisticsProcessor;
import com.zallador.apigateway.core.persistence.handlers.base.GatewayCacheFactory;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

public class CacheScalingWorkerInitializer implements Initializer {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(CacheScalingWorkerInitializer.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    @Override
    public void initialize() throws RuntimeException {
        try {
            // Must run before the scheduler calls, because each of them reads its interval from
            // the properties loaded here.
            GatewayCacheFactory.getInstance().loadCacheProperties();
            CacheAutoScaler.initAutoScaleScheduler(GatewayCacheFactory
                    .getInstance()
                    .getCacheProperties()
                    .getAutoScalerIntervalInMinutes());
            CacheAutoScaler.initBoundedCacheResizerScheduler(GatewayCacheFactory
                    .getInstance()
                    .getCacheProperties()
                    .getBoundedCacheResizerIntervalInMinutes());
            CacheStatisticsProcessor.initStatisticProcessor(GatewayCacheFactory
                    .getInstance()
                    .getCacheProperties()
                    .getStatisticsProcessorIntervalInMinutes());
        } catch (Exception ex) {
            // Only the message is logged, at debug level. The jobs started before the failing call
            // keep running, and the ones after it are not started.
            LOG_RES.logger().debugString("Exception while initializing Cache Auto Scaler " + ex.getMessage());
        }

    }
}
