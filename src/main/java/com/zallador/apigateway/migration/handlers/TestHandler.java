/*
 * Handler stub that simulates a long-running migration step and then reports failure.
 */
package com.zallador.apigateway.migration.handlers;

import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.reports.StatusTracker;

import java.util.List;

public class TestHandler extends Handler{
	private boolean handlerEnabled;
	private List<String> dependentFiles;
	
	@Override
	public boolean isHandlerEnabled() {
		return handlerEnabled;
	}

	@Override
	public void setHandlerEnabled(boolean handlerEnabled) {
		this.handlerEnabled = handlerEnabled;
		
	}

	@Override
	public void execute(StatusTracker status, MigrationContext context) throws InterruptedException {
		// The do-while logs counts 0 through 9, sleeping two seconds before each, so a run takes
		// about twenty seconds.
		int i =0;
		do {
			Thread.sleep(2000);
			status.addConsoleLog("Sleeping : "+i++);
		}while(i<10);
		
		// The failure status is set on every completed run; an interrupt during a sleep exits
		// early with InterruptedException, leaving it unset.
		status.setSuccess(false);
		status.setCauseOfFailure("Failed due to exception");
		
	}
	

	@Override
	public List<String> getDependentFiles() {
		return this.dependentFiles;
	}

	@Override
	public void setDependentFiles(List<String> dependentFiles) {
		this.dependentFiles = dependentFiles;
		
	}
}
