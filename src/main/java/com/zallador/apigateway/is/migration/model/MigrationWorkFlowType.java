/*
 * Identifies each workflow that can be configured and run, including the rollback flows and the
 * numbered restore-reindex-switch flows. Each constant's string equals its own name.
 */
package com.zallador.apigateway.is.migration.model;

import java.util.Arrays;
import java.util.Optional;

public enum MigrationWorkFlowType {
    CORE_SOURCE("CORE_SOURCE"),
    CORE_TARGET("CORE_TARGET"),
    EVENTS_AND_LOGS_SOURCE("EVENTS_AND_LOGS_SOURCE"),
    EVENTS_AND_LOGS_TARGET("EVENTS_AND_LOGS_TARGET"),
    ROLLBACK_SOURCE("ROLLBACK_SOURCE"),
    ROLLBACK_TARGET("ROLLBACK_TARGET"),
    IMPORT_DATA("IMPORT_DATA"),
    RESTORE_REINDEX_SWITCH("RESTORE_REINDEX_SWITCH"),
    RESTORE_REINDEX_SWITCH_01("RESTORE_REINDEX_SWITCH_01"),
    RESTORE_REINDEX_SWITCH_02("RESTORE_REINDEX_SWITCH_02"),
    RESTORE_REINDEX_SWITCH_03("RESTORE_REINDEX_SWITCH_03"),
    RESTORE_REINDEX_SWITCH_04("RESTORE_REINDEX_SWITCH_04");

    private final String migrationFlowType;

    MigrationWorkFlowType(String type) {
        this.migrationFlowType = type;
    }

    /**
     * Like valueOf, but returns null instead of throwing for an unknown or null string. For
     * example, "CORE_SOURCE" gives CORE_SOURCE, and "core_source" gives null because the
     * comparison is case-sensitive.
     */
    public static MigrationWorkFlowType getMigrationFlowType(String type) {
        Optional<MigrationWorkFlowType> first = Arrays.stream(values())
                .filter(migrationFlow -> migrationFlow.migrationFlowType.equals(type))
                .findFirst();
        return first.isPresent()?first.get():null;
    }
}
