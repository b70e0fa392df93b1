/*
 * Builds, once at class initialization, two fixed lookup tables for migration. In the first, each
 * workflow type maps to an ordered, unmodifiable list of task types. In the second, one switch
 * task type maps to the workflow types it can branch to. It also resolves the config JSON and
 * cloud handler XML paths under the IS profile installation root. Static initialization runs in
 * text order, so the paths and the workflow EnumMap exist before the static block fills them, and
 * the getters hand out the maps themselves, so all callers share them.
 */
package com.zallador.apigateway.is.migration;

import com.zallador.apigateway.core.utils.SystemInfo;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowTaskType;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowType;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class MigrationConfigurations {
	
	/**
	 * Relative path of the JSON file that MigrationUtility.getMigrationConfiguration reads for
	 * thresholds; it is joined with the installation root below.
	 */
	private static final String MIG_CONFIG_FILE = "packages/WmAPIGateway/bin/migrate/MigrationConfig.json";
	/**
	 * Relative path of the cloud handler XML, joined with the same installation root below.
	 */
	private static final String MIG_CLOUD_HANDLER = "packages/WmAPIGateway/bin/migrate/CloudMigrationHandlers.xml";
	
	/**
	 * Only static members are used, so no instances are made.
	 */
	private MigrationConfigurations() {}
	/**
	 * Resolved once at class load, so a root that changes afterwards is not picked up. Paths.get
	 * joins the parts: a root of /opt/is gives
	 * /opt/is/packages/WmAPIGateway/bin/migrate/MigrationConfig.json.
	 */
	public static final Path MIGRATION_CONFIG_PATH = Paths.get(SystemInfo.getISProfileInstallationRoot(), MIG_CONFIG_FILE);
	public static final Path MIGRATION_CLOUD_HANDLER_PATH = Paths.get(SystemInfo.getISProfileInstallationRoot(), MIG_CLOUD_HANDLER);
	/**
	 * EnumMap keeps its keys in enum declaration order, and get returns null for a workflow type
	 * never put in the static block.
	 */
	private static final Map<MigrationWorkFlowType, List<MigrationWorkFlowTaskType>> migrationWorkFlowMap = new EnumMap<MigrationWorkFlowType, List<MigrationWorkFlowTaskType>>(MigrationWorkFlowType.class);
    /**
     * Final without an initializer, so the static block must assign it exactly once.
     */
    private static final Map<MigrationWorkFlowTaskType, List<MigrationWorkFlowType>> switchTaskWorkFlowMap;
    /**
     * Each list is built with Arrays.asList, which keeps the written order, and is wrapped
     * unmodifiable, so add, remove or set throw UnsupportedOperationException. CORE_SOURCE has six
     * tasks from PRE_MIGRATION_CHECK_TASK to SANITY_REPORT_TASK, and the two rollback lists skip
     * the pre-migration check. IMPORT_DATA holds only REINDEX_SWITCH_OPERATOR_TASK, whose branch
     * targets are the four RESTORE_REINDEX_SWITCH entries listed in switchTaskWorkFlowMap.
     */
    static
    {
    	//Core source 
        migrationWorkFlowMap.put(MigrationWorkFlowType.CORE_SOURCE, 
                Collections.unmodifiableList(Arrays.asList(MigrationWorkFlowTaskType.PRE_MIGRATION_CHECK_TASK,
                		MigrationWorkFlowTaskType.CLEANUP_STATUS_LOG_TASK,
                		MigrationWorkFlowTaskType.SET_QUIESCE_MODE_TASK,
                		MigrationWorkFlowTaskType.FIX_MANAGEMENT_TASK,
                		MigrationWorkFlowTaskType.GENERATE_SNAPSHOT_TASK,
                		MigrationWorkFlowTaskType.SANITY_REPORT_TASK)));
        //Core Target
        migrationWorkFlowMap.put(MigrationWorkFlowType.CORE_TARGET, 
                Collections.unmodifiableList(Arrays.asList(MigrationWorkFlowTaskType.PRE_MIGRATION_CHECK_TASK,
                		MigrationWorkFlowTaskType.CLEANUP_STATUS_LOG_TASK,
                		MigrationWorkFlowTaskType.IMPORT_DATA_TASK,
                		MigrationWorkFlowTaskType.TRANSFORM_ASSETS_TASK,
                		MigrationWorkFlowTaskType.RUN_INITIALIZER_TASK,
                		MigrationWorkFlowTaskType.SANITY_REPORT_TASK)));
        //Events source
        migrationWorkFlowMap.put(MigrationWorkFlowType.EVENTS_AND_LOGS_SOURCE, 
                Collections.unmodifiableList(Arrays.asList(MigrationWorkFlowTaskType.PRE_MIGRATION_CHECK_TASK,
                		MigrationWorkFlowTaskType.CLEANUP_STATUS_LOG_TASK,
                		MigrationWorkFlowTaskType.FLUSH_IN_MEMORY_DATA_TASK,
                		MigrationWorkFlowTaskType.GENERATE_SNAPSHOT_TASK)));
        //events target
        migrationWorkFlowMap.put(MigrationWorkFlowType.EVENTS_AND_LOGS_TARGET, 
                Collections.unmodifiableList(Arrays.asList(MigrationWorkFlowTaskType.PRE_MIGRATION_CHECK_TASK,
                		MigrationWorkFlowTaskType.CLEANUP_STATUS_LOG_TASK,
                		MigrationWorkFlowTaskType.IMPORT_DATA_TASK)));
        //Rollback source
        migrationWorkFlowMap.put(MigrationWorkFlowType.ROLLBACK_SOURCE, 
                Collections.unmodifiableList(Arrays.asList(
                		MigrationWorkFlowTaskType.CLEANUP_STATUS_LOG_TASK,
                		MigrationWorkFlowTaskType.SET_QUIESCE_MODE_TASK)));
        //Rollback target
        migrationWorkFlowMap.put(MigrationWorkFlowType.ROLLBACK_TARGET, 
                Collections.unmodifiableList(Arrays.asList(
                		MigrationWorkFlowTaskType.CLEANUP_ES_TASK,
                		MigrationWorkFlowTaskType.RUN_INITIALIZER_TASK)));
        //Import data
        migrationWorkFlowMap.put(MigrationWorkFlowType.IMPORT_DATA, 
                Collections.unmodifiableList(Arrays.asList(MigrationWorkFlowTaskType.REINDEX_SWITCH_OPERATOR_TASK)));
        //Restore Reindex switch 01
        migrationWorkFlowMap.put(MigrationWorkFlowType.RESTORE_REINDEX_SWITCH_01,
        		Collections.unmodifiableList(Arrays.asList(MigrationWorkFlowTaskType.DETERMINE_BATCH_SIZE_TASK,
        				MigrationWorkFlowTaskType.REINDEX_INDEX_TASK,
        				MigrationWorkFlowTaskType.DELETE_INDEX_TASK)));
        //Restore Reindex switch 02
        migrationWorkFlowMap.put(MigrationWorkFlowType.RESTORE_REINDEX_SWITCH_02,
        		Collections.unmodifiableList(Arrays.asList(MigrationWorkFlowTaskType.DELETE_HUGE_DOC_TASK,
        				MigrationWorkFlowTaskType.DETERMINE_BATCH_SIZE_TASK,
        				MigrationWorkFlowTaskType.REINDEX_INDEX_TASK,
        				MigrationWorkFlowTaskType.ATTACH_TO_ALIAS_TASK,
        				MigrationWorkFlowTaskType.DELETE_INDEX_TASK)));
        //Restore Reindex switch 03
        migrationWorkFlowMap.put(MigrationWorkFlowType.RESTORE_REINDEX_SWITCH_03,
        		Collections.unmodifiableList(Arrays.asList(MigrationWorkFlowTaskType.ATTACH_TO_ALIAS_TASK)));
        //Restore Reindex switch 04
        migrationWorkFlowMap.put(MigrationWorkFlowType.RESTORE_REINDEX_SWITCH_04,
        		Collections.unmodifiableList(Arrays.asList(
        				MigrationWorkFlowTaskType.QUOTA_ACC_PREPROCESSOR,
        				MigrationWorkFlowTaskType.REINDEX_INDEX_TASK,
        				MigrationWorkFlowTaskType.QUOTA_ACC_POSTPROCESSOR,
        				MigrationWorkFlowTaskType.DELETE_INDEX_TASK)));
        //Handling switch operator
        switchTaskWorkFlowMap = new EnumMap<MigrationWorkFlowTaskType, List<MigrationWorkFlowType>>(MigrationWorkFlowTaskType.class);
        // The only switch entry: REINDEX_SWITCH_OPERATOR_TASK lists four candidate workflows, each
        // with its own task list in migrationWorkFlowMap. The map records the candidates and does
        // not choose among them.
        switchTaskWorkFlowMap.put(MigrationWorkFlowTaskType.REINDEX_SWITCH_OPERATOR_TASK,
        		Collections.unmodifiableList(Arrays.asList(
        				MigrationWorkFlowType.RESTORE_REINDEX_SWITCH_01,
        				MigrationWorkFlowType.RESTORE_REINDEX_SWITCH_02,
        				MigrationWorkFlowType.RESTORE_REINDEX_SWITCH_03,
        				MigrationWorkFlowType.RESTORE_REINDEX_SWITCH_04)));
                
    	
    }

	/**
	 * Returns the shared EnumMap, not a copy. Its lists cannot change, but put or remove on the
	 * map would be seen by every caller.
	 */
	public static Map<MigrationWorkFlowTaskType, List<MigrationWorkFlowType>> getSwitchTaskWorkFlowMap() {
		return switchTaskWorkFlowMap;
	}

	/**
	 * Shares the map the same way as above; a lookup for a workflow type with no entry gives null.
	 */
	public static Map<MigrationWorkFlowType, List<MigrationWorkFlowTaskType>> getMigrationWorkFlowMap(){
		return migrationWorkFlowMap;
	}
	
}
