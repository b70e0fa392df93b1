/*
 * Runs the transform command by building a MigrationConfig with only the cloud flag and cloud
 * migration handler set. It initializes a MigrationExecutor with that config, runs the executor's
 * handlers against the shared report data and returns the handlers' success flag.
 */
package com.zallador.apigateway.migration.core;

import com.zallador.apigateway.migration.MigrationConfig;
import com.zallador.apigateway.migration.ReportData;

public class TransformCommandExecutor extends APIGWConfCommandExecutor {


    public TransformCommandExecutor(ReportData reportData) {
        super(reportData);
    }

    @Override
    protected boolean execute(String isSource, String instanceName, boolean isCloud, String cloudMigrationHandler) throws Exception {

        MigrationConfig migrationConfig = new MigrationConfig();
        migrationConfig.setCloud(isCloud);
        migrationConfig.setCloudMigrationHandler(cloudMigrationHandler);
        MigrationExecutor migrationExecutor = new MigrationExecutor();
        migrationExecutor.initializeContext(migrationConfig);
        return migrationExecutor.executeHandlers(getReportData()).getSuccess();
    }

}
