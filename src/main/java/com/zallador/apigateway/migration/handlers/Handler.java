package com.zallador.apigateway.migration.handlers;

import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.reports.StatusTracker;

import java.util.List;

/**
 * Base type for one migration step. Subclasses in this package catch their own failures and report
 * them through the StatusTracker with setSuccess and setCauseOfFailure.
 */
public abstract class Handler {
	 /**
      * Version the handler applies to; null by default.
      */
     private String version;
     
     /**
	 * Do we need to migrate if transform is enabled 
	 */
	private boolean runForTransform;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isRunForTransform() {
		return runForTransform;
	}

	public void setRunForTransform(boolean runForTransform) {
		this.runForTransform = runForTransform;
	}

	/**
      * Flag used to determine whether handler should be executed on every node when migrating on cluster.
      */
    private boolean runOnCluster;

    public boolean isRunOnCluster() {
		return runOnCluster;
	}

	public void setRunOnCluster(boolean runOnCluster) {
		this.runOnCluster = runOnCluster;
	}

	public abstract boolean isHandlerEnabled();

	public abstract void setHandlerEnabled(boolean handlerEnabled);

	/**
	 * Implementations set the outcome on status before returning, including on early returns for
	 * missing inputs.
	 */
	public abstract void execute(final StatusTracker status, final MigrationContext context) throws Exception;

	public abstract List<String> getDependentFiles();

	public abstract void setDependentFiles(List<String> files);
}
