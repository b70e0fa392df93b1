/*
 * Holds the shared state of one migration run: source and destination locations, instance names,
 * versions, index names, flags and cached clients. It also derives the source Elasticsearch
 * connection details. Those details come from a MigrationConfig when one is set, and otherwise
 * from the properties file named by sourceConnectionProperty, which is re-read on every call. The
 * Elasticsearch client, the Analytics datastore client and the password manager are created on
 * first request and cached in fields. Their setters replace the cached instance. Reindex results
 * accumulate in a list that callers receive by reference.
 */
package com.zallador.apigateway.migration.core;

import com.zallador.apigateway.core.datastore.AnalyticsDataStoreClient;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.migration.MigrationConfig;
import com.zallador.apigateway.migration.datastore.AnalyticsDSClient;
import com.zallador.apigateway.migration.datastore.ESClient;
import com.zallador.apigateway.migration.handlers.ReindexStatus;
import com.zallador.apigateway.migration.logger.ConsoleLogger;
import com.zallador.apigateway.migration.utils.MessagesProperties;
import com.zallador.apigateway.migration.utils.MigrationProperties;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.security.IPasswordManager;
import com.webmethods.sc.security.passman.impl.PassManConfig;
import com.wm.app.b2b.server.migrate.passman.PassManMigrationDriver;
import com.wm.app.b2b.server.util.security.OPMConfig;
import com.wm.passman.PasswordManagerException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Context class to hold environment information. whatever information is needed
 * will be retrieved from context only.Information load from the config.
 */
public class MigrationContext {

    /**
     * Static, so all contexts share one logger.
     */
    static Logger logger = LogManager.getLogger(MigrationContext.class);

    private String isSourceBkp;

    private String esSourceBkp;

    private String isDestLoc;

    /**
     * Filled on first call to getEsClient; stays null if creating the connection fails, so the
     * next call tries again.
     */
    private ElasticsearchClient esClient;

    private AnalyticsDataStoreClient analyticsDataStoreClient;

    private String pkgDestLoc;

    private String srcInstanceName;

    private String srcVersion;
    private String destVersion;
    private String destInstanceName;
    private String sourceEsIndex;
    private String destESIndex;
    private String edsBkpName;
    /**
     * Boxed Boolean, so getCloud returns null until setCloud is called.
     */
    private Boolean isCloud;
    private String cloudMigrationHandlerFileName;

    private TenantInfoProvider tenantInfoProvider;

    /**
     * Path of the source connection properties file; it must be set before the source getters are
     * used whenever migrationConfig is null.
     */
    private String sourceConnectionProperty;

    private MessagesProperties messageProperties;

    private MigrationProperties migrationProperties;

    /**
     * Cache for the password manager built from the destination instance configuration; it is not
     * used for REST-origin configurations.
     */
    private IPasswordManager passwordManager;

    /**
     * When non-null, it takes precedence over the properties file in getSourceURL,
     * getSourceESUserName and getSourceESPasword, and it makes hasSourceHostNameVerifier return
     * false.
     */
    private MigrationConfig migrationConfig;

    public MessagesProperties getMessageProperties() {
        return messageProperties;
    }

    public void setMessageProperties(MessagesProperties msgProperties) {
        messageProperties = msgProperties;
    }

    public MigrationProperties getMigrationProperties() {
        return migrationProperties;
    }

    public void setMigrationProperties(MigrationProperties migrationProperties) {
        this.migrationProperties = migrationProperties;
    }

    /**
     * @return the sourceEsIndex
     */
    public String getSourceEsIndex() {
        return sourceEsIndex;
    }

    /**
     * @param sourceEsIndex
     *            the sourceEsIndex to set
     */
    public void setSourceEsIndex(String sourceEsIndex) {
        this.sourceEsIndex = sourceEsIndex;
    }

    /**
     * @return the destESIndex
     */
    public String getDestESIndex() {
        return destESIndex;
    }

    /**
     * @param destESIndex
     *            the destESIndex to set
     */
    public void setDestESIndex(String destESIndex) {
        this.destESIndex = destESIndex;
    }

    /**
     * @return the srcInstanceName
     */
    public String getSrcInstanceName() {
        return srcInstanceName;
    }

    /**
     * @param instanceName the srcInstanceName to set
     */
    public void setSrcInstanceName(String instanceName) {
        this.srcInstanceName = instanceName;
    }

    /**
     * @return the srcVersion
     */
    public String getSrcVersion() {
        return srcVersion;
    }

    /**
     * @param srcVersion
     *            the srcVersion to set
     */
    public void setSrcVersion(String srcVersion) {
        this.srcVersion = srcVersion;
    }

    /**
     * @return the destVersion
     */
    public String getDestVersion() {
        return destVersion;
    }

    /**
     * @param destVersion
     *            the destVersion to set
     */
    public void setDestVersion(String destVersion) {
        this.destVersion = destVersion;
    }

    /**
     * @return the pkgDestLoc
     */
    public String getPkgDestLoc() {
        return pkgDestLoc;
    }

