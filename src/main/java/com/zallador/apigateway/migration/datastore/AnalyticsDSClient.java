/*
 * Obtains an analytics data-store client for migration. When the migration originates from REST,
 * the running gateway's manager bean supplies it. Otherwise the code points system properties at
 * the destination installation, builds a Spring context from the package's analytics bean
 * definitions with the migration password manager as a parent bean, and takes the client from the
 * manager bean there. getAnalyticsDSClient wraps this with console output silenced and stores the
 * result, which closeConnection and isUseAnalyticsDataStoreClient then use, so it must be called
 * first.
 */
package com.zallador.apigateway.migration.datastore;

import com.zallador.apigateway.core.datastore.AnalyticsDataStoreClient;
import com.zallador.apigateway.core.datastore.AnalyticsDataStoreConfiguration;
import com.zallador.apigateway.core.manager.APIGatewayBackupAndRestoreManager;
import com.zallador.apigateway.migration.MigrationConfig;
import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.handlers.MigrationHandlersUtil;
import com.zallador.apigateway.migration.logger.ConsoleLogger;
import com.zallador.apigateway.utility.util.BackupAndRestoreUtil;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.security.IPasswordManager;
import com.wm.passman.PasswordManagerException;

import java.io.File;
import java.io.PrintStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public class AnalyticsDSClient {
    static Logger logger = LogManager.getLogger(AnalyticsDSClient.class);

    private final MigrationContext migrationContext;
    /**
     * Set only by getAnalyticsDSClient, and null until then.
     */
    private AnalyticsDataStoreClient client = null;

    /**
     * Captured once when the class is initialized. These are the streams restored after each
     * client build, even if System.out was replaced later.
     */
    private static final PrintStream original = System.out;
    private static final PrintStream originalErrorStream = System.err;

    public AnalyticsDSClient(MigrationContext migrationContext) {
        this.migrationContext = migrationContext;
    }

    public void closeConnection() {
        client.close();
    }

    private AnalyticsDataStoreClient getClient() throws Exception {

        MigrationConfig migrationConfig =  migrationContext.getMigrationConfig();
        // A null MigrationConfig falls through to the file-based path.
        if(migrationConfig != null && migrationConfig.isOriginREST()) {
            APIGatewayBackupAndRestoreManager apigatewayBackupAndRestore = (APIGatewayBackupAndRestoreManager) BeanConfigUtil.getInstance().getBean("APIGatewayBackupAndRestoreManager");
            return apigatewayBackupAndRestore.getAnalyticsDSClient();
        }else{
            ApplicationContext context = null;
            // System properties are process-wide and stay set after this method returns. The home
            // URI is set before the configuration check. The install root and instance home are
            // set only when the data store is not already configured, and are built from the
            // destination IS location, for example <isDest>/instances/<instance>.
            System.setProperty("apigateway.home.uri", new File(migrationContext.getPkgDestLoc()).toURI().toString());
            boolean alreadyConfigured = new AnalyticsDataStoreConfiguration().isAlreadyConfigured();
            if (!alreadyConfigured) {
                System.setProperty("com.zallador.install.root", migrationContext.getIsDestLoc() + File.separator + "..");
                System.setProperty("watt.server.homeDir", migrationContext.getIsDestLoc() + File.separator + "instances" + File.separator + migrationContext.getDestInstanceName());

            }
            System.setProperty("APIGatewayVersion", migrationContext.getDestVersion());
            // Bean definitions are read from the destination package's config directory.
            BeanConfigUtil.getInstance().setPackageConfigPath(migrationContext.getPkgDestLoc() + File.separator + "config");
            try {
                String pkgDir = MigrationHandlersUtil.setAPIGatewayHomeURI();
                String str = pkgDir + File.separator + "config" + File.separator + "resources" + File.separator + "beans" + File.separator + "gateway-analytics-ds.xml";
                GenericApplicationContext genericApplicationContext = new GenericApplicationContext();

                // The XML beans can resolve "passman" from this parent context. If the password
                // manager fails to initialize, the error is logged and bean creation fails.
                genericApplicationContext.registerBean("passman", IPasswordManager.class, () -> {
                    try {
                        return migrationContext.getPasswordManager();
                    } catch (PasswordManagerException e) {
                        logger.error(String.format("Error while initializing the password manager - %s", e.getMessage()), e);
                        throw new IllegalStateException("Error while initializing the password manager", e);
                    }
                });

                // The parent context must be refreshed before the XML child context is created
                // with it, so passman can be resolved when the child refreshes; the true argument
                // refreshes the child immediately.
                genericApplicationContext.refresh();

                context = new FileSystemXmlApplicationContext(new String[]{"file:" + str}, true, genericApplicationContext);

                APIGatewayBackupAndRestoreManager apigatewayBackupAndRestore = (APIGatewayBackupAndRestoreManager) context.getBean("APIGatewayBackupAndRestoreManager");
                return apigatewayBackupAndRestore.getAnalyticsDSClient();

            } catch (BeansException ex) {
                ConsoleLogger.log("Exception occurred while initializing AnalyticsDataStore: " + ex.getMessage());
                logger.error("Exception occurred while initializing AnalyticsDataStore: ", ex);
                throw ex;
            } catch (Exception ex) {
                ConsoleLogger.log("Exception occurred while initializing AnalyticsDataStore: " + ex.getMessage());
                logger.error("Exception occurred while initializing AnalyticsDataStore: ", ex);
                throw ex;
            }
        }
    }

    public AnalyticsDataStoreClient getAnalyticsDSClient() throws Exception {

        // Output is discarded while the client is built, and the finally block restores it even
        // when getClient throws.
        System.setOut(BackupAndRestoreUtil.NOOP_OUTPUT_STREAM);
        System.setErr(BackupAndRestoreUtil.NOOP_OUTPUT_STREAM);
        try {
            client = getClient();
        } finally {
            System.setOut(original);
            System.setErr(originalErrorStream);
        }

        try {
            // After the build the method waits two seconds; an interrupt during the wait is
            // ignored.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }

        if (client != null) {
            return client;
        } else {
            // Null is returned after a console hint, so callers must check for it.
            ConsoleLogger.log("Please check whether AnalyticsDataStore is running?");
            return null;
        }
    }

    public boolean isUseAnalyticsDataStoreClient() {
        return client.isUseAnalyticsDataStoreClient();
    }
}
