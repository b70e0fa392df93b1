/*
 * Enumerates every task kind a workflow list can contain. Each constant carries a display string
 * that toString returns and that getMigrationWorkFlowTaskType matches on.
 */
package com.zallador.apigateway.is.migration.model;

import java.util.Arrays;
import java.util.Optional;

public enum MigrationWorkFlowTaskType {
    PRE_MIGRATION_CHECK_TASK("PreMigrationCheckTask"),
    SANITY_REPORT_TASK("SanityReportTask"),
    FIX_MANAGEMENT_TASK("FixManagementTask"),
    RUN_INITIALIZER_TASK("RunInitializerTask"),
    SET_QUIESCE_MODE_TASK("SetQuiesceModeTask"),
    GENERATE_SNAPSHOT_TASK("GenerateSnapshotTask"),
    TRANSFORM_ASSETS_TASK("TransformAssetsTask"),
    IMPORT_DATA_TASK("ImportDataTask"),
    RESTORE_INDEX_TASK("RestoreIndexTask"),
    REINDEX_SWITCH_OPERATOR_TASK("ReindexSwitchOperatorTask"),
    DELETE_HUGE_DOC_TASK("DeleteHugeDocTask"),
    REINDEX_INDEX_TASK("ReindexIndexTask"),
    DETERMINE_BATCH_SIZE_TASK("DetermineBatchSizeTask"),
    DELETE_INDEX_TASK("DeleteIndexTask"),
    ATTACH_TO_ALIAS_TASK("AttachToAliasTask"),
    FLUSH_IN_MEMORY_DATA_TASK("FlushInMemoryDataTask"),
    CLEANUP_ES_TASK("CleanupESTask"),
    CLEANUP_STATUS_LOG_TASK("CleanupStatusLogTask"),
    QUOTA_ACC_PREPROCESSOR("QuotaAccPreprocessor"),
    QUOTA_ACC_POSTPROCESSOR("QuotaAccPostprocessor");

    private final String migrationFlowTaskType;

    MigrationWorkFlowTaskType(String type) {
        this.migrationFlowTaskType = type;
    }

    /**
     * Scans all constants in order and returns the first exact, case-sensitive match, or null. For
     * example, "ImportDataTask" gives IMPORT_DATA_TASK, while "IMPORT_DATA_TASK" gives null
     * because it matches the constant name, not the stored string. A null argument also gives
     * null.
     */
    public static MigrationWorkFlowTaskType getMigrationWorkFlowTaskType(String type) {
        Optional<MigrationWorkFlowTaskType> first = Arrays.stream(values())
                .filter(migrationFlowTask -> migrationFlowTask.migrationFlowTaskType.equals(type))
                .findFirst();
        return first.isPresent()?first.get():null;
    }

    /**
     * toString and name() differ here: IMPORT_DATA_TASK prints as "ImportDataTask".
     */
    @Override
    public String toString() {
        return migrationFlowTaskType;
    }

}