    /**
     * @param pkgDestLoc
     *            the pkgDestLoc to set
     */
    public void setPkgDestLoc(String pkgDestLoc) {
        this.pkgDestLoc = pkgDestLoc;
    }

    /**
     * Lazily creates the Elasticsearch client.
     *
     * @return the Elasticsearch client, or null if the connection could not be established
     */
    public ElasticsearchClient getEsClient() {
        // Only the first successful creation is cached. On failure the exception is reported on
        // the console and in the log, the half-built ESClient is closed, and null is returned
        // instead of throwing, so callers must check for null.
        if (esClient == null) {
            ESClient client = new ESClient(this);
            try {
                esClient = client.getESClient();
            } catch (Exception e) {
                ConsoleLogger
                        .log("Exception occurred while establishing connection to elastic search. Check whether ES is running. "
                                + e.getMessage());
                logger.error(
                        "Exception occurred while establishing connection to elastic search. Check whether ES is running. ",
                        e);
                try {
                    // A failure while closing is only logged so that it does not hide the original
                    // connection error.
                    client.closeConnection();
                } catch (Exception ex) {
                    logger.error("Error while closing elasticsearch connection", ex);
                }
            }
        }
        return esClient;
    }

    /**
     * getter for AnalyticsDataStoreClient
     * 
     * @return instance of AnalyticsDataStoreClient
     */
    public AnalyticsDataStoreClient getAnalyticsDSClient() {
        // Same lazy pattern as getEsClient: cached after the first success, null returned and the
        // partial client closed on failure, and retried on the next call.
        if (analyticsDataStoreClient == null) {
            AnalyticsDSClient client = new AnalyticsDSClient(this);
            try {
                analyticsDataStoreClient = client.getAnalyticsDSClient();
            } catch (Exception e) {
                ConsoleLogger
                        .log("Exception occurred while establishing connection to Analytics Datastore. Check whether Analytics Datastore is running. "
                                + e.getMessage());
                logger.error(
                        "Exception occurred while establishing connection to Analytics Datastore. Check whether Analytics Datastore is running. ",
                        e);
                try {
                    client.closeConnection();
                } catch (Exception ex) {
                    logger.error("Error while closing elasticsearch connection", ex);
                }
            }
        }
        return analyticsDataStoreClient;
    }

    /**
     * @param esClient
     *            the esClient to set
     */
    public void setEsClient(ElasticsearchClient esClient) {
        this.esClient = esClient;
    }

    /**
     * setter for AnalyticsDataStoreClient
     * 
     * @param client
     *            instance of AnalyticsDataStoreClient
     */
    public void setAnalyticsDSClient(AnalyticsDataStoreClient client) {
        this.analyticsDataStoreClient = client;
    }

    /**
     * @return the isSourceBkp
     */
    public String getIsSourceBkp() {
        return isSourceBkp;
    }

    /**
     * @param isSourceBkp
     *            the isSourceBkp to set
     */
    public void setIsSourceBkp(String isSourceBkp) {
        this.isSourceBkp = isSourceBkp;
    }

    /**
     * @return the esSourceBkp
     */
    public String getEsSourceBkp() {
        return esSourceBkp;
    }

    /**
     * @param esSourceBkp
     *            the esSourceBkp to set
     */
    public void setEsSourceBkp(String esSourceBkp) {
        this.esSourceBkp = esSourceBkp;
    }

    /**
     * @return the isDestLoc
     */
    public String getIsDestLoc() {
        return isDestLoc;
    }

    /**
     * @param isDestLoc
     *            the isDestLoc to set
     */
    public void setIsDestLoc(String isDestLoc) {
        this.isDestLoc = isDestLoc;
    }

    /**
     * @return the destInstanceName
     */
    public String getDestInstanceName() {
        return destInstanceName;
    }

    /**
     * @param destInstanceName the destInstanceName to set
     */
    public void setDestInstanceName(String destInstanceName) {
        this.destInstanceName = destInstanceName;
    }

    /**
     * @return the edsBkpName
     */
    public String getEdsBkpName() {
        return edsBkpName;
    }

    /**
     * @param edsBkpName the edsBkpName to set
     */
    public void setEdsBkpName(String edsBkpName) {
        this.edsBkpName = edsBkpName;
    }

    /**
     * @return the isCloud
     */
    public Boolean getCloud() {
        return isCloud;
    }

    /**
     * @param cloud the isCloud to set
     */
    public void setCloud(Boolean cloud) {
        isCloud = cloud;
    }


    /**
     * @return the cloudMigrationHandlerFileName
     */
    public String getCloudMigrationHandlerFileName() {
        return cloudMigrationHandlerFileName;
    }

    /**
     * @param cloudMigrationHandlerFileName
     *            the cloudMigrationHandlerFileName to set
     */
    public void setCloudMigrationHandlerFileName(String cloudMigrationHandlerFileName) {
        this.cloudMigrationHandlerFileName = cloudMigrationHandlerFileName;
    }

    /**
     * @return the tenantInfoProvider
     */
    public TenantInfoProvider getTenantInfoProvider() {
        return this.tenantInfoProvider;
    }

