/*
 * Turns the backup tool's command-line words into calls on a shared BackupAndRestoreHandler:
 * create, restore, delete, list and status. process picks the action from the first argument,
 * skips the first two words and hands the rest to an action method. That method parses them into
 * an option map through BackupAndRestoreUtil, applies the debug flag, obtains an Elasticsearch
 * client and validates the options. Action methods never exit themselves; they record failure in
 * the static exitCode. In its finally block, process closes the client and ends the JVM with that
 * code. The tenant option doubles as the repository name and defaults to "default".
 */
package com.zallador.apigateway.utility.processor;

import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.utility.handler.BackupAndRestoreHandler;
import com.zallador.apigateway.utility.util.BackupAndRestoreUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BackupAndRestoreProcessor implements IProcessor
{
	/**
	 * One handler serves every call made through this class.
	 */
	private static BackupAndRestoreHandler backupAndRestoreHandler		= new BackupAndRestoreHandler();

	public static final String				DEFAULT_REPO				= "fs";

	public static final String				DEFAULT_TENANT				= "default";

	public static final String				BACKUP_NAME					= "-name";

	public static final String				CUSTOM_BACKUP				= "-include";

	public static final String				TENANT						= "-tenant";

	public static final String				APIGATEWAY					= "gateway";

	public static final String				UNDERSCORE					= "_";

	public static final String				GET_BACKUP_STATUS			= "getBackupStatus";

	public static final String				LIST_ALL_REPOS				= "listAllRepos";

	public static final String				LIST_ALL_BACKUPS			= "listAllBackups";

	public static final String				LIST						= "list";

	public static final String				STATUS						= "status";

	public static final String				BACKUP_STATUS				= "-status";

	public static final String				BACKUP_INPROGRESS			= "running";

	public static final String				BACKUP						= "backup";

	public static final String				RESTORE						= "restore";

	public static final String				DELETE						= "delete";

	public static final String				CREATE						= "create";

	public static final String				ALL_TENANTS					= "allTenants";

	public static final String				HYPHEN						= "-";

	public static final String				SYNC						= "-sync";

	public static final String				HELP_CMD_MSG				= "Type -help for information on command options";

	/**
	 * Static and never reset within this class. Every failure path sets it to 1, and process
	 * passes it to System.exit.
	 */
	private static int						exitCode					= 0;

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

			// args[0] is the action. args[1] is the key the startup class used to choose this
			// processor, so subList(2, ...) leaves only the options. An unknown action sets exit
			// code 1.
			if (CREATE.equalsIgnoreCase(args[0]))
			{
				backup(arguments.subList(2, args.length));
			}
			else if (RESTORE.equalsIgnoreCase(args[0]))
			{
				restore(arguments.subList(2, args.length));
			}
			else if (DELETE.equalsIgnoreCase(args[0]))
			{
				deleteBackup(arguments.subList(2, args.length));
			}
			else if (LIST.equalsIgnoreCase(args[0]))
			{
				repoUtility(arguments.subList(2, args.length), LIST_ALL_BACKUPS);
			}
			else if (STATUS.equalsIgnoreCase(args[0]))
			{
				repoUtility(arguments.subList(2, args.length), GET_BACKUP_STATUS);
			}
			else
			{
				System.out.println("\n Invalid command");
				System.out.println("\n" + HELP_CMD_MSG);
				exitCode = 1;
			}
		}
		catch (RuntimeException e)
		{
			// Only runtime exceptions are caught here; the finally block still runs for anything
			// else.
			e.printStackTrace();
			exitCode = 1;
		}
		finally
		{
			// Runs on every path, so process never returns normally: the client is closed, then
			// the JVM exits with exitCode.
			closeESClient();
			System.exit(exitCode);
		}

	}

	/**
	 * This method is responsible to restore the archived files into elasticsearch
	 * 
	 * @param args
	 */
	public void restore (List<String> args)
	{
		HashMap<String, String> cmdArgs = BackupAndRestoreUtil.validateAndFetchCommandArgsMap(args);

		if (cmdArgs == null)
		{
			return;
		}
		BackupAndRestoreUtil.checkDebugFlag(cmdArgs);
		String sync = cmdArgs.get(SYNC);
		ElasticsearchClient esClient;
		if ((esClient = BackupAndRestoreUtil.getESClient()) != null) // make sure esclient created properly

		{
			// Check for mandatory parameter - backup name
			if (cmdArgs.get(BACKUP_NAME) != null)
			{
				// For restore, a missing -sync means waiting for completion ("true"); backup below
				// defaults to "false".
				if (sync != null)
				{
					if (!checkSyncFlag(sync))
					{
						exitCode = 1;
						return;
					}

				}
				else
				{
					sync = "true";
				}
				// The tenant, defaulting to "default", is the repository name. A backup made with
				// -include is stored under its suffixed name, such as "b1-audit", and that full
				// name is what the handler looks up.
				if (!backupAndRestoreHandler.restoreBackup(esClient,
						cmdArgs.get(TENANT) == null ? DEFAULT_TENANT : cmdArgs.get(TENANT),
						cmdArgs.get(BACKUP_NAME), Boolean.parseBoolean(sync)))
				{
					exitCode = 1;
				}
			}
			else
			{
				System.out.println("\n Invalid command");
				System.out.println("\n" + HELP_CMD_MSG);
				exitCode = 1;
			}
		}

	}

	/**
	 * Accepts only the exact strings "true" and "false"; "TRUE" is rejected even though
	 * Boolean.parseBoolean would read it as true.
	 */
	private boolean checkSyncFlag (String sync)
	{
		if (!"true".equals(sync) && !"false".equals(sync))
		{
			System.out.println("\n Invalid command");
			System.out.println("\n" + HELP_CMD_MSG);
			return false;
		}
		return true;
	}

	/**
	 * This method is responsible to backup Elasticsearch records/files
	 * 
	 * @param args
	 */
	public void backup (List<String> args)
	{
		HashMap<String, String> cmdArgs = BackupAndRestoreUtil.validateAndFetchCommandArgsMap(args);

		if (cmdArgs == null)
		{
			return;
		}
		BackupAndRestoreUtil.checkDebugFlag(cmdArgs);
		String sync = cmdArgs.get(SYNC);
		boolean syncBackup = false;
		ElasticsearchClient esClient;
		if ((esClient = BackupAndRestoreUtil.getESClient()) != null) // make sure esclient created properly
		{
			if (sync != null)
			{
				if (!checkSyncFlag(sync))
				{
					exitCode = 1;
					return;
				}
			}
			else
			{
				sync = "false";
			}

			syncBackup = Boolean.parseBoolean(sync);
			try
			{
				// Builds the default name suffix from the current time, with fields joined by
				// hyphens. getMonth yields an upper-case enum name, which toLowerCase below lowers
				// so that the derived suffix passes the upper-case check.
				final LocalDateTime now = LocalDateTime.now();
				final String time = now.getYear() + "-" + now.getMonth() + "-"
						+ now.getDayOfMonth() + "-" + now.getHour() + "-"
						+ now.getMinute() + "-" + now.getSecond() + "-"
						+ now.getNano();

				String esType = cmdArgs.get(CUSTOM_BACKUP); // checking whether its selective backup
				String tenant = cmdArgs.get(TENANT) == null ? DEFAULT_TENANT : cmdArgs.get(TENANT);
				// Without -name, the name is tenant + "-" + the lowered time. Tenant "t1" gives
				// "t1-" followed by the year, month name, day, hour, minute, second and
				// nanoseconds.
				String backupName = (cmdArgs.get(BACKUP_NAME) == null) ? tenant + HYPHEN + time.toLowerCase()
						: cmdArgs.get(BACKUP_NAME);

				// Applies to supplied and derived names alike. Any capital letter ends the command
				// with exit code 1.
				if (BackupAndRestoreUtil.checkStrContainsUpperCase(backupName))
				{
					System.out.println("\n The backup file name must be specified in lower case");
					exitCode = 1;
					return;
				}

				// With -include, exactly one index is backed up and its kind is added to the
				// snapshot name. For tenant "t1" with -include audit, "b1" becomes "b1-audit" and
				// the index is "gateway_t1_audit"; assets instead uses the bare "gateway_t1"
				// index. Matching ignores case. dashboard, license and unknown words are rejected.
				if (esType != null)
				{
					if (esType.equalsIgnoreCase(ESIndex.analytics.toString()))
					{
						backupName = backupName + HYPHEN + ESIndex.analytics;
						esType = APIGATEWAY + UNDERSCORE + tenant + UNDERSCORE + ESIndex.analytics;

						if (!backupAndRestoreHandler.createBackup(esClient, tenant, backupName,
								new String[]
										{ esType },
								DEFAULT_REPO, syncBackup))
						{
							exitCode = 1;
						}

					}
					else if (esType.equalsIgnoreCase(ESIndex.assets.toString()))
					{
						backupName = backupName + HYPHEN + ESIndex.assets;
						esType = APIGATEWAY + UNDERSCORE + tenant;
						if (!backupAndRestoreHandler.createBackup(esClient, tenant, backupName,
								new String[]
										{ esType },
								DEFAULT_REPO, syncBackup))
						{
							exitCode = 1;
						}

					}

					else if (esType.equalsIgnoreCase(ESIndex.audit.toString()))
					{
						backupName = backupName + HYPHEN + ESIndex.audit;
						esType = APIGATEWAY + UNDERSCORE + tenant + UNDERSCORE + ESIndex.audit;
						if (!backupAndRestoreHandler.createBackup(esClient, tenant, backupName,
								new String[]
										{ esType },
								DEFAULT_REPO, syncBackup))
						{
							exitCode = 1;
						}

					}
					else if (esType.equalsIgnoreCase(ESIndex.log.toString()))
					{

						backupName = backupName + HYPHEN + ESIndex.log;
						esType = APIGATEWAY + UNDERSCORE + tenant + UNDERSCORE + ESIndex.log;

						if (!backupAndRestoreHandler.createBackup(esClient, tenant, backupName,
								new String[]
										{ esType },
								DEFAULT_REPO, syncBackup))
						{
							exitCode = 1;
						}

					}

					else
					{
						System.out.println("\n Invalid command");
						System.out.println("\n" + HELP_CMD_MSG);
						exitCode = 1;
					}
				}
				else
				{
					// The tenant "allTenants" (case-sensitive) goes to the "default" repository
					// with no index list. That takes the handler's all-tenant path and stores a
					// name ending in "-all-tenants".
					if (ALL_TENANTS.equals(tenant))
					{
						if (!backupAndRestoreHandler.createBackup(esClient, DEFAULT_TENANT, backupName,
								null, DEFAULT_REPO, syncBackup))
						{
							exitCode = 1;
						}
					}
					else
					{
						// Any other tenant gets the five indexes from getAPIGatewayIndexes, in
						// that tenant's own repository.
						if (!backupAndRestoreHandler.createBackup(esClient, tenant, backupName,
								getAPIGatewayIndexes(tenant), DEFAULT_REPO, syncBackup))
						{
							exitCode = 1;
						}
					}

				}
			}
			catch (Exception e)
			{
				// Any exception while naming or creating the backup is reported as one message,
				// without details.
				System.out.println("\n Unable to create backup");
				exitCode = 1;
			}
		} // esClient

	}

	/**
	 * Lists the five per-tenant indexes used for a full tenant backup. Tenant "t1" gives
	 * gateway_t1_analytics, gateway_t1, gateway_t1_license, gateway_t1_audit and gateway_t1_log;
	 * dashboard is not among them.
	 */
	private String[] getAPIGatewayIndexes (String tenant)
	{
		String[] indexArray;

		indexArray = new String[]
				{ APIGATEWAY + UNDERSCORE + tenant + UNDERSCORE + ESIndex.analytics,
						APIGATEWAY + UNDERSCORE + tenant,
						APIGATEWAY + UNDERSCORE + tenant + UNDERSCORE + ESIndex.license,
						APIGATEWAY + UNDERSCORE + tenant + UNDERSCORE + ESIndex.audit,
						APIGATEWAY + UNDERSCORE + tenant + UNDERSCORE + ESIndex.log };
		return indexArray;

	}

	/**
	 * This method is responsible to delete/remove backed up elastisearch records/files
	 * 
	 * @param args
	 */
	public void deleteBackup (List<String> args)
	{
		HashMap<String, String> cmdArgs = BackupAndRestoreUtil.validateAndFetchCommandArgsMap(args);

		if (cmdArgs == null)
		{
			return;
		}
		BackupAndRestoreUtil.checkDebugFlag(cmdArgs);
		ElasticsearchClient esClient;
		if ((esClient = BackupAndRestoreUtil.getESClient()) != null)
		{
			if (cmdArgs.get(BACKUP_NAME) != null)// Check for mandatory parameter - backup name
			{
				// Deletes from the tenant's repository ("default" if none is given). The handler
				// may create that repository before reporting the snapshot missing.
				if (!backupAndRestoreHandler.deleteBackup(esClient,
						cmdArgs.get(TENANT) == null ? DEFAULT_TENANT : cmdArgs.get(TENANT),
						cmdArgs.get(BACKUP_NAME)))
				{
					exitCode = 1;
				}
			}
			else
			{
				System.out.println("\n Invalid command");
				System.out.println("\n" + HELP_CMD_MSG);
				exitCode = 1;
			}

		}

	}

	/**
	 * Handles list and status. Unlike the other actions, it obtains the client before parsing the
	 * options. For list, "-status running" (in any case) shows snapshots still in progress;
	 * otherwise every snapshot in the tenant's repository is shown.
	 */
	private void repoUtility (List<String> args, String action)
	{
		ElasticsearchClient esClient;
		if ((esClient = BackupAndRestoreUtil.getESClient()) != null)
		{
			HashMap<String, String> cmdArgs = BackupAndRestoreUtil.validateAndFetchCommandArgsMap(args);

			if (cmdArgs == null)
			{
				return;
			}
			BackupAndRestoreUtil.checkDebugFlag(cmdArgs);

			String tenant = cmdArgs.get(TENANT);

			String backupName = cmdArgs.get(BACKUP_NAME);

			String backupStatus = cmdArgs.get(BACKUP_STATUS);

			if (tenant == null)
			{
				tenant = DEFAULT_TENANT;
			}
			if (LIST_ALL_BACKUPS.equals(action))
			{
				if (backupStatus != null && BACKUP_INPROGRESS.equalsIgnoreCase(backupStatus))
				{
					List<String> backups = backupAndRestoreHandler.listRepoRunningBackups(esClient, tenant);

					// The handler returns null for a missing repository, so a null and an empty
					// list print the same message.
					if (backups != null && backups.size() > 0)
					{
						System.out.println("\n Below Backup files are in progress and yet to complete:");

						backups.stream().forEach(backup -> System.out.println(backup));

					}
					else
					{
						System.out.println("\n No backups are in progress right now");
					}

				}
				else
				{
					List<String> backups = backupAndRestoreHandler.listBackupFiles(esClient, tenant);
					if (backups != null && backups.size() > 0)
					{
						System.out.println("\n Backups available in " + tenant + "  are\n\n\n");

						backups.stream().forEach(backup -> System.out.println(backup));

					}
					else
					{
						System.out.println("\n Backup files for " + tenant + " does not exist");
					}
				}
			}
			else if (GET_BACKUP_STATUS.equals(action))
			{
				if (backupName != null)
				{
					String status = backupAndRestoreHandler.snapshotStatus(esClient, tenant, backupName);
					// A null status means the handler already printed why, and exit code stays 0
					// in that case.
					if (status != null)
					{
						System.out.println("\n  The status of the " + backupName + " is " + status);
					}
				}
				else
				{
					System.out.println("\n Invalid command");
					System.out.println("\n" + HELP_CMD_MSG);
					exitCode = 1;
				}
			}
		}
	}

	// All possible Elasticsearch Indexes
	public enum ESIndex
	{
		/**
		 * toString yields these exact lower-case names, which are used directly in index names, in
		 * snapshot names and in -include matching.
		 */
		analytics, assets, dashboard, license, audit, log
	};

}
