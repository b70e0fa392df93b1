/*
 * Contract for one pre-migration check, which writes to the task log and returns pass or fail.
 */
package com.zallador.apigateway.is.migration.task.premigrationchecktasks;

import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.model.TaskLog;

public interface PreMigrationCheck {

    boolean check(MigrationWorkFlowContext migrationWorkFlowContext, TaskLog taskLog);

}
