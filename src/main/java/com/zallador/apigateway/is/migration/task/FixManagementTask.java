/*
 * Clears the stored fix management schedule as one step of a migration workflow. execute first
 * runs the base setup, which records and persists this task's log. Only then, and only if the
 * workflow state is SUCCESS, it loads the configuration, swaps in null schedule properties and
 * saves it. finalizeTask then passes control to the next task or settles the workflow state.
 */
package com.zallador.apigateway.is.migration.task;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.is.migration.model.MigrationState;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.HashMap;
import java.util.Map;

public class FixManagementTask extends AbstractMigrationTask {
	private static final String OPERATION = "operation";
	private static final String USER = "user";
	private static final String VERSION = "version";
	private static final String EMAILS = "emails";
	private static final String SCH_DATE = "scheduled_date";
	public static final String CLOUD_FIX_MANAGEMENT = "cloudFixManagement";
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(FixManagementTask.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    @Override
	public void execute(MigrationWorkFlowContext migrationContext) {
		super.execute(migrationContext);
		// Read after super.execute, so a failed log write there, which sets FAILURE, skips the
		// clearing.
		if (MigrationState.SUCCESS == migrationContext.getWorkFlowState()) {
			ConfigurationManager configMgr = (ConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
			Configuration config = configMgr.getConfiguration(CLOUD_FIX_MANAGEMENT);
			// With no stored configuration nothing is cleared, and the log state is left for
			// finalizeTask to settle.
			if(null != config) {
				getLog().addLog("Config from store: " + config.getProperties(), LOG_RES);
				config = getConfiguration(config);
				getLog().addLog("Config before delete: " + config.getProperties(), LOG_RES);
				try {
					configMgr.save(config);
					getLog().addLog("Successfully updated the fix management schedule", LOG_RES);
					getLog().setState(MigrationState.SUCCESS);
				} catch(Exception e) {
					getLog().addLog("Deleting fix management schedule failed with exception. " + e.getMessage(), LOG_RES);
					// PARTIAL rather than FAILURE lets the chain go on. The final workflow state
					// becomes PARTIAL unless some log is FAILURE.
					getLog().setState(MigrationState.PARTIAL);
				}
			}
		}
		// Reached on every path. On a skipped clear the log is still INPROGRESS, and finalizeTask
		// turns it into SUCCESS.
		this.finalizeTask();
	}
    
    /**
     * Passes a map in which the five schedule keys operation, user, version, emails and
     * scheduled_date are all null. HashMap accepts the null values.
     */
    public static Configuration getConfiguration(Configuration config) {
    	Map<String, Object> properties = new HashMap<>();
		properties.put(OPERATION, null);
		properties.put(USER, null);
		properties.put(VERSION, null);
		properties.put(EMAILS, null);
		properties.put(SCH_DATE, null);
		config = new Configuration.Builder(config).withProperties(properties).build();
		return config;
    }
}
