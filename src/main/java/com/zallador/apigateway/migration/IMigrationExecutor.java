/*
 * Contract for a migration run: a context is set up from a MigrationConfig, and the backup, data
 * store migration, Elasticsearch cleanup and handler steps each return a MigrationActionStatus.
 */
package com.zallador.apigateway.migration;

public interface IMigrationExecutor {
    void initializeContext(MigrationConfig config) throws Exception;

    MigrationActionStatus executeDataStoreMigration();

    MigrationActionStatus cleanElasticsearch();

    MigrationActionStatus executeHandlers(ReportData reportData) throws Exception;

    MigrationActionStatus executeDataStoreBackup();
}
