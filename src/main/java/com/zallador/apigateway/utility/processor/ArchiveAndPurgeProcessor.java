/*
 * Runs a one-shot job that sets up the config provider and reads the stage's retention
 * capabilities. It then archives and purges analytic metrics using the metrics retention days, and
 * purges Elasticsearch snapshots using the backup retention days. Progress is printed to standard
 * output. An exception in any step skips the remaining steps and records exit status 1. The
 * finally block closes the Elasticsearch client bean and then ends the JVM with the recorded
 * status.
 */
package com.zallador.apigateway.utility.processor;

import com.zallador.apigateway.api.DefaultSupplierContext;
import com.zallador.apigateway.cloud.metering.managers.GlobalCustomerMetaInfoManager;
import com.zallador.apigateway.cloud.metering.utils.MeteringUtils;
import com.zallador.apigateway.cloud.model.metering.StageCapabilities;
import com.zallador.apigateway.cloud.model.metering.StageMetaInfo;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.utility.handler.ArchivePurgeHandler;
import com.zallador.apigateway.utility.handler.ElasticSearchHandler;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.beans.IBeanProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.util.ArrayList;
import java.util.Arrays;

public class ArchiveAndPurgeProcessor implements IProcessor {
    public static final String ARCHIVE = "archive";
    /**
     * Exit status handed to System.exit: 0 on success, set to 1 by the catch block.
     */
    private static int exitCode = 0;

    private GlobalCustomerMetaInfoManager metaInfoManager = new GlobalCustomerMetaInfoManager();

    @Override
    public void process(String[] args) {

        try {
            // The field is static, so it is reset here to keep each run's status independent of
            // earlier values.
            exitCode = 0;
            System.out.println("Archive Analytic process started");
            ArrayList<String> arguments = new ArrayList<>();
            arguments.addAll(Arrays.asList(args));
            // Runs before any capability or datastore lookup, so ConfigProvider is initialised
            // with logger and bean providers first.
            initConfigProvider();
            // fetch capabilities
            System.out.println("Fetch capabilities will be triggered");
            StageCapabilities capabilities = fetchStageCapabilities();
            System.out.println("Stage capabilities are fetched with metrics retention duration to be: " + capabilities.getMetricsRetentionDays());
            // trigger Archive and Purge of analytic metrics
            ArchivePurgeHandler archiveHandler = new ArchivePurgeHandler();
            archiveHandler.archiveAndPurge(capabilities.getMetricsRetentionDays());

            System.out.println("Archive and purge is completed");

            // purge snapshots older than the backup retention
            ElasticSearchHandler handler = new ElasticSearchHandler();
            // Reached only if archive and purge finished without throwing; the same client bean is
            // fetched again in finally for closing.
            handler.purgeSnapshotByRange(getElasticClient(), getTenant(), capabilities.getBackupRetentionDays());
            System.out.println("Snapshot purging is complete");

            System.out.println("The Archive and Purge of analytic metrics, snapshot purging and log purging has been completed");
        } catch (Exception e) {
            System.out.println("The Archive and Purge of analytic metrics, snapshot purging and log purging has FAILED with " + e.getMessage());
            e.printStackTrace();
            exitCode = 1;
        } finally {
            // The client is looked up again here because the earlier lookup is out of scope and
            // may never have happened if a prior step threw; the null check skips closing when the
            // lookup returns null.
            ElasticsearchClient esClient = getElasticClient();
            if (null != esClient) {
                esClient.close();
            }
            // Ends the JVM with 0 or 1, so whatever launched the job sees the outcome as the
            // process exit status.
            System.exit(exitCode);
        }
    }

    /**
     * If getStageMetaInfo returned null, the call below would throw a NullPointerException, which
     * the catch in process turns into exit status 1.
     */
    private StageCapabilities fetchStageCapabilities() throws Exception {
        StageMetaInfo stageMetaInfo = metaInfoManager.getStageMetaInfo();
        return stageMetaInfo.getStageCapabilities();
    }

    private ElasticsearchClient getElasticClient() {
        // Resolved by bean name on each call rather than cached.
        return (ElasticsearchClient) BeanConfigUtil.getInstance().getBean("elasticSearchClient");
    }

    private String getTenant() {
        return MeteringUtils.getApigConfigurations().getTenantId();
    }

    private void initConfigProvider() throws Exception {
        // The logger provider builds PGLoggingResources from the facility alone and ignores the
        // class argument. The bean provider's init does nothing, and its other three methods
        // delegate to the BeanConfigUtil singleton.
        ConfigProvider.init(
                new ILoggerProvider() {
                    public ILoggingResources getLoggingResources(ILoggerProvider.LoggingFacility facility) {
                        return new PGLoggingResources(facility);
                    }

                    public ILoggingResources getLoggingResources(Class c, ILoggerProvider.LoggingFacility facility) {
                        return new PGLoggingResources(facility);
                    }
                },
                new IBeanProvider() {
                    public void init() throws Exception {

                    }

                    public Object getBean(String beanName) {
                        return BeanConfigUtil.getInstance().getBean(beanName);
                    }

                    public String getResourceByPath(String pathToResource) throws Exception {
                        return BeanConfigUtil.getInstance().getResourceByPath(pathToResource);
                    }

                    public boolean isContextLoaded() {
                        return BeanConfigUtil.getInstance().isContextLoaded();
                    }
                }, DefaultSupplierContext.getInstance());
    }


}
