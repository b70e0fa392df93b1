/*
 * Configures and starts a shared cache factory bean from an on-disk cache configuration file, the
 * server's cluster state and the gateway's cluster settings. init resolves the configured path
 * through getAbsoluteFilePath and refreshes the file through CommonUtils. It then pushes license,
 * clustering and TSA values plus a config writer into the factory, and syncs the "clusterConfig"
 * entry in the configuration manager with the freshly loaded gateway cluster settings. Finally it
 * copies those properties into the factory before calling initialize. When cluster settings exist,
 * the factory also gets a failure handler that quiesces or shuts down the server from a background
 * thread once the server is running.
 */
package com.zallador.apigateway.is.cache;

import com.zallador.apigateway.config.ConfigurationLoadingManager;
import com.zallador.apigateway.config.models.APIGatewayConfig;
import com.zallador.apigateway.config.models.Cluster;
import com.zallador.apigateway.is.init.handler.ConfigurationInitializer;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.cache.CacheFactoryProvider;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.cache.config.EhcacheConfigUtil;
import com.wm.app.b2b.server.cache.config.EhcacheLicenseUtil;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GatewayDistributedCacheManager {
    private static PGLoggingResources LOG_RES =
            new PGLoggingResources(GatewayDistributedCacheManager.class, ILoggerProvider.LoggingFacility.CACHING);

    public static final String BEAN_NAME = "distributedCacheManager";

    /**
     * Service namespaces handed to Service.doInvoke by the failure handler's background thread.
     */
    private static final String WM_SERVER_ADMIN = "wm.server.admin";
    private static final String WM_SERVER_QUIESCE = "wm.server.quiesce";

    /**
     * May be a direct filesystem path or a resource path; init resolves it with
     * getAbsoluteFilePath.
     */
    private String distributedEhCacheConfigFilePath;

    public String getDistributedEhCacheConfigFilePath() {
        return distributedEhCacheConfigFilePath;
    }

    public void setDistributedEhCacheConfigFilePath(String distributedEhCacheConfigFilePath) {
        this.distributedEhCacheConfigFilePath = distributedEhCacheConfigFilePath;
    }

    public void init() {
        try {
            // Null when the path is empty or cannot be found; init only logs this and continues,
            // so the factory is then given a null file.
            File distributedCacheConfigFile = getAbsoluteFilePath(getDistributedEhCacheConfigFilePath());
            if (distributedCacheConfigFile == null) {
                LOG_RES.logger().error("0012.0002");
            } else {
                LOG_RES.logger().debugString(
                        () -> "ZallaDor-IS-API-Gateway.xml file path : " + distributedCacheConfigFile.getAbsolutePath());
            }

            // Runs before the factory is handed the file, so the factory sees the updated
            // contents.
            CommonUtils.updateDistributedCacheConfigFile();

            CacheFactoryProvider factoryProvider =
                    (CacheFactoryProvider) BeanConfigUtil.getInstance().getBean("cacheFactoryProvider");
            // These cluster and license values are read once, at init time, and are not refreshed
            // later.
            factoryProvider.setBigMemoryLicensed(EhcacheLicenseUtil.isBigMemoryLicensed());
            factoryProvider.setCurrentlyClustered(ClusterManager.isCurrentlyClustered());
            factoryProvider.setDistributedCacheConfigFile(distributedCacheConfigFile);
            String tsaURLs = EhcacheConfigUtil.removeSpaces(ClusterManager.getTsaURLs());
            factoryProvider.setTsaUrls(tsaURLs);
            // IOExceptions from writing are logged inside the writer and never reach the factory,
            // so a failed write does not abort whatever the factory was doing.
            factoryProvider.setConfigWriter((config, file) -> {
                try {
                    CacheManagerConfig.writeCacheManagerConfig(config, file);
                } catch (IOException e) {
                    LOG_RES.logger().error("Exception occurred while initializing GatewayEhCacheManager", e);
                }
            });

            IConfigurationManager configurationManager =
                    (IConfigurationManager) ConfigProvider.getInstance().getBeanProvider().getBean("configManager");
            APIGatewayConfig gatewayConfig = ConfigurationLoadingManager.getInstance().loadAPIGatewayConfig();
            // The gateway's loaded cluster settings take precedence: an extracted config replaces
            // the stored "clusterConfig" entry, and a null extraction removes it. If gatewayConfig
            // or its cluster is null, the stored entry is left untouched.
            if (gatewayConfig != null) {
                Cluster cluster = gatewayConfig.getCluster();
                if (cluster != null) {
                    LOG_RES.logger().debugString(() -> "Cluster configuration : " + cluster);
                    com.zallador.apigateway.api.model.configuration.Configuration igniteConfig =
                            ConfigurationInitializer.extractIgnite(cluster);
                    if (igniteConfig != null) {
                        configurationManager.putConfiguration(igniteConfig);
                    } else {
                        configurationManager.removeConfiguration("clusterConfig");
                    }
                }
            }

            // Read back from the manager so that a config stored before this run is still used
            // when the gateway config supplied none.
            com.zallador.apigateway.api.model.configuration.Configuration igniteConfig =
                    configurationManager.getConfiguration("clusterConfig");
            if (igniteConfig != null) {
                Map<String, Object> clusterProperties = igniteConfig.getProperties();
                factoryProvider.setIgniteClusterAware((String) clusterProperties.get("clusterAware"));
                factoryProvider.setIgniteClusterName((String) clusterProperties.get("clusterName"));
                factoryProvider.setIgniteActionOnStartupError((String) clusterProperties.get("actionOnStartupError"));

                // Raw cast of the nested "Ignite" map; when it is absent, the port, host and k8s
                // setters are simply not called.
                Map<String, Object> igniteProperties = (Map) clusterProperties.get("Ignite");
                if (igniteProperties != null) {
                    factoryProvider.setIgniteCommunicationPort((String) igniteProperties.get("communicationPort"));
                    factoryProvider.setIgniteDiscoveryPort((String) igniteProperties.get("discoveryPort"));
                    // portRange must be stored as an Integer; any other type throws
                    // ClassCastException, which the outer catch logs, and in that case initialize
                    // is skipped.
                    factoryProvider.setIgnitePortRange((Integer) igniteProperties.get("portRange"));
                    factoryProvider.setIgniteHostnames((String) igniteProperties.get("hostnames"));
                    factoryProvider.setIgniteK8sServiceName((String) igniteProperties.get("k8sServiceName"));
                    factoryProvider.setIgniteK8sNamespace((String) igniteProperties.get("k8sNamespace"));
                }
                // The failure handler is installed only when a cluster config exists.
                factoryProvider.setIgniteClusterFailureHandler((operation) -> triggerShutdownOrQuiesce(operation));
            }
            // Runs with or without cluster settings, but only if no earlier step threw.
            factoryProvider.initialize();
        } catch (Exception exception) {
            // Every failure in init ends here and is logged rather than rethrown, so the caller
            // cannot tell whether initialization succeeded.
            LOG_RES.logger().errorStackTrace("Exception occurred while initializing GatewayDistributedCacheManager",
                    exception);
        }
    }

    /**
     * Returns at once and does the work on a new thread. The thread sleeps one second before each
     * check of Server.isRunning and performs the operation a single time once the server is up.
     * Any operation other than "shutdown" ends in the quiesce branch.
     */
    private void triggerShutdownOrQuiesce(String operation) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Wait until the server is running before invoking the admin services
                while (true) {
                    try {
                        LOG_RES.logger().debugString(operation + " thread: sleeping for 1 sec");
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                    }

                    if (Server.isRunning()) {
                        LOG_RES.logger().info("0012.0012", new Object[] {operation});
                        InvokeState is = new InvokeState();
                        // Turns off access checks in this thread's invoke state so the admin
                        // services below can be called without a caller identity.
                        is.setCheckAccess(false);
                        InvokeState.setStateInThreadLocal(is);

                        try {
                            String myOperation = operation;
                            if ("quiesce".equals(operation)) {
                                // Asks for the quiesce port first. With an empty portAlias, the
                                // operation is switched to a full shutdown instead of quiescing.
                                IData svcIn = IDataFactory.create(new Object[][] {{"portAlias", ""}});
                                IData result =
                                        Service.doInvoke(GatewayDistributedCacheManager.WM_SERVER_QUIESCE,
                                                "getQuiescePort", svcIn);
                                IDataMap resultMap = new IDataMap(result);
                                String quiescePort = resultMap.getAsString("portAlias");
                                if (StringUtils.isEmpty(quiescePort)) {
                                    LOG_RES.logger().warn("0012.0015");
                                    myOperation = "shutdown";
                                }
                            }
                            if ("shutdown".equals(myOperation)) {
                                // Shutdown arguments: no restart, drain mode, timeout 0 and no
                                // quiesce.
                                IData svcIn = IDataFactory.create(new Object[][] {
                                        {"bounce", "no"}, {"option", "drain"}, {"timeout", 0}, {"quiesce", "false"},
                                });
                                IData result =
                                        Service.doInvoke(GatewayDistributedCacheManager.WM_SERVER_ADMIN, "shutdown",
                                                svcIn);
                                IDataMap resultMap = new IDataMap(result);
                                if (resultMap.containsKey("message")) {
                                    LOG_RES.logger().infoString(resultMap.getAsString("message"));
                                }
                            } else {
                                // Enters quiesce mode with a timeout of 0, using the same
                                // namespace as WM_SERVER_QUIESCE.
                                IData svcIn = IDataFactory.create(new Object[][] {{"timeout", 0}});
                                IData result = Service.doInvoke("wm.server.quiesce", "setQuiesceMode", svcIn);
                                IDataMap resultMap = new IDataMap(result);
                                if (resultMap.containsKey("message")) {
                                    LOG_RES.logger().infoString(resultMap.getAsString("message"));
                                }
                            }
                        } catch (Exception e1) {
                            // A failed operation is logged once and is not retried, because the
                            // return below ends the loop whatever the outcome.
                            LOG_RES.logger().fatalString(operation + " operation failed: " + e1.getMessage());
                        }

                        return;
                    }
                }
            }
        }).start();
    }

    /**
     * Tries the path as given first, then resolves it through the bean configuration's resource
     * lookup. For an empty path it returns null without logging; when neither location exists it
     * logs and returns null.
     */
    public File getAbsoluteFilePath(String path) throws Exception {
        if (StringUtils.isEmpty(path)) {
            return null;
        } else {
            File cfgFile = new File(path);
            if (cfgFile.exists()) {
                return cfgFile;
            } else {
                String cfgFilePath = BeanConfigUtil.getInstance().getResourceByPath(path);
                cfgFile = new File(cfgFilePath);
                if (cfgFile.exists()) {
                    return cfgFile;
                } else {
                    LOG_RES.logger().error("0012.0002");
                    return null;
                }
            }
        }
    }

}
