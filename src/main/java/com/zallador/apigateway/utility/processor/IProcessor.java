package com.zallador.apigateway.utility.processor;

import com.zallador.apigateway.utility.util.BackupAndRestoreUtil;
import com.zallador.pg.utils.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Processor interface which is responsible for processing the command that is to be executed. The instance is aware of
 * the entire command.
 */
public interface IProcessor {

	public enum CommandOptions {
		tenant, file, name, include, sync, path, debug, repoName, srcTenant, aggregate, restoreClusterState, olderThan, maxAge, maxDocs, maxSize, maxPrimaryShardSize, dryRun, type, targetIndexSuffix, verbose, format, logLevel, logFileLocation, status, indices, y, username, password, url, filePath,analyticsDS
	}

	String DEFAULT_TENANT = "default";

	/**
	 * default method to close elasticsearch client.
	 */
	default void closeESClient() {
		BackupAndRestoreUtil.closeESClient();
	}

	/**
	 * the method which gets invoked to process the submitted command.
	 *
	 * @param args The command
	 */
	void process(final String[] args);

	/**
	 * method to get the RepoName for the parameter tenant or repoName
	 * 
	 * @param tenantName     tenant name received from command line arguments
	 * @param repositoryName repository name received from command line arguments
	 * @return the repository name if given, otherwise the resolved tenant name
	 */
	static String getRepoName(String tenantName, String repositoryName) {
		// A non-empty -repoName takes precedence. Otherwise the tenant is resolved, ending at the
		// default tenant.
		tenantName = getTenantName(tenantName);
		return StringUtils.isEmpty(repositoryName) ? tenantName : repositoryName;
	}

	/**
	 * Returns the tenant name received from command line arguments if present, otherwise the tenant name from the
	 * config file, falling back to the default tenant name.
	 *
	 * @param tenantNameFromArguments Name of the tenant received from command line arguments.
	 * @return tenant name to be used for repository.
	 */
	static String getTenantName(final String tenantNameFromArguments) {
		// Resolution order: the argument, then the config file, then DEFAULT_TENANT.
		if (CollectionUtils.neitherNullNorEmpty(tenantNameFromArguments)) {
			// use the arguments value if provided
			return tenantNameFromArguments;
		}

		String tenantNameFromConfig = BackupAndRestoreUtil.getTenantNameFromConfig();
		if (StringUtils.isEmpty(tenantNameFromConfig)) {
			// return default tenant name if tenant from config file is not provided
			return DEFAULT_TENANT;
		}

		return tenantNameFromConfig;
	}
}
