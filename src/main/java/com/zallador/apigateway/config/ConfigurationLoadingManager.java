/*
 * A singleton that drives externalized gateway configuration through fixed, ordered lists of
 * updaters, secrets handlers, readers and removers. Configuration is read and written through a
 * parser created on first use. The startup import runs only updaters that don't need a running
 * server, the REST import runs only those that do, and a separate post-startup list runs once the
 * server is up. After updating, each secrets handler may hide secrets, and that outcome affects
 * what is written back. Readers fill an IData for the requested keys, and removers delete
 * configuration based on a pipeline.
 */
package com.zallador.apigateway.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.administration.ClusterSettings;
import com.zallador.apigateway.config.models.APIGatewayConfig;
import com.zallador.apigateway.config.models.Cluster;
import com.zallador.apigateway.config.models.Elasticsearch;
import com.zallador.apigateway.config.models.Filebeat;
import com.zallador.apigateway.config.models.Kibana;
import com.zallador.apigateway.config.readers.ClusterConfigReader;
import com.zallador.apigateway.config.readers.ElasticsearchConfigReader;
import com.zallador.apigateway.config.readers.FilebeatConfigReader;
import com.zallador.apigateway.config.readers.KeyStoreReader;
import com.zallador.apigateway.config.readers.KibanaConfigReader;
import com.zallador.apigateway.config.readers.LicenseReader;
import com.zallador.apigateway.config.readers.LogConfigReader;
import com.zallador.apigateway.config.readers.PortsReader;
import com.zallador.apigateway.config.readers.SettingsReader;
import com.zallador.apigateway.config.readers.TrustStoreReader;
import com.zallador.apigateway.config.remover.KeyStoreRemover;
import com.zallador.apigateway.config.remover.PortsRemover;
import com.zallador.apigateway.config.remover.TrustStoreRemover;
import com.zallador.apigateway.config.secrets.handlers.AliasSecretsHandler;
import com.zallador.apigateway.config.secrets.handlers.AnalyticsDataStoreSecretsHandler;
import com.zallador.apigateway.config.secrets.handlers.ElasticsearchSecretsHandler;
import com.zallador.apigateway.config.secrets.handlers.FilebeatSecretsHandler;
import com.zallador.apigateway.config.secrets.handlers.KibanaSecretsHandler;
import com.zallador.apigateway.config.updaters.AliasUpdater;
import com.zallador.apigateway.config.updaters.AnalyticsDataStoreConfigUpdater;
import com.zallador.apigateway.config.updaters.ClusterConfigUpdater;
import com.zallador.apigateway.config.updaters.ElasticsearchConfigUpdater;
import com.zallador.apigateway.config.updaters.FilebeatConfigUpdater;
import com.zallador.apigateway.config.updaters.KeyStoreUpdater;
import com.zallador.apigateway.config.updaters.KibanaConfigUpdater;
import com.zallador.apigateway.config.updaters.LicenseUpdater;
import com.zallador.apigateway.config.updaters.LogConfigUpdater;
import com.zallador.apigateway.config.updaters.MasterPasswordUpdater;
import com.zallador.apigateway.config.updaters.PortsUpdater;
import com.zallador.apigateway.config.updaters.SettingsUpdater;
import com.zallador.apigateway.config.updaters.TrustStoreUpdater;
import com.zallador.apigateway.config.updaters.UiPortConfigUpdater;
import com.zallador.apigateway.config.updaters.UserUpdater;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ConfigurationLoadingManager {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ConfigurationLoadingManager.class,
            ILoggerProvider.LoggingFacility.CONFIGURATION);

    /**
     * The field initializer runs before the static block below, so the instance exists when
     * initialize is called.
     */
    private static ConfigurationLoadingManager instance = new ConfigurationLoadingManager();
    private IConfigurationParser configurationParser;

    /**
     * Split by isRunningServerRequired: entries returning false run in
     * importConfigurationDuringStartup, and those returning true run in the pipeline-taking
     * importConfigurationAfterStartup.
     */
    private List<IConfigurationUpdater> configUpdaters;

    private List<IConfigurationSecretsHandler> secretsHandlers;
    private List<IConfigurationReader> configReaders;

    private List<IConfigurationRemover> configRemovers;

    /**
     * Run only by the no-argument importConfigurationAfterStartup, whatever their
     * isRunningServerRequired value.
     */
    private List<IConfigurationUpdater> postStartupUpdaters;

    public static ConfigurationLoadingManager getInstance() {
        return instance;
    }

    static {
        instance.initialize();
    }

    /**
     * The insertion order of each list is the order in which its entries run.
     */
    private void initialize() {
        configUpdaters = new ArrayList<>();
        configUpdaters.add(new ElasticsearchConfigUpdater());
        configUpdaters.add(new AnalyticsDataStoreConfigUpdater());
        configUpdaters.add(new KibanaConfigUpdater());
        configUpdaters.add(new FilebeatConfigUpdater());
        configUpdaters.add(new ClusterConfigUpdater());
        configUpdaters.add(new KeyStoreUpdater());
        configUpdaters.add(new TrustStoreUpdater());
        configUpdaters.add(new PortsUpdater());
        configUpdaters.add(new SettingsUpdater());
        configUpdaters.add(new LogConfigUpdater());
        configUpdaters.add(new LicenseUpdater());
        configUpdaters.add(new UiPortConfigUpdater());

        secretsHandlers = new ArrayList<>();
        secretsHandlers.add(new ElasticsearchSecretsHandler());
        secretsHandlers.add(new AnalyticsDataStoreSecretsHandler());
        secretsHandlers.add(new KibanaSecretsHandler());
        secretsHandlers.add(new FilebeatSecretsHandler());
        secretsHandlers.add(new AliasSecretsHandler());

        configReaders = new ArrayList<>();
        configReaders.add(new ElasticsearchConfigReader());
        configReaders.add(new KibanaConfigReader());
        configReaders.add(new FilebeatConfigReader());
        configReaders.add(new ClusterConfigReader());
        configReaders.add(new KeyStoreReader());
        configReaders.add(new TrustStoreReader());
        configReaders.add(new PortsReader());
        configReaders.add(new SettingsReader());
        configReaders.add(new LogConfigReader());
        configReaders.add(new LicenseReader());

        configRemovers = new ArrayList<>();
        configRemovers.add(new KeyStoreRemover());
        configRemovers.add(new TrustStoreRemover());
        configRemovers.add(new PortsRemover());

        postStartupUpdaters = new ArrayList<>();
        //Config updaters for post startup
        postStartupUpdaters.add(new AliasUpdater());
        postStartupUpdaters.add(new MasterPasswordUpdater());
        postStartupUpdaters.add(new UserUpdater());
    }

    /**
     * Each remover gets a null context, so it must work from the pipeline alone.
     */
    public void removeConfiguration(IData pipeline) throws Exception {
        for (IConfigurationRemover configRemover : configRemovers)
            configRemover.delete(null, pipeline);
    }

    /**
     * Loads the stored configuration and runs the updaters that can work before the server is up.
     * It then writes back the secrets part if any handler hid a secret, or otherwise the
     * pending-restart part if an updater marked the context dirty. If neither applies, nothing is
     * written.
     */
    public void importConfigurationDuringStartup() throws Exception {
        LOG_RES.logger().debugString(() -> "Loading configuration during startup");
        APIGatewayConfig apigw = loadAPIGatewayConfig();
        if(apigw == null) {
            LOG_RES.logger().debugString(() -> "No externalized configurations are loaded");
            return;
        }

        // There is no pipeline at startup, so the context holds only the loaded config.
        ConfigurationContext context = new ConfigurationContext(apigw, null);

        List<IConfigurationUpdater> updatersToRun = configUpdaters.stream().filter(updater -> !updater.isRunningServerRequired()).collect(Collectors.toList());
        for (IConfigurationUpdater updater : updatersToRun) {
            updater.update(context);
        }

        boolean secretsHidden = hideSecrets(apigw);

        // Secrets take priority: when both apply, pending restarts are not written in this call.
        if(secretsHidden) {
            APIGatewayConfig secrets = apigw.getSecrets();
            getConfigurationParser().writeConfig(secrets, false);
        }else if(context.isDirtyConfig()) {
            APIGatewayConfig pendingRestarts = apigw.getPendingRestarts();
            getConfigurationParser().writeConfig(pendingRestarts, true);
        }
    }

    /**
     * Runs the three post-startup updaters and hides secrets. It then always writes the whole
     * config back, even when no handler hid anything.
     */
    public void importConfigurationAfterStartup() throws Exception {
        LOG_RES.logger().debugString(() -> "Loading configuration after startup");
        APIGatewayConfig apigw = loadAPIGatewayConfig();
        if(apigw == null) {
            LOG_RES.logger().debugString(() -> "No externalized configurations are loaded");
            return;
        }

        ConfigurationContext context = new ConfigurationContext(apigw, null);

        for (IConfigurationUpdater updater : postStartupUpdaters) {
            updater.update(context);
        }
        hideSecrets(apigw);
        getConfigurationParser().writeConfig(apigw, false);
    }

    /**
     * When there is a pipeline, the config is parsed from its apigw document; otherwise it is read
     * from storage.
     */
    public void importConfigurationAfterStartup(IData pipeline) throws Exception {
        LOG_RES.logger().debugString(() -> "Loading configuration from REST payload");
        APIGatewayConfig apigw = retrieveConfiguration(pipeline);
        // Returns early only when both are null. A pipeline without a recognised apigw section
        // gives a null config, yet the updaters still run with only the pipeline to work from.
        if(apigw == null && pipeline == null) {
            LOG_RES.logger().debugString(() -> "No externalized configurations are loaded");
            return;
        }

        ConfigurationContext context = new ConfigurationContext(apigw, pipeline);
        // Selects the half of configUpdaters that the startup import skipped.
        List<IConfigurationUpdater> updatersToRun = configUpdaters.stream().filter(IConfigurationUpdater::isRunningServerRequired).collect(Collectors.toList());
        for (IConfigurationUpdater updater : updatersToRun) {
            updater.update(context);
        }
        // The result is ignored here; the config is written back either way.
        hideSecrets(apigw);
        getConfigurationParser().writeConfig(apigw, true);
    }

    public IData getConfigAsIData(List<String> configurations, IData pipeline) throws Exception {

        List<IConfigurationReader> readerList = new ArrayList<>();
        // A null or empty list selects every reader. Otherwise only readers whose getKey appears
        // in the list are kept, and unknown keys match nothing.
        if (CollectionUtils.eitherNullOrEmpty(configurations))
            readerList.addAll(configReaders);
        else
            readerList = configReaders.parallelStream().filter(reader -> configurations.contains(reader.getKey())).collect(Collectors.toList());

        IData iData = IDataFactory.create();

        // Reached when no key matched: an empty IData is returned without loading stored config.
        if (CollectionUtils.eitherNullOrEmpty(readerList))
            return iData;

        // Stored config is loaded once and shared by all selected readers through one context,
        // which also carries the caller's pipeline.
        APIGatewayConfig config = loadAPIGatewayConfig();
        ConfigurationContext configurationContext = new ConfigurationContext(config, pipeline);
        for (IConfigurationReader configReader : readerList)
            configReader.writeToIData(configurationContext, iData);

        return iData;
    }

    /**
     * The pipeline wins even when it yields null: a pipeline without usable apigw data returns
     * null, and storage is not consulted.
     */
    private APIGatewayConfig retrieveConfiguration(IData pipeline) throws Exception {
        APIGatewayConfig config = null;
        if (pipeline != null) {
            config = parse(pipeline);
            LOG_RES.logger().infoString("Configuration loaded from pipeline. APIGatewayConfig: " + config);
        } else {
            config = loadAPIGatewayConfig();
        }
        return config;
    }

    public APIGatewayConfig loadAPIGatewayConfig() throws Exception {
        return getConfigurationParser().readConfig();
    }

    private IConfigurationParser getConfigurationParser() {
        if (configurationParser == null)
            configurationParser = new ConfigurationParser(new ConfigurationLogger());
        return configurationParser;
    }

    /**
     * Only the elasticsearch, filebeat, kibana and cluster sections are bound into models, each
     * through JSON. If none of the five looked-up keys is present, including isBaseURL, the result
     * is null.
     */
    private APIGatewayConfig parse(IData pipeline) throws Exception {
        IData apigwIdata = null;
        if (pipeline != null) {
            apigwIdata = IDataUtil.getIData(pipeline.getCursor(), "apigw");
        }
        if (apigwIdata == null) {
            return null;
        }
        APIGatewayConfig config = null;
        IDataCursor cursor = apigwIdata.getCursor();
        IData elasticsearchConfiguration = IDataUtil.getIData(cursor, "elasticsearch");
        IData clusterConfiguration = IDataUtil.getIData(cursor, "cluster");
        IData filebeatConfiguration = IDataUtil.getIData(cursor, "filebeat");
        IData kibanaConfiguration = IDataUtil.getIData(cursor, "kibana");
        IData isBaseUrl = IDataUtil.getIData(cursor, "isBaseURL");

        ObjectMapper mapper = new ObjectMapper();
        // If isBaseURL is the only key present, a config is still created, with all four sections
        // null.
        if (elasticsearchConfiguration != null || kibanaConfiguration != null || isBaseUrl != null
                || clusterConfiguration != null || filebeatConfiguration != null) {
            config = new APIGatewayConfig();
            Elasticsearch elasticsearch = addToAPIGatewayConfig(elasticsearchConfiguration, mapper, Elasticsearch.class);
            if (elasticsearch != null) {
                // Elasticsearch, Kibana and cluster settings from the payload are marked pending
                // restart; Filebeat settings are not.
                elasticsearch.setPendingRestart("true");
            }
            config.setElasticsearch(elasticsearch);

            config.setFilebeat(addToAPIGatewayConfig(filebeatConfiguration, mapper, Filebeat.class));

            Kibana kibana = addToAPIGatewayConfig(kibanaConfiguration, mapper, Kibana.class);
            if (kibana != null) {
                kibana.setPendingRestart("true");
            }
            config.setKibana(kibana);

            // Cluster data arrives in the REST ClusterSettings shape and is mapped field by field
            // onto the Cluster model.
            Cluster cluster = convertToCluster(addToAPIGatewayConfig(clusterConfiguration, mapper, ClusterSettings.class));
            if (cluster != null) {
                cluster.setPendingRestart("true");
            }
            config.setCluster(cluster);
        }

        return config;
    }

    /**
     * Only these six fields are carried over; a null input gives null.
     */
    private Cluster convertToCluster(ClusterSettings clusterSettings) {
        if (clusterSettings == null)
            return null;
        Cluster cluster = new Cluster();
        cluster.setActionOnStartupError(clusterSettings.getActionOnStartupError());
        cluster.setAware(clusterSettings.getClusterAware());
        cluster.setName(clusterSettings.getClusterName());
        cluster.setSessTimeout(clusterSettings.getClusterSessTimeout());
        cluster.setTsaUrls(clusterSettings.getTsaURLs());
        cluster.setTerracottaLicenseFileName(clusterSettings.getTerracottaLicenseFileName());

        return cluster;
    }

    /**
     * Converts the IData to a JSON string so Jackson can bind it to the target class. A null
     * section gives null, and a binding failure propagates as an exception.
     */
    private <T> T addToAPIGatewayConfig(IData idata, ObjectMapper mapper, Class<T> cls) throws Exception {
        if (idata != null) {
            return mapper.readValue(CommonUtils.documentToJsonString(idata), cls);
        }
        return null;
    }

    private boolean hideSecrets(APIGatewayConfig apigw) {
        if(apigw == null)
            return false;
        boolean secretsHidden = false;
        for(IConfigurationSecretsHandler handler: secretsHandlers) {
            // The handler call comes before ||, so every handler runs even after one has returned
            // true; swapping the operands would skip the rest.
            secretsHidden = handler.hideSecrets(apigw) || secretsHidden;
        }
        return secretsHidden;
    }
}
