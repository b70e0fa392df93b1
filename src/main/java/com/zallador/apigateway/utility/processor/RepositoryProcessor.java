/*
 * Handles the repository commands configure, delete and list against either the Elasticsearch
 * client or the analytics data store client. process dispatches on the first argument and passes
 * the options after the first two arguments to one of three static methods. Each method parses the
 * options and resolves the repository name and client. It then calls the shared
 * BackupAndRestoreHandler and records failure in the static exitCode. process always closes the
 * client and exits the JVM with that code.
 */
package com.zallador.apigateway.utility.processor;

import com.zallador.apigateway.core.datastore.GatewayDataStoreClient;
import com.zallador.apigateway.utility.handler.BackupAndRestoreHandler;
import com.zallador.apigateway.utility.util.BackupAndRestoreUtil;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Simplifies the process of interacting with Repository, processes the commands
 * which are relevant to the feature.
 * 
 */
public class RepositoryProcessor implements IProcessor {

	/**
	 * The handler and client fields are static and shared by all methods. Each command assigns
	 * client afresh before using it.
	 */
	private static BackupAndRestoreHandler backupAndRestoreHandler = new BackupAndRestoreHandler();

	private static GatewayDataStoreClient client = null;

	// Command Inputs
	public static final String DEFAULT_REPO = "fs";
	public static final String TENANT = "-tenant";
	public static final String REPO_NAME = "-repoName";
	public static final String LIST_ALL_REPOS = "listAllRepos";
	public static final String LIST = "list";
	public static final String DELETE = "delete";

	// Commands
	public static final String REPO = "manageRepo";
	public static final String CONFIG_REPO = "configure";
	public static final String DELETE_REPO = "delete";

	public static final String REPO_FILE = "-file";
	public static final String ANALYTICSDS = "-analyticsDS";

	static Logger logger = LogManager.getLogger(RepositoryProcessor.class);

	public static final String HELP_CMD_MSG = "Type -help for information on command options";

	/**
	 * Starts at 0 and is set to 1 on any failure. No path resets it, so it is read once by
	 * System.exit at the end of process.
	 */
	private static int exitCode = 0;

	@Override
	public void process(String[] args) {
		// holds the command & its arguments
		try {
			ArrayList<String> arguments = new ArrayList<>();
			arguments.addAll(Arrays.asList(args));

			// The command words are compared ignoring case, so "CONFIGURE" and "configure" behave
			// the same.
			if (CONFIG_REPO.equalsIgnoreCase(args[0])) {
				apigatewayConfigureRepo(arguments.subList(2, args.length));
			} else if (DELETE_REPO.equalsIgnoreCase(args[0])) {
				apigatewayDeleteRepo(arguments.subList(2, args.length));
			} else if (LIST.equalsIgnoreCase(args[0])) {
				repoUtility(arguments.subList(2, args.length), LIST_ALL_REPOS);
			} else {
				logger.error("Invalid command " + HELP_CMD_MSG);
				System.out.println("\n Invalid command");
				System.out.println("\n" + HELP_CMD_MSG);
				exitCode = 1;
			}
		} catch (RuntimeException e) {
			logger.error("Repository command failed", e);
			exitCode = 1;
		} finally {
			closeESClient();
			System.exit(exitCode);
		}
	}

