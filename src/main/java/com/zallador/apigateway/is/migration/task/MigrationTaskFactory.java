/*
 * Hands out migration tasks for a given workflow and task type. A task comes from the injected map
 * when present; otherwise one is built new, but only for the nine types in getConcreteInstance,
 * and any other unmapped type throws APIGException. Each task is then stamped with its type,
 * configured for the workflow by decorateTask, and named from the type's toString. A map entry
 * comes back as the same object on every call, so decorating changes that shared instance. A later
 * call for another workflow overwrites settings such as the quiesce flag or the indices type.
 */
package com.zallador.apigateway.is.migration.task;

import com.zallador.apigateway.api.model.quiesce.BlockType;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowTaskType;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowType;
import com.zallador.apigateway.is.migration.task.importdatatask.AttachToAliasTask;
import com.zallador.apigateway.is.migration.task.importdatatask.DeleteHugeDocTask;
import com.zallador.apigateway.is.migration.task.importdatatask.DeleteIndexTask;
import com.zallador.apigateway.is.migration.task.importdatatask.DetermineBatchSizeTask;
import com.zallador.apigateway.is.migration.task.importdatatask.ImportDataTask;
import com.zallador.apigateway.is.migration.task.importdatatask.QuotaAccPostprocessorTask;
import com.zallador.apigateway.is.migration.task.importdatatask.QuotaAccPreprocessorTask;
import com.zallador.apigateway.is.migration.task.importdatatask.ReindexIndexTask;
import com.zallador.apigateway.is.migration.task.importdatatask.ReindexSwitchOperatorTask;
import com.zallador.apigateway.is.migration.task.importdatatask.RestoreIndexTask;
import com.zallador.apigateway.migration.IndicesType;
import com.zallador.is.apigateway.APIGException;

import java.util.Map;

public class MigrationTaskFactory {
	
	/**
	 * Pre-built tasks keyed by type, held by reference and never changed by this class.
	 */
	private Map<MigrationWorkFlowTaskType,MigrationTask> tasks;

	public MigrationTaskFactory(Map<MigrationWorkFlowTaskType,MigrationTask> tasks) {		
		this.tasks = tasks;
	}

	public MigrationTask getTask(MigrationWorkFlowType workFlow, MigrationWorkFlowTaskType task) throws APIGException {
		MigrationTask migTask = tasks.get(task);
		if(migTask == null)
			migTask = getConcreteInstance(task);

		// Must come before decorateTask, which chooses its branch from getWorkflowTask.
		migTask.setWorkflowTask(task);
		decorateTask(workFlow, migTask);		
		migTask.setTaskName(task.toString());
		return migTask;
	}
	
	/**
	 * Fallback for types missing from the map. For example, GENERATE_SNAPSHOT_TASK or
	 * SET_QUIESCE_MODE_TASK must come from the map, or the default branch throws.
	 */
	private MigrationTask getConcreteInstance(MigrationWorkFlowTaskType type) throws APIGException {
		switch (type) {
		case RESTORE_INDEX_TASK:
			return new RestoreIndexTask();
		case REINDEX_SWITCH_OPERATOR_TASK:
			return new ReindexSwitchOperatorTask();
		case DELETE_HUGE_DOC_TASK:
			return new DeleteHugeDocTask();
		case DELETE_INDEX_TASK:
			return new DeleteIndexTask();
		case ATTACH_TO_ALIAS_TASK:
			return new AttachToAliasTask();
		case DETERMINE_BATCH_SIZE_TASK:
			return new DetermineBatchSizeTask();
		case REINDEX_INDEX_TASK:
			return new ReindexIndexTask();
		case QUOTA_ACC_PREPROCESSOR:
			return new QuotaAccPreprocessorTask();			
		case QUOTA_ACC_POSTPROCESSOR:
			return new QuotaAccPostprocessorTask();			
		default:
			throw new APIGException("Unable to find task instance for " + type.toString());
		}
	}

	/**
	 * The casts assume the task found for each type is the matching class, for example that
	 * SET_QUIESCE_MODE_TASK maps to a SetQuiesceModeTask. A different class fails with
	 * ClassCastException.
	 */
	private void decorateTask(MigrationWorkFlowType workFlow, MigrationTask task) {
		switch (workFlow) {
		// The source side of a core migration turns quiesce on with a DESIGNTIME block and
		// snapshots the CORE indices.
		case CORE_SOURCE:
			if (task.getWorkflowTask() == MigrationWorkFlowTaskType.SET_QUIESCE_MODE_TASK) {
				((SetQuiesceModeTask) task).setEnableQuiesceMode(true);
				((SetQuiesceModeTask) task).setBlockType(BlockType.DESIGNTIME);
			} else if (task.getWorkflowTask() == MigrationWorkFlowTaskType.GENERATE_SNAPSHOT_TASK) {
				((GenerateSnapshotTask) task).setIndicesType(IndicesType.CORE);
			}
			break;
		// The target of a core migration runs initializers without index creation, while
		// ROLLBACK_TARGET below runs them with it.
		case CORE_TARGET:
			if (task.getWorkflowTask() == MigrationWorkFlowTaskType.IMPORT_DATA_TASK) {
				((ImportDataTask) task).setIndicesType(IndicesType.CORE);
			} else if (task.getWorkflowTask() == MigrationWorkFlowTaskType.RUN_INITIALIZER_TASK) {
				((RunInitializerTask) task).setRunIndexCreator(false);
			}
			break;
		// Rollback on the source turns the same DESIGNTIME quiesce back off.
		case ROLLBACK_SOURCE:
			if (task.getWorkflowTask() == MigrationWorkFlowTaskType.SET_QUIESCE_MODE_TASK) {
				((SetQuiesceModeTask) task).setEnableQuiesceMode(false);
				((SetQuiesceModeTask) task).setBlockType(BlockType.DESIGNTIME);
			}
			break;
		case ROLLBACK_TARGET:
			if (task.getWorkflowTask() == MigrationWorkFlowTaskType.RUN_INITIALIZER_TASK) {
				((RunInitializerTask) task).setRunIndexCreator(true);
			}
			break;
		// The events-and-logs workflows use ANALYTICSANDLOGS for both snapshot and import.
		case EVENTS_AND_LOGS_SOURCE:
			if (task.getWorkflowTask() == MigrationWorkFlowTaskType.GENERATE_SNAPSHOT_TASK) {
				((GenerateSnapshotTask) task).setIndicesType(IndicesType.ANALYTICSANDLOGS);
			}
			break;
		case EVENTS_AND_LOGS_TARGET:
			if (task.getWorkflowTask() == MigrationWorkFlowTaskType.IMPORT_DATA_TASK) {
				((ImportDataTask) task).setIndicesType(IndicesType.ANALYTICSANDLOGS);
			}
			break;
		// Other workflows get tasks exactly as they came from the map or constructor.
		default:
			break;
		}
	}
	
	
}
