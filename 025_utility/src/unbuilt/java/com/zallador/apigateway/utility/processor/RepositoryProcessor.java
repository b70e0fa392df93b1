/*
 * Runs the command-line commands that manage Elasticsearch snapshot repositories. process reads
 * args[0] as the sub-command (configure, delete or list) and passes the arguments from index 2
 * onward to a static worker. Each worker parses those into an option map through
 * BackupAndRestoreUtil, applies -debug, gets the Elasticsearch client and calls the shared
 * BackupAndRestoreHandler. Failures set the static exitCode, and process always ends by closing
 * the client and calling System.exit with that code.
 */
package com.zallador.apigateway.utility.processor;

import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.utility.handler.BackupAndRestoreHandler;
import com.zallador.apigateway.utility.util.BackupAndRestoreUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.elasticsearch.client.Client;

public class RepositoryProcessor implements IProcessor {
	
	private static BackupAndRestoreHandler backupAndRestoreHandler = new BackupAndRestoreHandler();
    private static Client client = null;
    private static ElasticsearchClient esClient = null;
	public static final String DEFAULT_REPO = "fs";
	public static final String DEFAULT_TENANT = "default";
	public static final String TENANT = "-tenant";
	public static final String LIST_ALL_REPOS = "listAllRepos";
	public static final String LIST = "list";
	public static final String DELETE = "delete";
	public static final String REPO = "manageRepo";
	public static final String CONFIG_REPO = "configure";
	public static final String DELETE_REPO = "delete";
	public static final String REPO_FILE = "-file";
	public static final String HELP_CMD_MSG = "Type -help for information on command options";
	/**
	 * Shared by all workers. It is set to 1 by a failing step and is never reset to 0 here, so one
	 * failure decides the status handed to System.exit.
	 */
	private static int exitCode = 0; 
	
	@Override
	public void process(String[] args) {
		try{
			// Copied into a list so subList can hand a view of the remaining arguments to the
			// workers.
			ArrayList<String> arguments = new ArrayList<>();
			arguments.addAll(Arrays.asList(args));
			if (CONFIG_REPO.equalsIgnoreCase(args[0])) {
				// Index 0 is the sub-command and index 1 is not passed on. If a known sub-command
				// has fewer than two arguments, subList throws, and the RuntimeException handler
				// turns that into exit code 1. Empty args fail at args[0] in the same way.
				apigatewayConfigureRepo(arguments.subList(2, args.length));
			}
			else if (DELETE_REPO.equalsIgnoreCase(args[0])) {
				apigatewayDeleteRepo(arguments.subList(2, args.length));
			}
			else if (LIST.equalsIgnoreCase(args[0])) {
				repoUtility(arguments.subList(2, args.length), LIST_ALL_REPOS);
			} 				
			else {
				System.out.println("\n Invalid command");
				System.out.println("\n"+HELP_CMD_MSG);
				exitCode = 1;
			}
		}catch (RuntimeException e) {
			e.printStackTrace();
			exitCode = 1;
		}finally {
			// Runs on every path, including after an exception, so the client is released before
			// the JVM exits with exitCode, which is 0 when nothing failed.
			closeESClient();
			System.exit(exitCode);
		}
	}

	/**
	 * With -file, the repository settings come from the key=value file and no repository name is
	 * passed. Without it, the repository named "fs" is created for the tenant. If the options fail
	 * to parse, it returns because the util has already printed the error.
	 */
	public static void apigatewayConfigureRepo(List<String> args) {
		String tenant;
		HashMap<String, String> repoFileArgs = null;
		HashMap<String, String> cmdArgs = BackupAndRestoreUtil.validateAndFetchCommandArgsMap(args);
		if(cmdArgs == null) { return; }
		BackupAndRestoreUtil.checkDebugFlag(cmdArgs);
		// If -tenant is absent it falls back to "default"; for example "-tenant acme" gives the
		// tenant "acme".
		tenant = cmdArgs.get(TENANT) == null ? DEFAULT_TENANT : cmdArgs.get(TENANT);		
        esClient = BackupAndRestoreUtil.getESClient();
        if(esClient == null ) { return; }
		if (cmdArgs.get(REPO_FILE) != null && tenant != null) {
			repoFileArgs = BackupAndRestoreUtil.getFileArgsMap(cmdArgs.get(REPO_FILE));
			// The map is null only when the file could not be opened or read, and that case is
			// reported as an invalid command.
			if (repoFileArgs != null) {
				if(!backupAndRestoreHandler.createES_Repository(esClient, tenant, null, repoFileArgs))
					exitCode = 1;
			}else {
				System.out.println("\n Invalid command");
				System.out.println("\n"+HELP_CMD_MSG);
				exitCode = 1;
			}
		} else if (tenant != null) {
			if(!backupAndRestoreHandler.createES_Repository(esClient, tenant, DEFAULT_REPO, null))
				exitCode = 1;
		} else {
			System.out.println("\n Invalid command");
			System.out.println("\n"+HELP_CMD_MSG);	
			exitCode = 1;
		}
	}
	
	/**
	 * Deletes the repository named "fs" for the tenant, which comes from -tenant or falls back to
	 * "default". Other parsed options are ignored.
	 */
	public static void apigatewayDeleteRepo(List<String> args) {
		String tenant;
		HashMap<String, String> cmdArgs = BackupAndRestoreUtil.validateAndFetchCommandArgsMap(args);
		if(cmdArgs == null) { return; }
		BackupAndRestoreUtil.checkDebugFlag(cmdArgs);
		tenant = cmdArgs.get(TENANT) == null ? DEFAULT_TENANT : cmdArgs.get(TENANT);	
        esClient = BackupAndRestoreUtil.getESClient();
        if(esClient == null ){ return; }
		if (tenant != null) {
			if(!backupAndRestoreHandler.deleteES_Repository(esClient, tenant, DEFAULT_REPO))
				exitCode = 1;
		} else {
			System.out.println("\n Invalid command");
			System.out.println("\n"+HELP_CMD_MSG);	
			exitCode = 1;
		}		
	}
	
	/**
	 * Gets the client before parsing the options, so the connection wait happens even when the
	 * options are invalid. LIST_ALL_REPOS is the only action handled, and any other action does
	 * nothing.
	 */
	private static void repoUtility(List<String> args, String action) {		
        esClient = BackupAndRestoreUtil.getESClient();
        if(esClient == null ) { return; }
		HashMap<String, String> cmdArgs = BackupAndRestoreUtil.validateAndFetchCommandArgsMap(args);		
		if(cmdArgs == null ) { return; }
		BackupAndRestoreUtil.checkDebugFlag(cmdArgs);
		if (LIST_ALL_REPOS.equals(action)) {
			List<String> repos = backupAndRestoreHandler.listRepositories(esClient);
			// A null list and an empty list both print the "no repositories" message.
			if(repos != null && repos.size() > 0) {
				System.out.println("\n List of Repositories:\n");
				repos.forEach(System.out::println);
			}else {
				System.out.println("\n No repositories available");
			}
			return;
		}		
	}	
}
