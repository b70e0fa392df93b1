/*
 * Builds a linked chain of migration tasks for a workflow and starts it. processWorkFlow looks up
 * the workflow's ordered task-type list in MigrationConfigurations and hands it to
 * recurseSequence. recurseSequence asks the factory for one task per entry and links each task to
 * the task built from the next entry. A switch-operator task instead gets one sub-chain per
 * configured sub-workflow, each built from index 0 of that sub-workflow's list. Only the head
 * task's execute is called here. processWorkFlow is synchronized, so one manager instance builds
 * and starts one chain at a time.
 */
package com.zallador.apigateway.is.migration.manager;

import com.zallador.apigateway.is.migration.MigrationConfigurations;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowTaskType;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowType;
import com.zallador.apigateway.is.migration.task.MigrationTask;
import com.zallador.apigateway.is.migration.task.MigrationTaskFactory;
import com.zallador.apigateway.is.migration.task.SwitchOperatorTask;
import com.zallador.is.apigateway.APIGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.List;

public class MigrationTaskManager {
    /**
     * Bean name used to fetch the task factory from the bean container.
     */
    public static final String MIGRATION_TASK_FACTORY = "migrationTaskFactory";
    /**
     * Resolved from the bean container when the manager is constructed; setMigrationTaskFactory
     * can replace it afterwards.
     */
    private MigrationTaskFactory migrationTaskFactory = (MigrationTaskFactory) BeanConfigUtil.getInstance().getBean(MIGRATION_TASK_FACTORY);
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(MigrationTaskManager.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    /**
     * If the workflow has no entry in the workflow map, recurseSequence receives null and returns
     * null, so nothing runs. An APIGException from building or executing is only logged; callers
     * get no return value or exception.
     */
    public synchronized void processWorkFlow(MigrationWorkFlowContext migrationContext) {
        try {
            MigrationTask task = recurseSequence(migrationContext.getWorkFlow(), MigrationConfigurations.getMigrationWorkFlowMap().get(migrationContext.getWorkFlow()), 0);
            if (task != null) {
                task.execute(migrationContext);
            }
        } catch (APIGException e) {
            LOG_RES.logger().errorString("processWorkFlow() failed with exception: " + e.getMessage());
        }
    }

    /*
      Builds the task chain for the workflow starting at index.
      Returns null when wfList is null or index == wfList.size().
     */
    private MigrationTask recurseSequence(MigrationWorkFlowType workFlow, List<MigrationWorkFlowTaskType> wfList, int index) throws APIGException {
        if (wfList == null || index == wfList.size()) {
            return null;
        }

        // The post-increment reads the entry at index and then passes index + 1 to the recursive
        // call, so each call consumes one entry.
        MigrationWorkFlowTaskType wfTask = wfList.get(index++);
        MigrationTask task = migrationTaskFactory.getTask(workFlow, wfTask);
        // A switch task ends the current list's chain, because the recursion on wfList happens
        // only in the else branch. With the list [A, S, B], A links to S, S gets its sub-chains,
        // and B is never built.
        if (task instanceof SwitchOperatorTask) {
            SwitchOperatorTask switchOperatorTask = (SwitchOperatorTask) task;
            // The switch-map key is the type reported by the task itself, not the wfTask entry
            // used to request it.
            MigrationWorkFlowTaskType taskType = task.getWorkflowTask();
            List<MigrationWorkFlowType> subFlowList = MigrationConfigurations.getSwitchTaskWorkFlowMap().get(taskType);
            if (subFlowList != null && !subFlowList.isEmpty()) {
                // Sub-flow i is stored in slot i. A sub-flow with no list in the workflow map gets
                // null in its slot.
                for (int i = 0; i < subFlowList.size(); i++) {
                    MigrationTask subFlowTask = recurseSequence(subFlowList.get(i),
                            MigrationConfigurations.getMigrationWorkFlowMap().get(subFlowList.get(i)), 0);
                    switchOperatorTask.setNextTask(i, subFlowTask);
                }
            }
        } else {
            // One recursive call per remaining entry, so the recursion depth grows with the length
            // of the list.
            task.setNextTask(recurseSequence(workFlow, wfList, index));
        }

        return task;
    }
    /**
     * Replaces the factory that was resolved from the bean container at construction.
     */
    public void setMigrationTaskFactory(MigrationTaskFactory migrationTaskFactory) {
        this.migrationTaskFactory = migrationTaskFactory;
    }
}
