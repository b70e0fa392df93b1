/*
 * Contract for one step of a migration workflow: execute runs the step against the shared context,
 * and setNextTask and next link steps into a chain.
 */
package com.zallador.apigateway.is.migration.task;

import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowTaskType;

public interface MigrationTask {

	public void execute(MigrationWorkFlowContext migrationContext);
	
	public void setNextTask(MigrationTask nextTask);
	
	public void setWorkflowTask(MigrationWorkFlowTaskType type);
	
	public MigrationWorkFlowTaskType getWorkflowTask();
	
	public MigrationTask next ();

	public void setTaskName(String string);

}
