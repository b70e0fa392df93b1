/*
 * Runs data migration. It builds a MigrationContext from system properties and migration
 * properties, and opens Elasticsearch and analytics data store connections. It then runs one of
 * two kinds of work: a set of handler beans loaded from a Spring XML file, or a single data store
 * operation (backup, clean or reindex). A context must exist (through a constructor or
 * initializeContext), and initializeConnectionHandler should run before any operation, because the
 * operations read the clients it stores in that shared context. Each operation drives a console
 * ProgressBar and closes the connections in a finally block, except when the migration config
 * marks the run as REST-originated. REST-originated runs then end by posting a webhook event with
 * the outcome and the report data.
 */
package com.zallador.apigateway.migration.core;

import com.zallador.apigateway.api.DefaultSupplierContext;
import com.zallador.apigateway.core.datastore.AnalyticsDataStoreClient;
import com.zallador.apigateway.core.datastore.ElasticSearchConfiguration;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.core.migration.transformation.APIGatewayVersionUtils;
import com.zallador.apigateway.migration.IMigrationExecutor;
import com.zallador.apigateway.migration.IndicesType;
import com.zallador.apigateway.migration.MigrationActionStatus;
import com.zallador.apigateway.migration.MigrationConfig;
import com.zallador.apigateway.migration.ReportData;
import com.zallador.apigateway.migration.Result;
import com.zallador.apigateway.migration.Status;
import com.zallador.apigateway.migration.datastore.AnalyticsDSClient;
import com.zallador.apigateway.migration.datastore.ESClient;
import com.zallador.apigateway.migration.handlers.ESDataStoreHandler;
import com.zallador.apigateway.migration.handlers.Handler;
import com.zallador.apigateway.migration.handlers.MigrationHandlersUtil;
import com.zallador.apigateway.migration.logger.ConsoleLogger;
import com.zallador.apigateway.migration.logger.MigrationLoggerResources;
import com.zallador.apigateway.migration.progressbar.ProgressBar;
import com.zallador.apigateway.migration.reports.StatusTracker;
import com.zallador.apigateway.migration.utils.MessagesProperties;
import com.zallador.apigateway.migration.utils.MigrationProperties;
import com.zallador.apigateway.utility.command.backup.instance.BackupApiGatewayInstance;
import com.zallador.apigateway.webhook.DataMigrationResult;
import com.zallador.apigateway.webhook.WebhookEventType;
import com.zallador.apigateway.webhook.WebhookNotification;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.beans.IBeanProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.webhook.IWebhookNotificationManager;

