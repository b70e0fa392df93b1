/*
 * Base for analytics data store clients built on the Elasticsearch low-level RestClient and its
 * Sniffer. Subclasses implement createClient to build them, and init calls it with the cluster
 * node list and properties supplied by the constructor or setters. close releases the sniffer
 * first and then the rest client, and finalize calls close as a fallback. The injected
 * configuration object is exposed but not read by init.
 */
package com.zallador.apigateway.core.datastore;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.sniff.Sniffer;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractAnalyticsDataStoreClient implements AnalyticsDataStoreClient {

    public static final String BEAN_NAME = "analyticsDataStoreClient";

    public static final ILoggingResources LOG_RES =
            ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(AbstractAnalyticsDataStoreClient.class,
                    ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    public static final ILogger LOGGER = LOG_RES.logger();
    /**
     * Both fields stay null until a subclass's createClient assigns them; close skips whichever is
     * still null.
     */
    protected Sniffer sniffer;
    protected RestClient restClient;
    private List<String> clusterNodes;
    private Properties properties;

    /**
     * Filled by Spring autowiring or by the setter.
     */
    @Autowired
    protected AnalyticsDataStoreConfiguration analyticsDataStoreConfiguration;

    protected AbstractAnalyticsDataStoreClient() {

    }

    protected AbstractAnalyticsDataStoreClient(List<String> clusterNodes, Properties properties) {

        this.clusterNodes = clusterNodes;
        this.properties = properties;
    }

    /**
     * Uses the node list and properties as they are at call time, so setters must run before init;
     * a failure from createClient propagates to the caller.
     */
    public void init() throws Exception {

        createClient(clusterNodes, properties);
    }

    protected abstract void createClient(List<String> clusterNodes, Properties properties) throws Exception;

    protected abstract void createClient(List<String> clusterNodes, AnalyticsDataStoreConfiguration analyticsDataStoreConfiguration)
            throws Exception;

    @Override
    public void close() {

        // The sniffer is closed before the rest client; an IOException from closing the client is
        // logged, not thrown.
        if (sniffer != null) {
            sniffer.close();
        }
        if (restClient != null) {
            try {
                restClient.close();
            }
            catch (IOException e) {
                LOGGER.error("0300.9999", "Error while closing rest client for data store.", e);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {

        close();
        super.finalize();
    }

    public List<String> getClusterNodes() {

        return clusterNodes;
    }

    public void setClusterNodes(List<String> clusterNodes) {

        this.clusterNodes = clusterNodes;
    }

    public Properties getProperties() {

        return properties;
    }

    public void setProperties(Properties properties) {

        this.properties = properties;
    }

    @Override
    public AnalyticsDataStoreConfiguration getAnalyticsDataStoreConfiguration() {

        return analyticsDataStoreConfiguration;
    }

    public void setAnalyticsDataStoreConfiguration(AnalyticsDataStoreConfiguration analyticsDataStoreConfiguration) {

        this.analyticsDataStoreConfiguration = analyticsDataStoreConfiguration;
    }
}
