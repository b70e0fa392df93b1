/*
 * Handles the "configure" command, which writes a repository path into the Elasticsearch
 * configuration file. process passes the options after the first two words to
 * apigatewayConfigNFSPath and closes the client in a finally block. Any other command does
 * nothing, and unlike the backup processor this class does not exit the JVM. The configuration
 * directory is located from the working directory, then BackupAndRestoreUtil.addPathRepo updates
 * elasticsearch.yml with the -path value.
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

public class NFSConfigurationProcessor implements IProcessor
{
	/**
	 * Set by apigatewayConfigNFSPath. A client must be obtained before the file is changed,
	 * although the file update itself does not use it.
	 */
	private static ElasticsearchClient esClient = null;

	public static final String DELETE = "delete";

	public static final String CONFIG_REPO = "configure";

	public static final String CONFIG_NFS_PATH = "fs_path";

	public static final String NFS_PATH = "-path";

	public static final String ES_YML_FILE = "elasticsearch.yml";

	public static final String CONFIG = "config";

	public static final String HELP_CMD_MSG = "Type -help for information on command options";

	/**
	 * This method is responsible to initiate the processes based on the command arguments
	 * 
	 * @param args
	 */
	@Override
	public void process (String[] args)
	{
		try
		{
			ArrayList<String> arguments = new ArrayList<>();

			arguments.addAll(Arrays.asList(args));

			if (CONFIG_REPO.equalsIgnoreCase(args[0]))
			{
				apigatewayConfigNFSPath(arguments.subList(2, args.length));
			}

		}
		finally
		{
			closeESClient();
		}

	}

	public static void apigatewayConfigNFSPath (List<String> args)
	{
		HashMap<String, String> cmdArgs = BackupAndRestoreUtil.validateAndFetchCommandArgsMap(args);

		if (cmdArgs == null)
		{
			return;
		}
		BackupAndRestoreUtil.checkDebugFlag(cmdArgs);
		// Check for mandatory parameter - path
		String nfsPath = (cmdArgs.get(NFS_PATH));

		// The -path value is checked only after the client is obtained, so even a missing path
		// needs a reachable client before the error is printed.
		if ((esClient = BackupAndRestoreUtil.getESClient()) != null) // makes the esclient created
		{
			// The working directory must have at least seven ancestors. Otherwise one getParent
			// call returns null and the next call throws NullPointerException.
			if (nfsPath != null)
			{
				// Utility Runs outside ES
						// So to Get Installer Path Subtracts 7(6+1)
				String filePath = Paths.get("").toAbsolutePath().getParent().getParent().getParent().getParent().getParent().getParent()
						.getParent() /* Installer Path */ + SystemInfo.getESDir() + File.separator + CONFIG;

				if (filePath != null)
				{

					if (!BackupAndRestoreUtil.addPathRepo(filePath, ES_YML_FILE, nfsPath))
					{
						System.out.println("\n Failed to add or update the path.repo location to the Elasticsearch configuration file");

					}
					else
					{
						System.out.println(
								"\n Restart the Elasticsearch instance for configuration changes to take effect");
					}
				}
			}
			else
			{
				System.out.println("\n Invalid command");
				System.out.println("\n" + HELP_CMD_MSG);
			}
		}

	}
}