    /**
     * @param tenantInfoProvider
     *            the tenantInfoProvider to set
     */
    public void setTenantInfoProvider(TenantInfoProvider tenantInfoProvider) {
        this.tenantInfoProvider = tenantInfoProvider;
    }

    /**
     * @return the sourceConnectionProperty
     */
    public String getSourceConnectionProperty() {
        return sourceConnectionProperty;
    }

    /**
     * @param sourceConnectionProperty
     *            the sourceConnectionProperty to set
     */
    public void setSourceConnectionProperty(String sourceConnectionProperty) {
        this.sourceConnectionProperty = sourceConnectionProperty;
    }

    public MigrationConfig getMigrationConfig() {
        return migrationConfig;
    }

    public void setMigrationConfig(MigrationConfig migrationConfig) {
        this.migrationConfig = migrationConfig;
    }

    public String getSourceURL() throws IOException {
        if (migrationConfig != null) {
            return this.migrationConfig.getSourceElasticsearch().getUrl();
        }
        Properties prop = getProperties();

        String hosts = prop.getProperty("pg.gateway.elasticsearch.hosts");
        boolean https = Boolean.parseBoolean(prop.getProperty("pg.gateway.elasticsearch.https.enabled", "false"));

        // A missing or whitespace-only hosts value stops the migration with
        // IllegalArgumentException rather than building a URL without a host.
        if (hosts == null || hosts.trim().length() == 0) {
            throw new IllegalArgumentException(
                    "Source Elasticsearch host is not configured. Please configure the hosts in config.properties in source API Gateway install location");
        }

        String host = hosts;

        // Only the first comma-separated host is used, taken as it stands without trimming; a
        // single host is used whole.
        if (hosts.contains(",")) {
            host = hosts.split(",")[0];
        }

        return (https ? "https://" : "http://") + host;

    }

    /**
     * Reads the file afresh on every call, with no caching, so edits to the file between calls are
     * seen; the reader is closed by try-with-resources even if load fails.
     */
    private Properties getProperties() throws IOException {
        Properties prop = new Properties();
        try (FileReader reader = new FileReader(new File(getSourceConnectionProperty()))) {
            prop.load(reader);
        }
        return prop;
    }

    public String getSourceESUserName() throws IOException {
        if (migrationConfig != null) {
            return this.migrationConfig.getSourceElasticsearch().getUsername();
        }
        Properties prop = getProperties();
        // Returns null when the key is absent from the file.
        return prop.getProperty("pg.gateway.elasticsearch.http.username");

    }

    /**
     * With a MigrationConfig this is always false. Otherwise the flag is true only if the property
     * reads "true". A missing or unreadable file is logged at debug level and also yields false,
     * whereas the other source getters propagate the IOException.
     */
    public boolean hasSourceHostNameVerifier() throws IOException {
        if (migrationConfig != null) {
            return false;
        }
        try {
            Properties prop = getProperties();
            return Boolean.parseBoolean(prop.getProperty("pg.gateway.elasticsearch.https.enforce.hostname.verification"));
        } catch (Exception ex) {
            logger.debug(String.format("Exception while trying to get source es host name verifier - %s", ex.getMessage()));
        }
        return false;
    }

    public String getSourceESPasword() throws IOException {
        if (migrationConfig != null) {
            return this.migrationConfig.getSourceElasticsearch().getPassword();
        }
        Properties prop = getProperties();
        // Returns the property value as stored in the file, or null when the key is absent.
        return prop.getProperty("pg.gateway.elasticsearch.http.password");

    }

    /**
     * A REST-origin configuration always gets the "passman" bean from BeanConfigUtil on each call,
     * bypassing the cached field. Otherwise the manager is built once from the destination
     * instance config directory. Example: isDestLoc "/opt/gw" and destInstanceName "default" give
     * "/opt/gw/instances/default/config" on a system using "/" as separator.
     */
    public IPasswordManager getPasswordManager() throws PasswordManagerException {
        if (migrationConfig != null && migrationConfig.isOriginREST()) {
            return (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
        }

        if (passwordManager == null) {
            String configDir = getIsDestLoc() + File.separator + "instances" + File.separator + getDestInstanceName()
                    + File.separator + "config";
            PassManMigrationDriver driver = new PassManMigrationDriver(new File(configDir));
            PassManConfig config = new OPMConfig(new File(configDir)).asPassManConfig();
            passwordManager = new MigrationPasswordManager(driver, config);
        }
        return passwordManager;
    }

    public void setPasswordManager(IPasswordManager passwordManager) {
        this.passwordManager = passwordManager;
    }

    /**
     * Package-private and mutable; getReindexStatusList returns this same list, so callers see and
     * can change its contents.
     */
    List<ReindexStatus> reindexStatusList = new ArrayList<>();

    public void addReindexStatus(ReindexStatus reindexStatus) {
        reindexStatusList.add(reindexStatus);
    }

    public List<ReindexStatus> getReindexStatusList() {
        return reindexStatusList;
    }

}
