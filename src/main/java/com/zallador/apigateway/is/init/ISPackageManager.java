/*
 * Brings the gateway package up and down inside the host server. startup() first launches a
 * background PostStartupRunner thread. It then publishes system and server properties, imports
 * configuration, and, from the package config directory, runs a build script, starts the search
 * process and loads the bean context. After that it registers HTTP dispatch handlers, ACLs and
 * request hooks, and finishes with post-startup processing and metering. The runner waits until
 * the server answers a ping and a system property marks the search process as up, then imports the
 * remaining configuration. shutdown() uses beans from the same BeanConfigUtil singleton, so it
 * depends on startup having initialized that context; the static esInstance links the two.
 */
package com.zallador.apigateway.is.init;

import com.zallador.apigateway.api.model.quiesce.BlockType;
import com.zallador.apigateway.api.model.quiesce.QuiesceMode;
import com.zallador.apigateway.config.AnalyticsDataStoreConfigurationUpdater;
import com.zallador.apigateway.config.ConfigurationLoadingManager;
import com.zallador.apigateway.core.administration.IQuiesceModeManager;
import com.zallador.apigateway.core.cluster.ClusterSyncSchduler;
import com.zallador.apigateway.core.cluster.IClusterSynchronizer;
import com.zallador.apigateway.core.cluster.notifier.ClusterNotifier;
import com.zallador.apigateway.core.init.DelayedRefresher;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.utils.AntLauncher;
import com.zallador.apigateway.core.utils.ElasticSearchProcessManager;
import com.zallador.apigateway.core.utils.SystemInfo;
import com.zallador.apigateway.is.enterprisegateway.APIGRequestProcessorImpl;
import com.zallador.apigateway.is.init.handler.StartupHandler;
import com.zallador.apigateway.is.listeners.PasswordChangeListener;
import com.zallador.apigateway.is.managers.FilebeatProcessManager;
import com.zallador.apigateway.webhook.WebhookEventType;
import com.zallador.apigateway.webhook.WebhookNotification;
import com.zallador.is.apigateway.APIGHandler;
import com.zallador.pg.IConfigurationContextSupplier;
import com.zallador.pg.cache.CacheManager;
import com.zallador.pg.dispatch.PGVersionURLBasedDispatcher;
import com.zallador.pg.handlers.factory.PGNtlmAuthHandlerFactory;
import com.zallador.pg.http.APICallbackRequestHandler;
import com.zallador.pg.http.GraphQLHTTPHandler;
import com.zallador.pg.http.MediatorHttpHandler;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.license.ILicenseVerifier;
import com.zallador.pg.license.LicenseVerifier;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.metering.MeteringReporter;
import com.zallador.pg.pgmen.events.LifeCycleEventPublisher;
import com.zallador.pg.webhook.IWebhookNotificationManager;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.APIGInvokeDecider;
import com.wm.app.b2b.server.HTTPDispatch;
import com.wm.app.b2b.server.HTTPRootWebServicesHandler;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageState;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.lic.LicUtil;
import com.wm.app.b2b.server.wss.HTTPTransportListener;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSService;
import com.wm.net.HttpAuthManager;
import com.wm.security.PasswordChangeProcessor;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.HandlerDescription;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.engine.Phase;
import org.apache.axis2.transport.TransportListener;

/**
 * Initializes the API Gateway software within the webMethods IS environment.
 *
 */
public class ISPackageManager {

    /**
     * Administration-facility logger shared by every method here; startup also builds a separate
     * gateway-commons logger for its first message.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ISPackageManager.class,
            ILoggerProvider.LoggingFacility.ADMINISTRATION);

    /**
     * Written by setStartupHandler, then overwritten in postStartupProcessing by the
     * "startupHandler" bean, which may be null.
     */
    private static StartupHandler startupHandler;

    /**
     * Set only when startElasticSearch autostarts the process; stays null when autostart is off or
     * no bean context was loaded, and shutdown checks for null before stopping it.
     */
    private static ElasticSearchProcessManager.ESInstance esInstance = null;

