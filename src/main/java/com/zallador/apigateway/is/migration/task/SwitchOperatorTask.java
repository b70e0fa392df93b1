package com.zallador.apigateway.is.migration.task;

import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;

/**
 * A task that picks its successor: next() returns the task registered through setNextTask for the
 * state code the previous task produced.
 */
public interface SwitchOperatorTask extends MigrationTask {

    /**
     * Executes the switch operator task based on the migration context
     *
     * @param migrationWorkFlowContext -
     *            migration context details.
     */
    @Override
    void execute(MigrationWorkFlowContext migrationWorkFlowContext);

    /**
     * Set next task to be executed in case of switch operator results if
     * specific expected status
     *
     * @param expectedState -
     *            specific status code from previous task result
     * @param nextTask -
     *            next task to be executed if expected state results match
     */
    void setNextTask(int expectedState, MigrationTask nextTask);
    
    /**
     * Returns the next task based on expected status code result from previous
     * task
     * 
     * @return next task to be executed
     */
    @Override
    MigrationTask next();

}
