/*
 * Runs the reindex command. It reads the indices type and the source Elasticsearch connection
 * details from the command-line arguments, validates them, builds a MigrationConfig and hands it
 * to a MigrationExecutor for a data-store migration. The executor is used in a fixed order:
 * initialize the context, capture it, open the connection handler, then migrate. Whatever the
 * outcome, once a context exists its Elasticsearch password is reset to plain text.
 */
package com.zallador.apigateway.migration.core;

import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.apigateway.migration.ElasticsearchConfig;
import com.zallador.apigateway.migration.IndicesType;
import com.zallador.apigateway.migration.MigrationConfig;
import com.zallador.apigateway.migration.ReportData;
import com.zallador.apigateway.migration.handlers.MigrationHandlersUtil;
import com.zallador.apigateway.migration.logger.ConsoleLogger;

public class ReindexCommandExecutor extends CommandExecutor{

    public ReindexCommandExecutor(ReportData reportData) {
        super(reportData);
    }

    @Override
    public boolean execute(String[] args) throws Exception {
        boolean isSuccessful;
        printBanner();
        printArguments(args);
        String indicesType = null;
        String sourceESHostUrl = null;
        String sourceESUsername = null;
        String sourceESPassword = null;

        for(int i = 1; i < args.length; i++){

            if("-indicesType".equalsIgnoreCase(args[i])) {
                if(++i < args.length) {
                    indicesType = args[i];
                    ConsoleLogger.log("indicesType - " + indicesType);
                }

            } else if("-sourceESHostUrl".equalsIgnoreCase(args[i])) {
                if(++i < args.length) {
                    sourceESHostUrl = args[i];
                    ConsoleLogger.log("sourceESHostUrl - " + sourceESHostUrl);
                }

            } else if("-sourceESUsername".equalsIgnoreCase(args[i])) {
                if(++i < args.length) {
                    sourceESUsername = args[i];
                    ConsoleLogger.log("sourceESUsername - " + sourceESUsername);
                }

            } else if("-sourceESPassword".equalsIgnoreCase(args[i])) {
                if(++i < args.length) {
                    sourceESPassword = args[i];
                    ConsoleLogger.log("sourceESPassword - ******");
                }
            }
        }
        validate(indicesType,sourceESHostUrl);
        MigrationContext migrationContext = null;
        try {

            MigrationConfig migrationConfig = new MigrationConfig();
            migrationConfig.setIndicesType(IndicesType.value(indicesType));

            ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig(sourceESHostUrl, sourceESUsername, sourceESPassword);
            migrationConfig.setSourceElasticsearch(elasticsearchConfig);

            MigrationExecutor migrationExecutor = new MigrationExecutor();
            migrationExecutor.initializeContext(migrationConfig);
            // Captured before the connection and migration steps so the finally block can reset
            // the password even if those steps throw. If initializeContext itself throws, the
            // context stays null and no reset runs.
            migrationContext = migrationExecutor.getCtx();
            migrationExecutor.initializeConnectionHandler();
            isSuccessful = migrationExecutor.executeDataStoreMigration().getSuccess();
        }finally {
            if (migrationContext != null) {
                MigrationHandlersUtil.resetESPassToPlainText(migrationContext);
            }
        }
        return isSuccessful;
    }

    private void validate(String indicesType, String sourceESHostUrl){
        // Checks run in this order: both mandatory values present, then an indicesType that
        // IndicesType.value recognises, then a well-formed URL. The first failure throws
        // IllegalArgumentException.
        if(indicesType == null || sourceESHostUrl == null){
            throw new IllegalArgumentException("Arguments indicesType and sourceESHostUrl are mandatory");
        }

        if(IndicesType.value(indicesType) == null){
            throw new IllegalArgumentException(String.format("Invalid indicesType %s", indicesType) );
        }

        if(!CommonUtils.isValidURL(sourceESHostUrl)){
            throw new IllegalArgumentException(String.format("Invalid sourceESHostUrl %s", sourceESHostUrl));
        }
    }
}
