/*
 * Holds the cluster settings of the node, set one by one through the setters, and builds the
 * CacheFactory from them on demand. getCacheFactory builds the factory on first use by calling
 * initialize, which passes on only the cluster name. The other settings are stored and returned as
 * given; of them, only the cluster-aware text and the clustered flag are read here, and they only
 * decide whether initialize logs a warning. Settings changed after the factory exists take effect
 * only when initialize runs again.
 */
package com.zallador.pg.pgmen.cache;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.File;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.sf.ehcache.config.Configuration;

/**
 * Holds the cluster settings of the node and gives the cache factory chosen from them. No
 * distributed cache is available to this gateway, so it always runs its caches as a single
 * node; a cluster configuration is kept (for the administration pages) but not joined.
 */
public class CacheFactoryProvider {

    /**
     * Logger resources bound to this class and the cache logging facility; initialize uses them
     * for its cluster warning.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(CacheFactoryProvider.class,
            ILoggerProvider.LoggingFacility.MEN_CACHE);

    /**
     * Volatile so that a factory stored by initialize under the lock is seen by the unlocked null
     * check in getCacheFactory on other threads.
     */
    private volatile CacheFactory cacheFactory;
    private boolean bigMemoryLicensed;
    private boolean currentlyClustered;
    private File distributedCacheConfigFile;
    private String tsaUrls;
    private BiConsumer<Configuration, File> configWriter;
    /**
     * Kept as text: initialize treats it as on only when Boolean.parseBoolean accepts it, that is
     * "true" in any case, so null, "yes" or "1" count as off.
     */
    private String igniteClusterAware;
    /**
     * The only setting handed to the CacheFactory, which exposes it as its cluster name.
     */
    private String igniteClusterName;
    private String igniteActionOnStartupError;
    private String igniteCommunicationPort;
    private String igniteDiscoveryPort;
    /**
     * An Integer rather than an int, so it stays null until set.
     */
    private Integer ignitePortRange;
    private String igniteHostnames;
    private String igniteK8sServiceName;
    private String igniteK8sNamespace;
    private Consumer<String> igniteClusterFailureHandler;
    /**
     * Volatile because it is read and written without the lock.
     */
    private volatile boolean ignitePendingRestart;

    /**
     * Chooses the cache factory from the settings given so far.
     */
    public synchronized void initialize() {
        // The warning is logged with the cluster name, but the single-node factory is still built
        // below. For example, cluster-aware "TRUE" logs it, while "yes" logs it only when the
        // clustered flag is set.
        if (Boolean.parseBoolean(igniteClusterAware) || currentlyClustered) {
            LOG_RES.logger().warn("0207.0001", igniteClusterName);
        }
        // Each call replaces the factory with a new one named after the current cluster name; a
        // null name is passed through unchanged.
        cacheFactory = new CacheFactory(igniteClusterName);
    }

    public CacheFactory getCacheFactory() {
        // Lazy creation on the first call; later setter changes do not rebuild the factory unless
        // initialize is called again.
        if (cacheFactory == null) {
            initialize();
        }
        return cacheFactory;
    }

    public boolean isBigMemoryLicensed() {
        return bigMemoryLicensed;
    }

    public void setBigMemoryLicensed(boolean bigMemoryLicensed) {
        this.bigMemoryLicensed = bigMemoryLicensed;
    }

    public boolean isCurrentlyClustered() {
        return currentlyClustered;
    }

    /**
     * Read only by initialize, to choose whether to log the cluster warning.
     */
    public void setCurrentlyClustered(boolean currentlyClustered) {
        this.currentlyClustered = currentlyClustered;
    }

    public File getDistributedCacheConfigFile() {
        return distributedCacheConfigFile;
    }

    public void setDistributedCacheConfigFile(File distributedCacheConfigFile) {
        this.distributedCacheConfigFile = distributedCacheConfigFile;
    }

    public String getTsaUrls() {
        return tsaUrls;
    }

    public void setTsaUrls(String tsaUrls) {
        this.tsaUrls = tsaUrls;
    }

    /**
     * Writes a cache manager configuration to a file.
     */
    public BiConsumer<Configuration, File> getConfigWriter() {
        return configWriter;
    }

    public void setConfigWriter(BiConsumer<Configuration, File> configWriter) {
        this.configWriter = configWriter;
    }

    public String getIgniteClusterAware() {
        return igniteClusterAware;
    }

    public void setIgniteClusterAware(String igniteClusterAware) {
        this.igniteClusterAware = igniteClusterAware;
    }

    public String getIgniteClusterName() {
        return igniteClusterName;
    }

    public void setIgniteClusterName(String igniteClusterName) {
        // Reaches the factory only at the next initialize.
        this.igniteClusterName = igniteClusterName;
    }

    public String getIgniteActionOnStartupError() {
        return igniteActionOnStartupError;
    }

    public void setIgniteActionOnStartupError(String igniteActionOnStartupError) {
        this.igniteActionOnStartupError = igniteActionOnStartupError;
    }

    public String getIgniteCommunicationPort() {
        return igniteCommunicationPort;
    }

    public void setIgniteCommunicationPort(String igniteCommunicationPort) {
        this.igniteCommunicationPort = igniteCommunicationPort;
    }

    public String getIgniteDiscoveryPort() {
        return igniteDiscoveryPort;
    }

    public void setIgniteDiscoveryPort(String igniteDiscoveryPort) {
        this.igniteDiscoveryPort = igniteDiscoveryPort;
    }

    public Integer getIgnitePortRange() {
        return ignitePortRange;
    }

    public void setIgnitePortRange(Integer ignitePortRange) {
        this.ignitePortRange = ignitePortRange;
    }

    public String getIgniteHostnames() {
        return igniteHostnames;
    }

    public void setIgniteHostnames(String igniteHostnames) {
        this.igniteHostnames = igniteHostnames;
    }

    public String getIgniteK8sServiceName() {
        return igniteK8sServiceName;
    }

    public void setIgniteK8sServiceName(String igniteK8sServiceName) {
        this.igniteK8sServiceName = igniteK8sServiceName;
    }

    public String getIgniteK8sNamespace() {
        return igniteK8sNamespace;
    }

    public void setIgniteK8sNamespace(String igniteK8sNamespace) {
        this.igniteK8sNamespace = igniteK8sNamespace;
    }

    /**
     * Called with "shutdown" or "quiesce" when the cluster fails in a way the node must react to.
     */
    public Consumer<String> getIgniteClusterFailureHandler() {
        return igniteClusterFailureHandler;
    }

    public void setIgniteClusterFailureHandler(Consumer<String> igniteClusterFailureHandler) {
        this.igniteClusterFailureHandler = igniteClusterFailureHandler;
    }

    /**
     * Whether changed cluster settings wait for a restart to take effect.
     */
    public boolean isIgnitePendingRestart() {
        return ignitePendingRestart;
    }

    public void setIgnitePendingRestart(boolean ignitePendingRestart) {
        this.ignitePendingRestart = ignitePendingRestart;
    }
}
