/*
 * Adds a directory to the Elasticsearch path.repo setting so it can be used for snapshot
 * repositories. process handles only the "configure" command and passes the options after the
 * first two arguments to apigatewayConfigNFSPath. That method rejects the analyticsDS option and
 * checks that -path names an existing directory. It then locates elasticsearch.yml relative to the
 * working directory and asks BackupAndRestoreUtil to add the path. The outcome is recorded in the
 * shared static exitCode, which process hands to System.exit.
 */
package com.zallador.apigateway.utility.processor;

import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.utils.SystemInfo;
import com.zallador.apigateway.utility.util.BackupAndRestoreUtil;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Configures the NFS path used for repositories, processes the
 * commands which are relevant to the feature.
 * 
 */
public class NFSConfigurationProcessor implements IProcessor {

	// Command Inputs
	public static final String DELETE = "delete";
	// Commands
	public static final String CONFIG_REPO = "configure";
	public static final String CONFIG_NFS_PATH = "fs_path";
	public static final String NFS_PATH = "-path";
	public static final String ANALYTICSDS = "-analyticsDS";
	public static final String ES_YML_FILE = "elasticsearch.yml";
	public static final String CONFIG = "config";

	static Logger logger = LogManager.getLogger(NFSConfigurationProcessor.class);

	public static final String HELP_CMD_MSG = "Type -help for information on command options";

	/**
	 * Public and static, so it is shared by every caller in the JVM. It keeps whatever value was
	 * set last until process exits with it.
	 */
	public static int exitCode = 0;

	@Override
	public void process(String[] args) {
		// holds the command & its arguments
		try {
			ArrayList<String> arguments = new ArrayList<>();
			arguments.addAll(Arrays.asList(args));
			// Any other first argument does nothing, and the process then exits with the current
			// exitCode. The second argument is not checked here.
			if (CONFIG_REPO.equalsIgnoreCase(args[0])) {
				apigatewayConfigNFSPath(arguments.subList(2, args.length));
			}
		} catch (Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
			exitCode = 1;
			return;
		} finally {
			// The finally block runs after the catch block's return as well. Every path logs the
			// code, closes the Elasticsearch client and terminates the JVM.
			logger.info("Exit code : " + exitCode);
			closeESClient();
			System.exit(exitCode);
		}
	}

	/**
	 * Adds the given NFS path as path.repo to the Elasticsearch configuration file.
	 * 
	 * @param args The parameters received from command line arguments.
	 */
	public static void apigatewayConfigNFSPath(List<String> args) {
		HashMap<String, String> cmdArgs = BackupAndRestoreUtil.validateAndFetchCommandArgsMap(args);
		// Returning here leaves exitCode unchanged, which is 0 unless an earlier call set it.
		if (cmdArgs == null) {
			return;
		}

		// The option only needs to be present; its value is not examined.
		if (cmdArgs.get(ANALYTICSDS) != null) {
			exitCode = 1;
			logger.error("Command 'configure fs_path' not available for option 'analyticsDS'");
			logger.error("Pleased configure 'fs_path' for Analytics DataStore manually in elasticsearch.yml");
			System.out.println(
					"\n Command 'configure fs_path' not available for option 'analyticsDS'" + "\nPleased configure "
							+ "'fs_path' for Analytics DataStore manually in elasticsearch.yml");
			return;
		}
		ElasticsearchClient esClient = BackupAndRestoreUtil.getESClient();
		BackupAndRestoreUtil.checkDebugFlag(cmdArgs);
		String nfsPath = cmdArgs.get(NFS_PATH);
		File file = new File(nfsPath);
		// isDirectory is false both for a missing path and for a regular file, so either case is
		// reported as an invalid command.
		if (file.isDirectory()) {
			if (esClient != null) {
				// Walks seven levels up from the working directory and appends the Elasticsearch
				// directory and "config". For example, a working directory of
				// /r/p1/p2/p3/p4/p5/p6/p7 gives /r followed by SystemInfo.getESDir() and /config.
				String filePath = Paths.get("").toAbsolutePath().getParent().getParent().getParent().getParent()
						.getParent().getParent().getParent() + SystemInfo.getESDir() + File.separator + CONFIG;
				if (!BackupAndRestoreUtil.addPathRepo(filePath, ES_YML_FILE, nfsPath)) {
					exitCode = 1;
					logger.error(
							"Failed to add or update the path.repo location to the Elasticsearch configuration file");
					System.out.println(
							"\n Failed to add or update the path.repo location to the Elasticsearch configuration file");
				} else {
					exitCode = 0;
					System.out.println("\n Restart the Elasticsearch instance for configuration changes to take effect");
				}
			}
		} else {
			logger.error("Invalid command");
			System.out.println("\n Invalid command. Directory doesn't exist!!");
			System.out.println("\n" + HELP_CMD_MSG);
			exitCode = 1;
		}
	}

}