	/**
	 * 
	 * @param args The parameters received from command line arguments.
	 */
	public static void apigatewayConfigureRepo(final List<String> args) {
		logger.debug("APIGateway configuring Repo for " + Arrays.toString(args.toArray()));
		HashMap<String, String> cmdArgs = BackupAndRestoreUtil.validateAndFetchCommandArgsMap(args);

		if (cmdArgs == null) {
			return;
		}

		BackupAndRestoreUtil.checkDebugFlag(cmdArgs);
		String repoName = null;
		HashMap<String, String> repoFileArgs = null;
		// An explicit -repoName wins. Otherwise the tenant is used: from -tenant, then from the
		// config file, then "default". For example, -tenant t1 with no -repoName gives repository
		// t1.
		repoName = IProcessor.getRepoName(cmdArgs.get(TENANT), cmdArgs.get(REPO_NAME));
		// Presence of -analyticsDS selects the analytics data store client; otherwise the
		// Elasticsearch client is used.
		if (cmdArgs.get(ANALYTICSDS) != null) {
			client = BackupAndRestoreUtil.getAnalyticsDSClient();
		} else {
			client = BackupAndRestoreUtil.getESClient();
		}

		// When no client is obtained, nothing further happens and exitCode keeps its current
		// value.
		if (client != null) {
			// With -file, the repository settings come from the parsed file and the type argument
			// is null. A file that cannot be parsed into a map is reported as an invalid command.
			if (cmdArgs.get(REPO_FILE) != null && repoName != null) {
				if ((repoFileArgs = BackupAndRestoreUtil.getFileArgsMap(cmdArgs.get(REPO_FILE))) != null) {
					if (!backupAndRestoreHandler.createES_Repository(client, repoName, null, repoFileArgs)) {
						logger.error("Create ES Repo is not successful for " + "repoName + " + repoName + "repoFileArgs"
								+ repoFileArgs);
						exitCode = 1;
					}
				} else {
					logger.error("Invalid command " + HELP_CMD_MSG);
					System.out.println("\n Invalid command");
					System.out.println("\n" + HELP_CMD_MSG);
					exitCode = 1;
				}
			} else if (repoName != null) {
				// Without -file, the repository is created with the default "fs" type and no extra
				// settings.
				if (!backupAndRestoreHandler.createES_Repository(client, repoName, DEFAULT_REPO, null)) {
					logger.error("Create ES Repo is not successful for " + "repoName + " + repoName + "repoType"
							+ DEFAULT_REPO);
					exitCode = 1;
				}
			} else {
				logger.error("Invalid command " + HELP_CMD_MSG);
				System.out.println("\n Invalid command");
				System.out.println("\n" + HELP_CMD_MSG);
				exitCode = 1;
			}
		}
	}

	public static void apigatewayDeleteRepo(List<String> args) {
		logger.info("Executing apigateway delete repo for " + Arrays.toString(args.toArray()));
		HashMap<String, String> cmdArgs = BackupAndRestoreUtil.validateAndFetchCommandArgsMap(args);
		if (cmdArgs == null) {
			return;
		}

		BackupAndRestoreUtil.checkDebugFlag(cmdArgs);
		String repoName = null;
		repoName = IProcessor.getRepoName(cmdArgs.get(TENANT), cmdArgs.get(REPO_NAME));
		if (cmdArgs.get(ANALYTICSDS) != null) {
			client = BackupAndRestoreUtil.getAnalyticsDSClient();
		} else {
			client = BackupAndRestoreUtil.getESClient();
		}
		if (client != null) {
			if (repoName != null) {
				// Deletion always passes the "fs" type. A failure is logged at info level but
				// still sets the exit code to 1.
				if (!backupAndRestoreHandler.deleteES_Repository(client, repoName, DEFAULT_REPO)) {
					logger.info("Delete ES repo is not successful. RepoName: " + repoName);
					exitCode = 1;
				} else {
					logger.info("ES repo is deleted successfully. RepoName: " + repoName);
				}
			} else {
				logger.error("Invalid command " + HELP_CMD_MSG);
				System.out.println("\n Invalid command");
				System.out.println("\n" + HELP_CMD_MSG);
				exitCode = 1;
			}
		}
	}

	/**
	 * Util to support functions like listing repositories
	 * 
	 * @param args   parameters received from command line arguments.
	 * @param action the action to perform
	 */
	private static void repoUtility(List<String> args, String action) {

		HashMap<String, String> cmdArgs = BackupAndRestoreUtil.validateAndFetchCommandArgsMap(args);

		if (cmdArgs == null) {
			return;
		}

		BackupAndRestoreUtil.checkDebugFlag(cmdArgs);
		if (cmdArgs.get(ANALYTICSDS) != null) {
			client = BackupAndRestoreUtil.getAnalyticsDSClient();
		} else {
			client = BackupAndRestoreUtil.getESClient();
		}

		List<String> repos = null;
		if (client != null) {

			// LIST_ALL_REPOS is the only action handled; any other action string leaves the method
			// without output.
			if (LIST_ALL_REPOS.equals(action)) {
				logger.info("Executing list repo");
				repos = backupAndRestoreHandler.listRepositories(client);
				// An empty result prints "No repositories available" and leaves the exit code at
				// 0.
				if (!CollectionUtils.isEmpty(repos)) {
					System.out.println("\n List of Repositories:\n");
					repos.forEach(System.out::println);
					logger.info("Total repos: " + repos.size());
				} else {
					logger.info("No repositories available in list repo");
					System.out.println("\n No repositories available");
				}
				return;
			}

		}
	}
}
