/*
 * Copies the gateway's global Elasticsearch settings from an APIGConfigurations object into a new
 * ElasticSearchConfiguration, one setting at a time, so callers get a ready connection
 * configuration from one static call.
 */
package com.zallador.apigateway.cloud.datastore;

import com.zallador.apigateway.cloud.metering.utils.APIGConfigurations;
import com.zallador.apigateway.core.datastore.ElasticSearchConfiguration;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

public class ElasticSearchConfigurationBuilder {

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
            ElasticSearchConfigurationBuilder.class, ILoggerProvider.LoggingFacility.STAGE_MANAGEMENT);

    /**
     * Each call creates a fresh configuration and fills it before returning it, and nothing is
     * cached here, so callers never share one instance through this method.
     */
    public static ElasticSearchConfiguration buildConfig(final APIGConfigurations config) {

        ElasticSearchConfiguration esConfig = new ElasticSearchConfiguration();

        setConfigValues(config, esConfig);

        return esConfig;

    }

    private static void setConfigValues(final APIGConfigurations config,
                                        ElasticSearchConfiguration esConfig) {
        // Hosts come from the single global URL setting, and the same object later supplies the
        // host list to the client.
        esConfig.setHosts(config.getGlobalEsUrl());
        esConfig.setMaxRetryTimeOut(config.getGlobalEsHTTPmaxRetryTimeout());
        esConfig.setMaxNumOfPersistentConnection(config.getGlobalEsHTTPKeepAliveMaxConnections());

        esConfig.setEnableSSL(config.getSSLEnabled());
        esConfig.setMaxESWaitAtStartUpInSeconds(config.getGlobalMaxESWaitAtStartUpInSeconds());
        esConfig.setConnectionTimeoutInMilliSeconds(config.getGlobalConnectionTimeoutInMilliSeconds());
        esConfig.setEnableHostNameVerification(config.getGlobalEnableHostNameVerification());
        esConfig.setEnableKeepAlive(config.getGlobalEnableKeepAlive());
        // The outbound proxy is always switched off here, whatever the source settings hold.
        esConfig.setEnableOutBoundProxy(Boolean.FALSE);
        esConfig.setMaxNumOfPersistentConnectionPerRoute(config.getMaxNumOfPersistentConnectionPerRoute());
        // The source's socket timeout becomes the read timeout.
        esConfig.setReadTimeOutInMilliSeconds(config.getGlobalEsSocketTimeout());
        esConfig.setSniffEnabled(config.getGlobalSniffEnabled());
        esConfig.setSniffTimeIntervalInMilliSeconds(config.getGlobalSniffTimeIntervalInMilliSeconds());
        esConfig.setHeapSize(config.getHeapSize());
    }

}
