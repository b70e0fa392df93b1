/*
 * Asks the quiesce-mode manager bean to flush in-memory data to ES. It logs the flush on success,
 * or marks the task FAILURE when the bean cannot be obtained, and then finalizes.
 */
package com.zallador.apigateway.is.migration.task;

import com.zallador.apigateway.core.administration.IQuiesceModeManager;
import com.zallador.apigateway.is.migration.model.MigrationState;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

public class FlushInMemoryDataTask extends AbstractMigrationTask{
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(FlushInMemoryDataTask.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	@Override
	public void execute(MigrationWorkFlowContext migrationContext) {
		super.execute(migrationContext);
		IQuiesceModeManager quiesceModeManager = (IQuiesceModeManager) BeanConfigUtil.getInstance().getBean("QuiesceModeManager");
		// A missing bean fails the task, so finalizeTask stops the chain at this point.
		if(quiesceModeManager == null){
			getLog().addLog("Failed to obtain manager", LOG_RES);
			getLog().setState(MigrationState.FAILURE);
		}else{
			// Exceptions from the flush are not caught here, so they leave execute before
			// finalizeTask runs.
			quiesceModeManager.flushInMemoryData();
			getLog().addLog("Flushed the in-memory data to ES", LOG_RES);
		}
		this.finalizeTask();
	}
}