import java.io.File;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class MigrationExecutor implements IMigrationExecutor{

    /**
     * Prefix for the log text written into a handler's Result when it is skipped or disabled.
     */
    private static final String HANDLER = "Handler: ";

    /**
     * Keys looked up in MigrationConfig.getProperties() to pick the snapshot repository and
     * snapshot name for executeDataStoreBackup; a missing key passes null to the backup.
     */
    public static final String REPO_NAME = "repoName";
    public static final String SNAPSHOT_NAME = "snapshotName";

    /**
     * Its level is set from the migration properties' log level in initializeContext, but only on
     * the non-REST path.
     */
    static Logger logger = LogManager.getLogger(MigrationExecutor.class);

    /**
     * Number of one-second sleeps made before a clean starts, giving the operator a window to stop
     * the process.
     */
    public static final int CLEAN_COMMAND_WAIT_SECONDS = 5;

    /**
     * Shared state for every method here; it holds paths, versions, instance and index names, the
     * migration config and the open data store clients.
     */
    private MigrationContext ctx;

    /**
     * Null means run the handlers defined in the handler file; otherwise it is one bean name or a
     * comma-separated list of bean names.
     */
    private String handlersToExecute = null;

    /**
     * Receives the per-handler Result map at the end of runExecutors and is passed into each
     * webhook notification.
     */
    private ReportData repData = null;

    /**
     * Set only by the connection-property constructor; it makes execute() run just the
     * esDataMigrationHandler bean.
     */
    private boolean migrateESAlone = false;

    /**
     * Path of an alternate handler XML file, used only when the context is marked as cloud and
     * this value is non-empty.
     */
    private String cloudMigrationHandlerFileName = null;

    /**
     * Wrappers that build the raw clients; only the raw clients are stored in ctx and closed
     * later, and the ESClient wrapper is also used to close a half-opened connection.
     */
    private AnalyticsDSClient analyticsDSClient = null;

    private ESClient client = null;
    /**
     * Leaves ctx null, so initializeContext must be called before any other method, since they all
     * read ctx.
     */
    public MigrationExecutor() {
    }

    /**
     * Command-line entry: initializeContext(null) takes the non-REST branch, then the source
     * backup location, source instance name, cloud flag, handler selection and report holder are
     * stored for the later execute() call.
     */
    public MigrationExecutor(String issource,String instanceName, String handlers, ReportData data, Boolean isCloud, String cloudMigrationHandlerFileName) throws Exception {
        initializeContext(null);
        ctx.setIsSourceBkp(issource);
        ctx.setSrcInstanceName(instanceName);
        ctx.setCloud(isCloud);
        this.cloudMigrationHandlerFileName = cloudMigrationHandlerFileName;
        handlersToExecute = handlers;
        repData = data;

    }

    /**
     * Builds a fresh context and overwrites any earlier one. Destination home and package paths
     * come from the watt.migration.server system properties, and the destination version is read
     * from the package directory. A null config or one not marked REST takes the console branch,
     * whose order matters: the instance name is derived first, the ES index name is derived from
     * it, and the tenant provider is then built from that index.
     */
    public final void initializeContext(MigrationConfig migrationConfig) throws Exception {
        ctx = new MigrationContext();
        ctx.setMigrationConfig(migrationConfig);
        ctx.setIsDestLoc(System.getProperty("watt.migration.server.homeDir"));
        ctx.setPkgDestLoc(System.getProperty("watt.migration.server.pkgDir"));
        String apiGatewayVersion = BackupApiGatewayInstance.getAPIGatewayVersion(new File(ctx.getPkgDestLoc()));
        ctx.setDestVersion(apiGatewayVersion);
        MigrationProperties migrationProperties = new MigrationProperties(ctx);
        ctx.setMigrationProperties(migrationProperties);
        ctx.setSourceEsIndex(ctx.getMigrationProperties().getSrcTenantName());
        // A REST-originated run uses the tenant bean already registered in the running server, so
        // instance name and index both become its tenant id.
        if (migrationConfig !=null && migrationConfig.isOriginREST()) {
            TenantInfoProvider tenantBean = (TenantInfoProvider) BeanConfigUtil.getInstance().getBean("tenantInfoProvider");
            ctx.setDestInstanceName(tenantBean.getTenantId());
            ctx.setDestESIndex(tenantBean.getTenantId());
            ctx.setTenantInfoProvider(tenantBean);
        } else {
            Configurator.setLevel(LogManager.getLogger(MigrationExecutor.class).getName(), Level.toLevel(ctx.getMigrationProperties().getLogLevel()));
            MessagesProperties msgProperties = new MessagesProperties(ctx);
            // Registers logging resources before the message properties are stored in ctx; this
            // works because the provider reads ctx.getMessageProperties() only when a logger is
            // requested later.
            initConfigProvider();
            ctx.setMessageProperties(msgProperties);
            setDestInstanceName();
            initDestESIndex();
            createTenantInfoProvider();
        }
        logger.info("The index name of the ES is : " + ctx.getDestESIndex());
    }

    /**
     * Entry point for migrating only the data store: it records the source connection property and
     * forces a non-cloud run, so execute() will load the default handler file and run
     * esDataMigrationHandler alone.
     */
    public MigrationExecutor(String sourceConnectionProperty, ReportData data) throws Exception {
        initializeContext(null);
        ctx.setSourceConnectionProperty(sourceConnectionProperty);
        // initializing source index
        ctx.setSourceEsIndex(ctx.getMigrationProperties().getSrcTenantName());

        this.repData = data;
        this.migrateESAlone = true;
        ctx.setCloud(false);
    }

    public MigrationContext getCtx() {
        return ctx;
    }

    /**
     * Builds a local tenant provider whose tenant id is the derived ES index name, for console
     * runs that have no server bean to supply one.
     */
    private void createTenantInfoProvider() {
        TenantInfoProvider tenantInfoProvider = new TenantInfoProvider();
        tenantInfoProvider.setTenantId(ctx.getDestESIndex());
        ctx.setTenantInfoProvider(tenantInfoProvider);
    }

    /**
     * Takes the directory name between the last "instances" segment and the "packages" segment of
     * the package path. For example, with "/" as separator, "/srv/gw/instances/default/packages"
     * gives start = index after "instances/" and end = index of "/packages", so the name is
     * "default". If the bounds are invalid and substring throws, the source instance name held in
     * ctx is used instead.
     */
    private void setDestInstanceName() {

        try {
            //getting instance name from package location
            String pkgFolder = ctx.getPkgDestLoc();
            String pattern = "instances" + File.separator;
            ctx.setDestInstanceName(pkgFolder.substring(pkgFolder.lastIndexOf(pattern) + pattern.length(), pkgFolder.indexOf(File.separator + "packages")));
        } catch (Exception e) {
            ConsoleLogger.log("Exception occurred while extracting the instance name:" + e.getMessage());
            logger.debug("Exception occurred while extracting the instance name:", e);
            ctx.setDestInstanceName(ctx.getSrcInstanceName());
        }
        ConsoleLogger.log("The destination instance name: " + ctx.getDestInstanceName());
    }

    /**
     * Must run after setDestInstanceName. The index name is read back from
     * ElasticSearchConfiguration after updating it, so any transformation done there is what ends
     * up in ctx.
     */
    private void initDestESIndex() throws  Exception{

        String tenantName = ctx.getDestInstanceName();

        MigrationHandlersUtil.setAPIGatewayHomeURI();

        ElasticSearchConfiguration.updateTenantName(tenantName);

        ctx.setDestESIndex(ElasticSearchConfiguration.getTenantName());
    }

    /**
     * Opens the Elasticsearch client first and the analytics client second, storing each in ctx.
     * If either step fails, the ES wrapper (if it was created) is closed before the exception is
     * rethrown, and a failure during that close is only logged, so the original exception reaches
     * the caller.
     */
    public void initializeConnectionHandler() throws Exception {
        ConsoleLogger.log("Initializing ES connection  module.");
        try {
            client = new ESClient(ctx);
            ctx.setEsClient(client.getESClient());
            analyticsDSClient = new AnalyticsDSClient(ctx);
            ctx.setAnalyticsDSClient(analyticsDSClient.getAnalyticsDSClient());
        } catch (Exception e) {
            ConsoleLogger.log("Exception occurred while establishing connection to elastic search. Check whether ES is running. " + e.getMessage());
            logger.error("Exception occurred while establishing connection to elastic search. Check whether ES is running. ", e);
            if (client != null) {
                // done to make sure there are no dangling connections
                try {
                    client.closeConnection();
                } catch (Exception ex) {
                    logger.error("Error while closing elasticsearch connection", ex);
                }
            }
            throw e;
        }
    }

    /**
     * Returns just the success flag of the handler run; any exception from loading or running
     * handlers propagates.
     */
    public boolean execute() throws Exception {
        if (migrateESAlone) {
            handlersToExecute = "esDataMigrationHandler";
        }
        return executeHandlers().getSuccess();
    }

    /**
     * Config-driven variant: cloud flag and cloud handler file come from the MigrationConfig, so
     * ctx must have been initialised with a non-null config.
     */
    public MigrationActionStatus executeHandlers(ReportData repData) throws Exception{
        this.repData = repData;
        ctx.setCloud(ctx.getMigrationConfig().getCloud());
        this.cloudMigrationHandlerFileName = ctx.getMigrationConfig().getCloudMigrationHandler();
        return executeHandlers();
    }

    /**
     * Backs up the data store to the repository and snapshot named in the config properties.
     * MigrationHandlersUtil.backup returns null on success and a failed tracker otherwise. Every
     * return path goes through the finally block, which logs the outcome and closes the ES client.
     */
    public MigrationActionStatus executeDataStoreBackup() {
        ProgressBar bar = new ProgressBar("Migration Process", 100);
        bar.start();
        StatusTracker statusTracker = null;
        MigrationActionStatus result;
        MigrationConfig config = ctx.getMigrationConfig();
        String repoName = null, snapshotName = null;
        if (config !=null && config.getProperties()!=null) {
            repoName = config.getProperties().get(REPO_NAME);
            snapshotName = config.getProperties().get(SNAPSHOT_NAME);
        }
        try {
            statusTracker = MigrationHandlersUtil.backup(bar, ctx, repoName, snapshotName, config.getIndicesType());
            // The early return still runs the finally block, where this non-null failed tracker
            // produces the failure log lines.
            if (statusTracker != null) {
                result = new MigrationActionStatus(false, statusTracker.getCauseOfFailure());
                return result;
            }
            result = new MigrationActionStatus(true, "");
            // A success tracker is built only so that the finally block logs success and moves the
            // bar to 100.
            statusTracker = new StatusTracker(bar);
            statusTracker.setSuccess(true);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            statusTracker = new StatusTracker(bar);
            statusTracker.setSuccess(false);
            statusTracker.setCauseOfFailure(e.getMessage());
            result = new MigrationActionStatus(false, e.getMessage());
            return result;
        } finally {
            if (statusTracker != null) {
                if (statusTracker.isSuccess()) {
                    bar.stepTo(100);
                    bar.addLogMsg("Data store successfully backed up");
                } else {
                    bar.addLogMsg("Data store backup failed");
                    bar.addLogMsg("Reason - " + statusTracker.getCauseOfFailure());
                }
            }
            ElasticsearchClient esClient = getCtx().getEsClient();
            closeEsClient(esClient);
            bar.stop();
        }
        return result;
    }

    /**
     * Loads the handler XML into a Spring context and picks the bean names to run, then passes
     * them to runExecutors. The finally blocks record a successful migration in ES when it is not
     * already recorded, and they always close the clients and the Spring context. An exception
     * from running handlers is rethrown after this cleanup, so the webhook below is reached only
     * when no exception escaped.
     */
    private MigrationActionStatus executeHandlers() throws Exception {
        MigrationActionStatus result = new MigrationActionStatus(true);
        ConsoleLogger.log("Initializing bean to retrieve handlers...");

        ApplicationContext context = null;
        // Default handler file is bin/migrate/MigrationHandlers.xml under the package directory
        // given by the system property.
        String handlerFile = System.getProperty("watt.migration.server.pkgDir") + File.separator + "bin" + File.separator + "migrate" + File.separator + "MigrationHandlers.xml";
        //For cloud, a separately specified handler file is used instead of the default one
        if (ctx.getCloud()!=null && ctx.getCloud() && (cloudMigrationHandlerFileName!=null && !cloudMigrationHandlerFileName.isEmpty())) {
            handlerFile = cloudMigrationHandlerFileName;
        }
        String[] beanNames = null;
        try {
            // A load failure returns a failed status at once, without running anything.
            context = new FileSystemXmlApplicationContext(new File(handlerFile).toURI().toString());
            beanNames = context.getBeanDefinitionNames();
        } catch (Exception e) {
            ConsoleLogger.log("Exception occurred while loading beans. " + e.getMessage());
            result = new MigrationActionStatus(false, e.getMessage());
            return result;
        }
        try {
            // With no explicit selection, every bean defined in the file is a candidate. A
            // config-driven run narrows the list to Handler beans whose isRunForTransform is true.
            // Without a config, non-Handler names are passed on and runExecutors skips them.
            if (handlersToExecute == null) {
                if (beanNames.length > 0) {
                    if (ctx.getMigrationConfig()!=null) {
                        final ApplicationContext finalContext = context;
                        beanNames = Arrays.stream(beanNames).filter(beanName -> {
                            Object bean = finalContext.getBean(beanName);
                            if (bean instanceof Handler) {
                                Handler handlerBean = (Handler) bean;
                                return handlerBean.isRunForTransform();
                            }
                            return false;
                        }).toArray(String[]::new);
                    }
                    result = new MigrationActionStatus(runExecutors(context, beanNames));
                } else {
                    ConsoleLogger.log("No handlers configured in configuration file...");
                }
            } else if (handlersToExecute.contains(",")) {

                // Names are used exactly as split, so surrounding spaces become part of the bean
                // name looked up.
                String[] handlers = handlersToExecute.split(",");
                result = new MigrationActionStatus(runExecutors(context, handlers));

            } else {
                result = new MigrationActionStatus(runExecutors(context, new String[]{handlersToExecute}));
            }
        } catch (Exception ex) {
            // The failed status is set before rethrowing so the finally block below does not
            // record a successful migration in ES.
            result = new MigrationActionStatus(false, ex.getMessage());
            throw ex;
        } finally {
            try {
                // The ES migration marker is written only once: it is skipped when
                // getMigrationStatusFromES already reports it. runExecutors reads the same marker
                // to skip handlers that are not marked to run on a cluster.
                if (Boolean.TRUE.equals(result.getSuccess())) {
                    boolean migrationStatusFromES = MigrationHandlersUtil.getMigrationStatusFromES(ctx);
                    if (!migrationStatusFromES) {
                        MigrationHandlersUtil.addMigrationStatusToEs(ctx);
                    }
                }
            } finally {
                // Nested finally so the clients and Spring context are closed even if reading or
                // writing the ES migration marker throws.
                ElasticsearchClient esClient = getCtx().getEsClient();
                closeEsClient(esClient);
                AnalyticsDataStoreClient analyticsDSClient = getCtx().getAnalyticsDSClient();
                closeAnalyticsDSClient(analyticsDSClient);
                if (context instanceof ConfigurableApplicationContext) {
                    ((ConfigurableApplicationContext) context).close();
                }
            }
        }

        MigrationConfig migrationConfig = ctx.getMigrationConfig();
        if (migrationConfig !=null && migrationConfig.isOriginREST()) {
            // A tracker with no progress bar is enough here, since notifyWebhook only reads its
            // success flag and cause.
            StatusTracker statusTracker = new StatusTracker(null);
            statusTracker.setSuccess(result.getSuccess());
            notifyWebhook(statusTracker, WebhookEventType.MIGRATION_TRANSFORM_ASSETS_COMPETED);
        }
        return result;
    }
    /**
     * Close failures are logged as warnings and not rethrown, so callers' finally blocks always
     * reach their remaining cleanup steps.
     */
    private void closeEsClient(ElasticsearchClient esClient) {
        if (ctx.getMigrationConfig()!=null && ctx.getMigrationConfig().isOriginREST()) {
            //Connection is left open for REST-originated migrations
        } else {
            if (esClient != null) {
                try {
                    esClient.close();
                } catch (Exception ex) {
                    logger.warn("Error while closing data store connection - " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Same close rule as closeEsClient: left open for REST-originated runs, and errors only
     * logged.
     */
    private void closeAnalyticsDSClient(AnalyticsDataStoreClient analyticsDSClient) {
        if (ctx.getMigrationConfig()!=null && ctx.getMigrationConfig().isOriginREST()) {
            //Connection is left open for REST-originated migrations
        } else {
            if (analyticsDSClient != null) {
                try {
                    analyticsDSClient.close();
                } catch (Exception ex) {
                    logger.warn("Error while closing analytics data store connection - " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Reads the clean options from the config, defaulting to backup = true and deleteIndices =
     * false when unset.
     */
    public MigrationActionStatus cleanElasticsearch() {
        MigrationConfig migrationConfig = getCtx().getMigrationConfig();
        return cleanElasticsearch(
                (migrationConfig.getBackup() == null ? Boolean.TRUE : migrationConfig.getBackup())
                , (migrationConfig.getDeleteIndices() == null ? Boolean.FALSE : migrationConfig.getDeleteIndices())
        );
    }

    /**
     * Optionally backs up, waits CLEAN_COMMAND_WAIT_SECONDS seconds, then either deletes all
     * indices or deletes all data while keeping the indices. Failures become a failed status
     * instead of an exception. The finally block logs the outcome and closes both clients, and
     * REST-originated runs then get a clean-completed webhook.
     */
    public MigrationActionStatus cleanElasticsearch(boolean backup, boolean deleteIndices) {
        // Created with a zero maximum and given a hint of 100 right after, so later steps are read
        // against 100.
        ProgressBar bar = new ProgressBar("Migration Process", 0);
        bar.start();
        bar.maxHint(100);
        bar.stepBy(0);
        MigrationActionStatus result;
        StatusTracker statusTracker = null;
        ElasticsearchClient esClient = getCtx().getEsClient();
        try {
            ESDataStoreHandler esDataStoreHandler = getEsDataStoreHandler();
            if (esDataStoreHandler == null) {
                statusTracker = getEsDataStoreHandlerException(bar);
                result = new MigrationActionStatus(statusTracker.isSuccess(), statusTracker.getCauseOfFailure());
                return result;
            }

            bar.addLogMsg("Configured elasticsearch host - " + esClient.getEsConfiguration().getHosts());
            if (backup) {
                statusTracker = MigrationHandlersUtil.backup(bar, ctx, esDataStoreHandler);
                // 100 * 30 / 100 is 30 in integer arithmetic, so the backup stage counts as 30
                // percent; it is added before the backup result is checked.
                bar.stepBy(100 * 30 / 100);
                if (statusTracker != null) {
                    result = new MigrationActionStatus(false, statusTracker.getCauseOfFailure());
                    return result;
                }
            }
            bar.addLogMsg("Please terminate the process if the above mentioned host is not desired instance to clean");
            bar.addLogMsg("Clean up process will start in 5 seconds");
            // Counts down from CLEAN_COMMAND_WAIT_SECONDS, for example 5, 4, 3, 2, 1, sleeping one
            // second each time; an interrupt during the sleep lands in the catch block as a failed
            // clean.
            for (int c = CLEAN_COMMAND_WAIT_SECONDS; (c != 0); c--) {
                Thread.sleep(1000);
            }

            if (deleteIndices) {
                // Method references adapt the handler's operations to IEsOperation so that
                // performESOperation applies one error mapping to each.
                statusTracker = performESOperation(esDataStoreHandler::deleteAllIndices, bar);
            } else {
                statusTracker = performESOperation(esDataStoreHandler::deleteAllData, bar);
            }
            result = new MigrationActionStatus(statusTracker.isSuccess(), statusTracker.getCauseOfFailure());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            statusTracker = new StatusTracker(bar);
            statusTracker.setSuccess(false);
            statusTracker.setCauseOfFailure(e.getMessage());
            result = new MigrationActionStatus(false, statusTracker.getCauseOfFailure());
        } finally {
            if (statusTracker != null) {
                if (statusTracker.isSuccess()) {
                    bar.addLogMsg("Data store successfully cleaned");
                    bar.stepTo(100);
                } else {
                    bar.addLogMsg("Data store clean failed");
                    bar.addLogMsg("Reason - " + statusTracker.getCauseOfFailure());
                }
            }
            closeEsClient(esClient);
            closeAnalyticsDSClient(getCtx().getAnalyticsDSClient());
            bar.stop();
        }
        MigrationConfig migrationConfig = getCtx().getMigrationConfig();
        if (migrationConfig != null && migrationConfig.isOriginREST()) {
            notifyWebhook(statusTracker, WebhookEventType.MIGRATION_CLEAN_DATASTORE_COMPLETED);
        }
        return result;
    }

    /**
     * Runs one data store operation and converts the outcome into a tracker. Success is set only
     * after the operation returns normally, which overrides any flag the operation set itself. An
     * UnknownHostException message is prefixed with the class name, for example
     * "UnknownHostException: eshost", so that an unresolved host reads clearly in the failure
     * reason.
     */
    private StatusTracker performESOperation(IEsOperation esOperation, ProgressBar bar) {
        StatusTracker status = new StatusTracker(bar);
        String errorMsg = "Error doing operation on elasticsearch - %s";
        try {
            esOperation.doOperation(status, getCtx());
            status.setSuccess(true);
        } catch (UnknownHostException e) {
            String msg = UnknownHostException.class.getSimpleName() + ": " + e.getMessage();
            logger.error(String.format(errorMsg, msg), e);
            status.setSuccess(false);
            status.setCauseOfFailure(msg);
        } catch (Exception e) {
            logger.error(String.format(errorMsg, e.getMessage()), e);
            status.setSuccess(false);
            status.setCauseOfFailure(e.getMessage());
        }
        return status;
    }

    /**
     * Prefers the esDataMigrationHandler bean from the global bean registry. If that lookup
     * returns null, it loads bin/migrate/MigrationESHandler.xml and takes the single
     * ESDataStoreHandler bean by type. Any loading failure gives null, which callers turn into a
     * failed status through getEsDataStoreHandlerException.
     */
    private ESDataStoreHandler getEsDataStoreHandler() {
        ESDataStoreHandler esDataStoreHandler;
        esDataStoreHandler = (ESDataStoreHandler) BeanConfigUtil.getInstance().getBean("esDataMigrationHandler");
        if (esDataStoreHandler != null) {
            return esDataStoreHandler;
        }
        String handlerFile = System.getProperty("watt.migration.server.pkgDir") + File.separator + "bin" + File.separator + "migrate" + File.separator + "MigrationESHandler.xml";
        ApplicationContext context = null;
        try {
            context = new FileSystemXmlApplicationContext(new File(handlerFile).toURI().toString());
            context.getBeanDefinitionNames();
            esDataStoreHandler = context.getBean(ESDataStoreHandler.class);
            return esDataStoreHandler;
        } catch (Exception e) {
            ConsoleLogger.log("Exception occurred while loading beans. " + e.getMessage());
            return null;
        }
    }

    /**
     * Reindexes without taking a backup first.
     */
    public MigrationActionStatus executeDataStoreMigration() {
        return executeDataStoreMigration(false);
    }

    /**
     * Runs the ES handler's own execute operation, after an optional backup that aborts the
     * migration when it fails. The bar starts at 5 and jumps to 100 only on success.
     */
    public MigrationActionStatus executeDataStoreMigration(boolean backup) {
        ProgressBar bar = new ProgressBar("Migration Process",100);
        bar.start();
        bar.stepBy(5);
        MigrationActionStatus result;
        StatusTracker statusTracker = null;
        try {
            ESDataStoreHandler esDataStoreHandler = getEsDataStoreHandler();
            if (esDataStoreHandler == null) {
                statusTracker = getEsDataStoreHandlerException(bar);
                result = new MigrationActionStatus(statusTracker.isSuccess(), statusTracker.getCauseOfFailure());
                return result;
            }
            if (backup) {
                statusTracker = MigrationHandlersUtil.backup(bar, ctx, esDataStoreHandler);
                if (statusTracker != null) {
                    result = new MigrationActionStatus(false, statusTracker.getCauseOfFailure());
                    return result;
                }
            }
            statusTracker  = performESOperation(esDataStoreHandler::execute, bar);
            result = new MigrationActionStatus(statusTracker.isSuccess(), statusTracker.getCauseOfFailure());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            statusTracker = new StatusTracker(bar);
            statusTracker.setSuccess(false);
            statusTracker.setCauseOfFailure(e.getMessage());
            result = new MigrationActionStatus(false, e.getMessage());
        } finally {
            if (statusTracker != null) {
                if (statusTracker.isSuccess()) {
                    bar.stepTo(100);
                    bar.addLogMsg("Data store successfully migrated");
                } else {
                    bar.addLogMsg("Data store migration failed");
                    bar.addLogMsg("Reason - " + statusTracker.getCauseOfFailure());
                }
            }
            ElasticsearchClient esClient = getCtx().getEsClient();
            closeEsClient(esClient);
            closeAnalyticsDSClient(getCtx().getAnalyticsDSClient());
            bar.stop();
        }
        MigrationConfig migrationConfig = getCtx().getMigrationConfig();
        if (migrationConfig !=null && migrationConfig.isOriginREST()) {
            // The webhook event is chosen from the indices type: CORE and LOGSEVENTS have their
            // own events, and any other value, null included, sends the all-indices event. A
            // LOGSEVENTS run also sends the analytics-and-logs event with the same outcome, so two
            // notifications go out.
            IndicesType indicesType = migrationConfig.getIndicesType();
            WebhookEventType type;
            if (IndicesType.CORE == indicesType) {
                type = WebhookEventType.MIGRATION_REINDEX_CORE_COMPLETED;
            } else if (IndicesType.LOGSEVENTS == indicesType) {
                type = WebhookEventType.MIGRATION_REINDEX_LOGSEVENTS_COMPLETED;
            } else {
                type = WebhookEventType.MIGRATION_REINDEX_ALL_COMPLETED;
            }
            notifyWebhook(statusTracker, type);
            if (type == WebhookEventType.MIGRATION_REINDEX_LOGSEVENTS_COMPLETED) {
                notifyWebhook(statusTracker, WebhookEventType.MIGRATION_REINDEX_ANALYTICSANDLOGS_COMPLETED);
            }
        }
        return result;
    }

    /**
     * Builds the failed tracker used when no ES handler could be obtained; callers return it
     * without reaching the handler.
     */
    private StatusTracker getEsDataStoreHandlerException(ProgressBar bar) {
        StatusTracker statusTracker;
        statusTracker = new StatusTracker(bar);
        statusTracker.setCauseOfFailure("Not able to Initialize Elasticsearch handler");
        statusTracker.setSuccess(false);
        return statusTracker;
    }

    /**
     * Runs the named handlers and fills repData with a Result per handler name.
     * isMigrationHandler, when listed, always runs first whatever its position, because the source
     * version and the ES migration marker are read only after it. Each other handler is skipped or
     * run, and any Throwable from one is logged as FAIL so the rest still run. The return value is
     * true only when no handler failed.
     */
    private boolean runExecutors(ApplicationContext context, String[] handlers) throws Exception {
        Map<String, Result> resultsData = new HashMap<String, Result>();
        boolean result = true;
        ProgressBar bar = new ProgressBar("Migration Process", 100);
        bar.start();
        bar.maxHint(100);
        bar.stepBy(0);
        //Deleting backup folder before migration
        bar.addLogMsg("Deleting the backup folder before migration...");
        // Clears MigrationBkp, a sibling of the destination home directory, before any handler
        // runs.
        deleteBkpDir(new File(ctx.getIsDestLoc() + File.separator + ".." + File.separator + "MigrationBkp"));
        // Splits the bar into handlers + 1 equal steps, one for the clean-up already done and one
        // per handler that succeeds. With 3 handlers each step is 100 / 4 = 25; with 6 it is 100 /
        // 7 = 14, and the final stepTo(100) covers the remaining 2 when nothing failed.
        long processSteps = 100 / (handlers.length + 1);
        bar.stepBy(processSteps);
        List<String> handlerList = Arrays.asList(handlers);
        boolean handlerFailed = false;
        boolean migrationStatusFromES;
        try {
            //Executing IS migration handler
            if (handlerList.contains("isMigrationHandler")) {
                Result rt = new Result();
                Object bean = context.getBean("isMigrationHandler");
                Handler handlerBean = (Handler) bean;
                StatusTracker status = new StatusTracker(bar);
                // A disabled isMigrationHandler is marked SKIPPED, and result keeps its initial
                // true, so the bar still advances one step.
                if (handlerBean.isHandlerEnabled()) {
                    result = executeHandler(rt, bar, "isMigrationHandler", handlerBean, status);
                    handlerFailed = !result;
                } else {
                    rt.setStatus("SKIPPED");
                    rt.setLogs(HANDLER + handlerBean + " skipped");
                    bar.addLogMsg("Skipped handler: " + handlerBean);
                    bar.addLogMsg(handlerBean + " not applicable for this migration");
                }
                if (result) {
                    bar.stepBy(processSteps);
                }
                resultsData.put("isMigrationHandler", rt);
            }

            //Migration handlers to be executed based on source version
            ctx.setSrcVersion(MigrationHandlersUtil.getSourceVersion(ctx));
            migrationStatusFromES = MigrationHandlersUtil.getMigrationStatusFromES(ctx);
        } catch (Exception e) {
            bar.stop();
            throw e;
        }
        for (String handler : handlers) {
            // Reset for each handler so that a skipped handler does not advance the bar.
            result = false;
            if (!handler.equals("isMigrationHandler")) {
                StatusTracker status = new StatusTracker(bar);
                Result rt = new Result();
                try {
                    Object bean = context.getBean(handler);
                    // Beans that are not Handlers are ignored and get no entry in the results map.
                    if (!(bean instanceof Handler)) {
                        continue;
                    }
                    Handler handlerBean = (Handler) bean;
                    // Skips a handler when its version is not "all" and compareTo of its parsed
                    // version against the parsed source version gives zero or less. It also skips
                    // one, whatever its version, when the ES marker says migration already ran and
                    // the handler is not marked to run on a cluster.
                    if ((!handlerBean.getVersion().equalsIgnoreCase("all")) && (APIGatewayVersionUtils.fromString(handlerBean.getVersion())).compareTo(APIGatewayVersionUtils.fromString(ctx.getSrcVersion())) <= 0
                            || (migrationStatusFromES && !handlerBean.isRunOnCluster())) {
                        rt.setStatus("SKIPPED");
                        rt.setLogs(HANDLER + handler + " skipped");
                        bar.addLogMsg("Skipped handler: " + handler);
                        bar.addLogMsg(handler + " not applicable for this migration");
                    } else {
                        result = executeHandler(rt, bar, handler, handlerBean, status);
                        handlerFailed = handlerFailed || !result;
                    }
                    if (result) {
                        bar.stepBy(processSteps);
                    }
                } catch (Throwable e) {
                    handlerFailed = true;
                    rt.setStatus("FAIL");
                    bar.addLogMsg("Exception occurred while processing handler " + handler + " " + e.getMessage());
                    bar.addLogMsg("Continuing with other handlers...");
                    logger.error("Exception occurred while processing handler " + handler + " ", e);
                }
                resultsData.put(handler, rt);
            }
        }
        // On any failure the bar is left where the last successful step put it.
        if (!handlerFailed) {
            bar.stepTo(100);
        }
        bar.stop();
        repData.setData(resultsData);
        // Removes the isExtract and edsExtract working folders beside the destination home after
        // all handlers have run.
        cleanUP();
        return !handlerFailed;
    }

    /**
     * Marks the Result as PASS up front and downgrades it to FAIL when the dependency check fails
     * or the handler reports failure. A disabled handler is relabelled DISABLED but still returns
     * true, so callers treat it as successful. Exceptions thrown by the handler itself propagate
     * to the caller.
     */
    private boolean executeHandler(Result rt, ProgressBar bar, String handler, Handler handlerBean, StatusTracker status) throws Exception {
        boolean result = true;
        bar.addLogMsg("Initiating handler : " + handler);
        rt.setStatus("PASS");
        rt.setLogs("Successfully executed");
        boolean continueProcess = handlerBean.isHandlerEnabled();
        if (continueProcess) {
            // The dependency check runs only when the handler lists dependent files; an empty or
            // null list passes.
            if (handlerBean.getDependentFiles() != null && !handlerBean.getDependentFiles().isEmpty()) {
                continueProcess = checkDependency(handlerBean.getDependentFiles(), bar);
            }
            if (continueProcess) {
                bar.addLogMsg("Starting the handler: " + handler + " execution.");
                handlerBean.execute(status, ctx);

                if (!status.isSuccess()) {
                    result = false;
                    rt.setStatus("FAIL");
                    bar.addLogMsg("Execution result of the handler: " + handler + " - FAILED :" + status.getCauseOfFailure());
                    rt.setLogs(status.getCauseOfFailure());
                } else {
                    bar.addLogMsg("Execution result of the handler: " + handler + " - PASSED");
                }
            } else {
                result = false;
                rt.setStatus("FAIL");
                rt.setLogs("Dependency check for the handler failed.");
                bar.addLogMsg("Dependency check for the handler " + handler + " failed.");
                bar.addLogMsg("Continuing with other handlers...");
            }
        }
        if (!handlerBean.isHandlerEnabled()) {
            rt.setLogs(HANDLER + handler + " disabled.");
            bar.addLogMsg(HANDLER + handler + " disabled.");
            rt.setStatus("DISABLED");
        }
        return result;
    }

    private void cleanUP() {
        deleteBkpDir(new File(ctx.getIsDestLoc() + File.separator + ".." + File.separator + "isExtract"));
        deleteBkpDir(new File(ctx.getIsDestLoc() + File.separator + ".." + File.separator + "edsExtract"));
    }

    /**
     * Deletes recursively. A file, or an entry whose listing is null, is deleted directly, and an
     * empty directory is deleted. A non-empty directory has each of its entries processed
     * recursively in this call. Results are collected per call and logged at trace level, and any
     * exception is reported on the console without being rethrown.
     */
    private void deleteBkpDir(File file) {
        Map<String, Boolean> deletionResult = new HashMap<String, Boolean>();
        try {
            if (file != null) {
                if (file.exists()) {
                    if (file.isDirectory()) {
                        String[] fileList = file.list();
                        if (fileList != null) {
                            if (fileList.length == 0) {
                                deletionResult.put(file.getAbsolutePath(), file.delete());
                            } else if (fileList.length > 0) {
                                for (String temp : fileList) {
                                    File fileDelete = new File(file, temp);
                                    deleteBkpDir(fileDelete);
                                }
                            }
                        } else {
                            deletionResult.put(file.getAbsolutePath(), file.delete());
                        }
                    } else {
                        deletionResult.put(file.getAbsolutePath(), file.delete());
                    }
                }
            }
            logger.trace("Backup folder deletion result: " + deletionResult);
        } catch (Exception e) {
            ConsoleLogger.log("Backup folder deletion failed..." + e.getMessage());
        }
    }

    /**
     * Each dependent file is looked for first under the source IS backup and then under the ES
     * source backup. The first file found in neither location stops the check with false; an empty
     * list gives true.
     */
    private boolean checkDependency(List<String> depFiles, ProgressBar bar) {
        File srcLoc = new File(ctx.getIsSourceBkp());
        File esLoc  = new File(ctx.getEsSourceBkp());
        boolean result = true;
        for (String file : depFiles) {

            if (!searchDir(srcLoc, file, bar)) {
                result = searchDir(esLoc, file, bar);
            }
            if (!result)
             {
                bar.addLogMsg("Dependecy file: " + file + " is missing in source backup folder.");
                return result;
            }
        }
        return result;
    }

    /**
     * Depth-first search for a file name under a directory. Each entry's name is lowercased before
     * comparing, so only entries whose listed name is already all lowercase can match. A directory
     * that cannot be read or is empty is logged as permission denied and counts as not found.
     */
    private boolean searchDir(File file, String fileName, ProgressBar bar) {
        if (file!=null) {
            if (file.isDirectory()) {
                bar.addLogMsg("Searching directory ... " + file.getAbsoluteFile() + " for : " + fileName);
                File[] listFiles = file.listFiles();
                if (file.canRead() && (listFiles != null && listFiles.length > 0)) {
                    for (File temp : listFiles) {
                        if (fileName.equals(temp.getName().toLowerCase())) {
                            return true;
                        } else if (temp.isDirectory() && searchDir(temp, fileName, bar)) {
                            return true;
                        }
                    }
                } else {
                    bar.addLogMsg(file.getAbsoluteFile() + "Permission Denied");
                }
            }
        }
        return false;
    }

    /**
     * Maps the tracker's success flag to SUCCESS or FAILURE and sends it with its cause and the
     * current report data. The manager is fetched from the global bean registry, and statusTracker
     * must be non-null.
     */
    private void notifyWebhook(StatusTracker statusTracker, WebhookEventType type) {
        Status status = statusTracker.isSuccess() ? Status.SUCCESS : Status.FAILURE;
        DataMigrationResult result = new DataMigrationResult(status, statusTracker.getCauseOfFailure(), repData);
        WebhookNotification notification = new WebhookNotification(type, result);
        IWebhookNotificationManager manager = (IWebhookNotificationManager) BeanConfigUtil.getInstance().getBean("webhookNotificationManager");
        manager.notify(notification);
    }

    private void initConfigProvider() throws Exception {
        ConfigProvider.init(new ILoggerProvider() {
            public ILoggingResources getLoggingResources(LoggingFacility facility) {
                return null;
            }

            @Override
            public ILoggingResources getLoggingResources(Class c, LoggingFacility facility) {
                return new MigrationLoggerResources(c, ctx.getMigrationProperties(), ctx.getMessageProperties());
            }
        }, new IBeanProvider() {
            public void init() throws Exception {
            }

            public Object getBean(String beanName) {
                return null;
            }

            public String getResourceByPath(String pathToResource) throws Exception {
                return null;
            }

            public boolean isContextLoaded() {
                return false;
            }
        }, DefaultSupplierContext.getInstance());
    }

    /**
     * Shape shared by the ESDataStoreHandler operations passed as method references
     * (deleteAllIndices, deleteAllData and execute), letting performESOperation wrap them alike.
     */
    private interface IEsOperation {

        void doOperation(StatusTracker status, MigrationContext ctx) throws Exception;

    }
}