    private static final String LOGIN_SERVICE = "apigateway.login";

    /**
     * A value set here before startup does not survive postStartupProcessing, which replaces it
     * with the bean from the context.
     */
    public static void setStartupHandler(StartupHandler startupHandler1) {
        startupHandler = startupHandler1;
    }

    /**
     * Start up the service.
     */
    public static void startup() {
        // Every step shares this one try, so the first throwable skips all remaining steps and the
        // catch marks the package not loaded instead of propagating.
        try {
            Manifest wmM = PackageManager.getManifest("WmAPIGateway");

            // Started before everything else so it can poll in the background; it cannot finish
            // until the search process sets its up flag, which depends on steps further down.
            startupPostStartupRunner();

            String version = wmM.getVersion();
            // A null version becomes an empty string because System.setProperty throws on a null
            // value.
            System.setProperty("APIGatewayVersion", version == null ? "" : version);

            // Registers the API Gateway logging component
            JournalLogger.registerComponent(PGLoggingResources.getComponentID(), "API Gateway",
                    "com.zallador.pg.APIGatewayFacilitiesBundle");

            PGLoggingResources logRes = new PGLoggingResources(ISPackageManager.class,
                    ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
            logRes.logger().info("0300.0001");

            // The directory comes from the service currently being invoked, so startup must run as
            // a service of this package; otherwise it is null and startup aborts with the
            // exception below.
            File apiGatewayHomeDir = getPackageDirectory();
            if (apiGatewayHomeDir == null) {
                throw new Exception("Unable to locate WmAPIGateway package");
            }
            // Published as a URI string, e.g. a directory /x/pkg becomes file:/x/pkg/.
            System.setProperty("apigateway.home.uri", apiGatewayHomeDir.toURI().toString());

            // Pin the XML parser and stax factory implementations as system
            // properties.
            setGlobalStaxProperties();

            // Derived from the last path segment of the profile installation root, so each profile
            // gets its own tenant name.
            String tenantName = getTenantName();
            System.setProperty("tenantName", tenantName);

            // Runs before the config directory is resolved and before the bean context is loaded.
            ConfigurationLoadingManager.getInstance().importConfigurationDuringStartup();

            AnalyticsDataStoreConfigurationUpdater.getInstance().importAnalyticsDataStoreConfigurationDuringStartup();

            // Resolves to the package's config subdirectory, e.g. /x/pkg/config, which is the root
            // for the build script, the search config and the bean file.
            final String synapseHome = findSynapseHome(apiGatewayHomeDir);

            LOG_RES.logger().infoString("Setting watt properties");

            setWattProperties();

            // Stays null when there is no config directory, and in that case post-startup
            // processing below is skipped.
            BeanConfigUtil cUtil = null;

            if (synapseHome != null) {
                LOG_RES.logger().infoString("Preparing config files");

                // Order within this block: the build script runs, then the search process starts,
                // then the beans load; all three read files under synapseHome.
                prepareConfigFiles(synapseHome);

                LOG_RES.logger().infoString("Starting Elastic search");

                startElasticSearch(synapseHome);

                cUtil = BeanConfigUtil.getInstance();

                // Load the Spring beans file from the package config folder
                cUtil.setPackageConfigPath(synapseHome);
                cUtil.setBeanConfigRelativePath("resources/springbeans.xml");
                // init must follow both setters so the bean file resolves to synapseHome plus
                // resources/springbeans.xml.
                cUtil.init();
            }

            LOG_RES.logger().infoString("Adding dispatch handlers");

            // Setting dispatch handlers
            HTTPDispatch.addHandler("gateway", new MediatorHttpHandler("gateway"));
            // The dispatch keys match the default mediator directive list written in
            // setWattProperties, which additionally contains ws.
            HTTPDispatch.addHandler("mediator", new MediatorHttpHandler("mediator"));
            HTTPDispatch.addHandler("callback",
                    new APICallbackRequestHandler("callback"));
            HTTPDispatch.addHandler("gql", new GraphQLHTTPHandler("gql"));

            // Each call below gives the target's execute, browse, read and write ACLs the same
            // group; the specific pub.* targets get Anonymous while the root "pub" target gets
            // Default.
            LOG_RES.logger().infoString("Setting the ACL for APIGateway services");

            // Setting the ACLs for apigateway services
            setAllAclTypes("apigateway:gatewayClient", "Anonymous");
            setAllAclTypes("apigateway:smtpClient", "Anonymous");
            setAllAclTypes("pub.apigateway.ctxvar", "Anonymous");
            setAllAclTypes("pub.apigateway.eg", "Anonymous");
            setAllAclTypes("pub.apigateway.oauth2", "Anonymous");
            setAllAclTypes("pub.mediator.oauth2", "Anonymous");
            setAllAclTypes("pub.apigateway.providerspecification", "Anonymous");
            setAllAclTypes("pub.apigateway.csCommunications", "Default");
            setAllAclTypes("pub.apigateway.openid", "Anonymous");
            setAllAclTypes(LOGIN_SERVICE, "Anonymous");
            setAllAclTypes("pub.apigateway.jwt", "Anonymous");
            // pub is the root namespace in IS.
            setAllAclTypes("pub", "Default");
            setAllAclTypes("mediator.integration:Deployer", "Default");
            setAllAclTypes("apigateway.ui", "Anonymous");
            setAllAclTypes("apigateway.health", "Anonymous");
            setAllAclTypes("apigateway.cloud.health.clusterHealth", "Anonymous");

            // Registered on the handler singleton here and deregistered in shutdown.
            final APIGRequestProcessorImpl requestProc = new APIGRequestProcessorImpl();
            final APIGHandler apigHandler = APIGHandler.getInstance();
            apigHandler.registerReqProcessor(requestProc);

            // Looked up through the singleton rather than cUtil; the decider is optional, and a
            // null bean means nothing is registered.
            APIGInvokeDecider apigInvokeDecider = (APIGInvokeDecider) BeanConfigUtil.getInstance()
                    .getBean("APIGInvokeDecider");
            if (apigInvokeDecider != null) {
                apigHandler.registerAPIGInvokeDecider(apigInvokeDecider);
            }

            // Register for OOTB password change listener
            PasswordChangeListener passwordChangeListener = new PasswordChangeListener();
            PasswordChangeProcessor.registerPasswordChangeListener(passwordChangeListener);

            LOG_RES.logger().infoString("APIGateway Post startup processing started");

            // Post startup processing of API Gateway
            if (cUtil != null) {
                // Exceptions thrown here are rethrown by postStartupProcessing and reach the catch
                // below.
                postStartupProcessing(cUtil);
            }

            LOG_RES.logger().infoString("APIGateway Post startup processing completed");

            // Register the custom Pg Ntlm hook
            HttpAuthManager.registerHandlerFactory(PGNtlmAuthHandlerFactory.getInstance());

            LOG_RES.logger().infoString("Preparing for metering");

            // Prepare for metering
            prepareForMetering();

            // Reached only when every step above completed; prepareForMetering swallows its own
            // errors, so a metering failure still ends here.
            System.out.println("APIGateway is up and running");
        } catch (final Throwable t) {
            // The stack trace goes to standard error, then the package state records the failure
            // under "apigateway:startup" with the throwable wrapped in a LocalizedException.
            t.printStackTrace();
            final com.wm.app.b2b.server.Package apigPkg = PackageManager.getPackage("WmAPIGateway");
            if (apigPkg != null) {
                final PackageState pkgState = apigPkg.getState();
                pkgState.setNotLoaded("apigateway:startup", new LocalizedException(t));
            }
        }
    }

    /**
     * Pins JAXP factory lookups through system properties. The DOM factory is fixed to the
     * JDK-internal builder. The StAX input and output factories are fixed to whatever classes
     * newInstance resolves at this moment, so later newInstance calls keep finding those same
     * classes.
     */
    private static void setGlobalStaxProperties() {
        System.setProperty(DocumentBuilderFactory.class.getName(), "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
        System.setProperty(XMLInputFactory.class.getName(), XMLInputFactory.newInstance().getClass().getName());
        System.setProperty(XMLOutputFactory.class.getName(), XMLOutputFactory.newInstance().getClass().getName());
    }

    /**
     * Initializes the metering module. Sets the system properties tenantId,
     * meteringEnabled and productCode, then initializes the metering reporter
     * with the license key file. Failures are logged and not rethrown.
     */
    private static void prepareForMetering() {
        // Any exception from bean lookup, license checks or the reporter is logged with its
        // message and not rethrown, so metering never aborts startup.
        try {

            final TenantInfoProvider tenantInfoProvider = (TenantInfoProvider) BeanConfigUtil
                    .getInstance().getBean("tenantInfoProvider");

            // System properties to be used by the metering module
            System.setProperty("tenantId", tenantInfoProvider.getTenantId());

            final ILicenseVerifier licenseDetails = getLicenseVerifier();

            System.setProperty("meteringEnabled",
                    Boolean.toString(licenseDetails.isMeteringEnabled()));
            // Set product-code prop
            System.setProperty("productCode", LicenseVerifier.getProductCode());

            LOG_RES.logger().infoString("Metering enabled : " + licenseDetails.isMeteringEnabled()
                    + " for tenant:  " + tenantInfoProvider.getTenantId());

            // initialize metering module
            MeteringReporter.initializeMeteringMeasurements(LicUtil.getLicenseKeyFile());

        } catch (final Exception e) {
            LOG_RES.logger().errorString("Exception occurred while initialising metering module."
                    + e.getMessage());
        }
    }

    /**
     * Returns the implementation of {@link ILicenseVerifier}
     *
     * @return the license verifier bean
     */
    private static ILicenseVerifier getLicenseVerifier() {
        // Fetches the "licenseTAMVerifier" bean on every call; nothing is cached.
        return (ILicenseVerifier) BeanConfigUtil.getInstance().getBean("licenseTAMVerifier");

    }

    /*
     * Start up service used to delay immediate services that need IS to be up
     * before they start
     */
    private static void startupPostStartupRunner() {
        // The runner's invoke state takes the current user, so its ping invokes run as the user
        // that ran startup.
        final ServerThread st = new ServerThread(new PostStartupRunner());
        st.getInvokeState().setUser(InvokeState.getCurrentUser());
        st.start();
    }

    /**
     * Get tenant name which is the profile IS instance being used.
     *
     * @return tenant name
     */
    private static String getTenantName() {
        // Example: a root of /opt/server/profiles/IS_Default yields "is_default"; lowercasing uses
        // the default locale.
        final String profileInstallationRoot = SystemInfo.getISProfileInstallationRoot();
        final File file = new File(profileInstallationRoot);
        return file.getName().toLowerCase();
    }

    /**
     * Set the various watt properties necessary for API Gateway.
     */
    private static void setWattProperties() {

        LOG_RES.logger().info("0300.0109");

        // The first two properties are set only when absent, so existing values are kept; the
        // three further down are overwritten on every startup.
        final String skipForMediatorProperty = Config.getProperty("watt.server.auth.skipForMediator");
        if (skipForMediatorProperty == null) {
            Config.setProperty("watt.server.auth.skipForMediator", "true");
        }

        final String mediatorDirectives = Config.getProperty("watt.server.mediator.directives");
        if (mediatorDirectives == null) {
            Config.setProperty("watt.server.mediator.directives",
                    "ws,mediator,gateway,callback,gql"); // NO I18N
        }
        Config.setProperty("watt.net.http401.throwException", "false");
        Config.setProperty("watt.net.http501-599.throwException", "false");

        Config.setProperty("watt.server.url.alias.partialMatching", "true");
    }

    /**
     * Prepare the config files accordingly by running the ant script
     *
     * @param synapseHome the package config directory
     * @throws IOException
     */
    private static void prepareConfigFiles(final String synapseHome) throws IOException {

        // synapseHome is <pkg>/config, so home.getParentFile() is the package directory, passed to
        // the script as APIGW_PKG_HOME.
        final File home = new File(synapseHome);
        final File buildFile = new File(synapseHome, "resources/ant/build.xml");
        // Without build.xml no script runs and no error is raised.
        if (buildFile.exists()) {
            final HashMap<String, String> setting = new HashMap<String, String>();
            setting.put("APIGW_PKG_HOME", home.getParentFile().getAbsolutePath());
            final AntLauncher ant = AntLauncher.getInstance();
            ant.execute(buildFile, setting, null);
        }
    }

    /**
     * Starts the Elastic search
     *
     * @param synapseHome the package config directory
     * @throws IOException
     */
    private static void startElasticSearch(final String synapseHome) throws IOException {

        File configFile = null;
        // Defaults mean that a missing config.properties, or one without an autostart key, still
        // starts the process with no config file and SSL off.
        boolean autostart = true; // true - default
        Properties startupProps = null;

        final File startupConfigFile = new File(synapseHome, "resources/elasticsearch/config.properties");

        if (startupConfigFile.exists()) {
            // try-with-resources closes the stream; an IOException from open or load propagates
            // and aborts startup.
            try (final FileInputStream in = new FileInputStream(startupConfigFile);) {

                startupProps = new Properties();
                startupProps.load(in);

            }

            final String startprop = startupProps
                    .getProperty("pg.gateway.elasticsearch.autostart");
            if (startprop != null) {
                // parseBoolean accepts only case-insensitive "true", so a value such as "yes"
                // turns autostart off.
                autostart = Boolean.parseBoolean(startprop);
                if (!autostart) {
                    LOG_RES.logger().info("0300.0097");
                }
                else {
                    final String maxtime = startupProps
                            .getProperty("pg.gateway.elasticsearch.start.maxwait");
                    if (maxtime != null) {
                        // The wait limit is published only when autostart is explicitly true.
                        System.setProperty("pg.gateway.elasticsearch.start.maxwait",
                                maxtime);
                    }
                }
            }

            final String configprop = startupProps
                    .getProperty("pg.gateway.elasticsearch.config.location");
            // A location that does not exist is only logged; that File is still handed to the
            // process manager below.
            if (configprop != null) {
                configFile = new File(configprop);
                if (!configFile.exists()) {
                    LOG_RES.logger().info("0300.0098", new Object[] { configprop });
                }
            }
        }

        if (autostart) {

            boolean isSSLEnabled = false;

            if (startupProps != null) {
                final String sslEnabledProp = startupProps.getProperty("pg.gateway.elasticsearch.https.enabled");
                // parseBoolean(null) is false, so an absent key leaves SSL off.
                isSSLEnabled = Boolean.parseBoolean(sslEnabledProp);
            }

            esInstance = ElasticSearchProcessManager
                    .getDefaultElasticSearchInstance(configFile, isSSLEnabled);
            // An IOException from start propagates to startup and marks the package not loaded.
            esInstance.start();
        }
    }

    /**
     * Shutdown the service.
     */
    public static void shutdown() {

        // Each bean lookup below assumes startup created the bean context.
        System.out.println("APIGateway is going down");

        FilebeatProcessManager.getInstance().shutdown();
        final APIManager mgr = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        // Removes SOAP services and server assets created by the API manager before the request
        // processor is deregistered.
        mgr.undeployAllSoapServicesAndcleanISAssets();

        final APIGHandler apigHandler = APIGHandler.getInstance();

        apigHandler.deRegisterReqProcessor();

        // Shutting down cluster sync scheduler and removing the cluster UID
        // during shutdown
        ClusterSyncSchduler.shutdown();
        // Runs after the sync scheduler is stopped, so the UID is removed once scheduled syncs are
        // shut down.
        final IClusterSynchronizer synchronizer = ClusterNotifier.getNotifierSynchronizer();
        synchronizer.removeClusterUID();

        CacheManager.clear();

        // Publishing the shutting down lifecycle event
        LifeCycleEventPublisher.shuttingDown();

        // Reads the Axis2 configuration from a context bean, so it must run before the bean
        // context is shut down at the end.
        shutdownCustomPlugins();

        try {
            // The search process is left running when quiesce mode is enabled with block type ALL;
            // an IOException from stop is printed and shutdown continues.
            if ((esInstance != null) && !isQuiesceModeForAllSet()) {
                esInstance.stop();
            }
        }
        catch (final IOException e) {

            e.printStackTrace();
        }
        // Last step, since every earlier step fetches beans from this context.
        BeanConfigUtil.getInstance().shutdown();
    }

    private static void shutdownCustomPlugins() {
        final IConfigurationContextSupplier configContextSupplier = (IConfigurationContextSupplier) BeanConfigUtil
                .getInstance()
                .getBean("configurationcontextsupplier");
        final ConfigurationContext configurationContext = configContextSupplier
                .getConfigurationContext();
        final AxisConfiguration axisConfiguration = configurationContext.getAxisConfiguration();

        final TransportInDescription transportIn = axisConfiguration.getTransportIn("http");

        final TransportListener receiver = transportIn.getReceiver();
        // When the http receiver is the server's HTTPTransportListener, it is handed to
        // HTTPRootWebServicesHandler.
        if (receiver instanceof HTTPTransportListener) {
            HTTPRootWebServicesHandler
                    .setHTTPTransportListener((HTTPTransportListener) receiver);
        }

        final List<Phase> inFlowPhases = axisConfiguration.getInFlowPhases();
        // Only the first in-flow phase named "Transport" is examined; the loop breaks after it
        // whether or not anything was removed.
        for (final Phase inFlowPhase : inFlowPhases) {
            if (!"Transport".equals(inFlowPhase.getName())) {
                continue;
            }
            // Only the first handler is checked, and get(0) throws IndexOutOfBoundsException if
            // that phase has no handlers.
            final Handler handler = inFlowPhase.getHandlers().get(0);
            if (handler instanceof PGVersionURLBasedDispatcher) {
                // Remove the registered version dispatcher
                final HandlerDescription versionHandlerDesc =
                        new HandlerDescription("PGVersionURLBasedDispatcher");
                // The removal request is a new description named "PGVersionURLBasedDispatcher"
                // that wraps the handler instance found in the phase.
                versionHandlerDesc.setHandler(handler);

                inFlowPhase.removeHandler(versionHandlerDesc);
            }
            break;
        }
    }

    /**
     * Get the package directory.
     *
     * @return File package dir object
     */
    private static final File getPackageDirectory() {
        // Walks current invoke state, then current service, then its package; a null at any link
        // makes the result null.
        File pkgDir = null;
        final InvokeState currState = InvokeState.getCurrentState();
        if (currState != null) {
            final NSService currService = InvokeState.getCurrentService();
            if (currService != null) {
                final com.wm.app.b2b.server.Package currPkg =
                        (com.wm.app.b2b.server.Package) currService.getPackage();
                if (currPkg != null) {
                    pkgDir = currPkg.getPackageDir();
                }
            }
        }
        return pkgDir;
    }

    /**
     * Find the directory to the synapse assets.
     *
     * @param packageHome the package directory
     * @return the absolute path of the package config directory
     */
    private static final String findSynapseHome(final File packageHome) {
        // Example: /x/pkg yields /x/pkg/config; the directory is not checked for existence.
        final File configDir = new File(packageHome, "config");
        return configDir.getAbsolutePath();
    }

    /**
     * Set all ACL types for a given target.
     *
     * @param inTargetName
     * @param inAclName
     */
    private static void setAllAclTypes(final String inTargetName, final String inAclName) {
        // Sets four ACL kinds to one group; a later call for the same target overwrites all four.
        ACLManager.setAclGroup(inTargetName, inAclName);
        ACLManager.setBrowseAclGroup(inTargetName, inAclName);
        ACLManager.setReadAclGroup(inTargetName, inAclName);
        ACLManager.setWriteAclGroup(inTargetName, inAclName);
    }

    /***
     * Performs post startup processing such as loading beans and publishing
     * asset
     *
     * @param cUtil
     * @throws Throwable
     */
    static void postStartupProcessing(BeanConfigUtil cUtil) throws Throwable {

        try {
            // Replaces any handler given through setStartupHandler; a null bean skips processing.
            startupHandler = (StartupHandler) cUtil.getBean("startupHandler");

            if (startupHandler != null) {
                // Order: startup handler, delayed refresh, cluster sync scheduling, the
                // starting-up lifecycle event, then the webhook notification.
                startupHandler.process();
            }

            // The deferred start work (the ws listener, the global policy, the active APIs) on its own thread.
            ((DelayedRefresher) cUtil.getBean(DelayedRefresher.BEAN_ID)).refresh();

            // Will schedule the cluster synchronizer
            ClusterSyncSchduler.start();

            LifeCycleEventPublisher.startingUp();

            notifyWebhook();

        }
        catch (final Throwable t) {
            // The error is logged and printed, then the original throwable is rethrown so
            // startup's catch marks the package not loaded.
            LOG_RES.logger().error("0300.0076", new Object[] { t.getMessage() }, t);
            System.out.println("APIGateway startup failure: " + t.getMessage());
            throw t;
        }
    }

    /**
     * Used to notify on application lifecycle events like when the SAG IS
     * server is started
     *
     */
    private static void notifyWebhook() {

        // The payload is a single immutable entry, status=started.
        final WebhookNotification notification = new WebhookNotification(WebhookEventType.APIGATEWAY_SERVER_STARTED,
                Collections.singletonMap("status", "started"));
        final IWebhookNotificationManager manager = (IWebhookNotificationManager) BeanConfigUtil.getInstance().getBean("webhookNotificationManager");

        manager.notify(notification);

    }

    private static boolean isQuiesceModeForAllSet() {
        IQuiesceModeManager quiesceModeManager = (IQuiesceModeManager) BeanConfigUtil.getInstance()
                .getBean("QuiesceModeManager");
        QuiesceMode currentMode =
                quiesceModeManager.getQuiesceMode();
        // True only when a mode exists, enable is Boolean.TRUE (a null flag counts as disabled),
        // and the block type is ALL.
        return currentMode != null
                && Boolean.TRUE.equals(currentMode.getEnable())
                && BlockType.ALL == currentMode.getBlock();
    }

    // The startup runner class.
    private static class PostStartupRunner implements Runnable {
        /**
         * Compared with the property value using case-sensitive equals, so only the exact string
         * "true" ends the wait.
         */
        private static final String TRUE = Boolean.TRUE.toString();

        /*
         * Used for IS start up processing
         */
        private boolean isIsRunning() throws Exception {
            // Invokes the server ping with no input and reports up only when the response contains
            // a "date" key; exceptions from the invoke escape to run.
            boolean result = false;
            // Do the invoke
            final IData response = Service.doInvoke("wm.server", "ping",
                    (IData) null);
            final IDataCursor cursor = response.getCursor();
            if (cursor.first("date")) {
                result = true;
            }
            return result;
        }

        @Override
        public void run() {
            try {
                boolean isIsUp;
                String esIsUp;
                do {
                    // Sleeps before each check, so the import waits at least one second even if
                    // both conditions already hold; the loop has no upper bound and repeats until
                    // the ping succeeds and the flag is "true".
                    Thread.sleep(1000);
                    isIsUp = isIsRunning();
                    esIsUp = System
                            .getProperty("ZALLADOR_APIGATEWAY_ELASTICSEARCH_IS_UP");
                } while (!isIsUp || !TRUE.equals(esIsUp));

                // Runs only after both conditions hold; this is the after-startup counterpart to
                // the import done during startup.
                ConfigurationLoadingManager.getInstance().importConfigurationAfterStartup();
            }
            catch (final Exception e) {
                // Any exception, including an interrupted sleep, ends the runner without the
                // import; it is logged here because nothing else waits on this thread.
                LOG_RES.logger().error("0300.0076", new Object[] { e.getMessage() }, e);
                System.out.println("APIGateway startup failure: " + e.getMessage());
            }
        }
    }
}
