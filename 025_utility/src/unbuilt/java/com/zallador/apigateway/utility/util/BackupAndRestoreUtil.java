/*
 * Shared helpers for the backup and restore command-line tools. They parse "-option value" pairs
 * against IProcessor.CommandOptions, read key=value files, rewrite the path.repo setting of a YAML
 * file, and obtain and close the Elasticsearch client. The client comes from an
 * APIGatewayBackupAndRestoreManager that is loaded through Spring once and cached. The client is
 * kept in a static field so closeESClient releases the one that getESClient last stored.
 * APIGatewayUtilityStartup.DEBUG, which checkDebugFlag can set, decides whether errors and
 * connection output are printed.
 */
package com.zallador.apigateway.utility.util;

import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.manager.APIGatewayBackupAndRestoreManager;
import com.zallador.apigateway.utility.initializer.APIGatewayUtilityStartup;
import com.zallador.apigateway.utility.processor.IProcessor;
import com.zallador.pg.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class BackupAndRestoreUtil {
	public static final String RESOURCES = "resources";
	public static final String BEANS = "beans";
	public static final String CONFIG = "config";
	public static final String GATEWAY_DATASTORE_FILE = "gateway-es-store.xml";
	public static final String DEBUG_FLAG = "-debug";
	/**
	 * Holds "-" plus the toString of each CommandOptions constant, filled by the static block
	 * below. getCommandArgsMap accepts only keys found here.
	 */
	private static final HashMap<String, String> OPTIONS_MAP = new HashMap<String, String>();
	private static final String HYPEN = "-";
	private static final String HELP_CMD_MSG = "Type -help for information on command options";
	private static APIGatewayBackupAndRestoreManager manager = null;
	/**
	 * Stays null until getESClient succeeds, and is never cleared, even by closeESClient.
	 */
	private static ElasticsearchClient elasticSearchClient;

	static {
		for (IProcessor.CommandOptions cmp : IProcessor.CommandOptions.values()) {
			OPTIONS_MAP.put(HYPEN + cmp, cmp.toString());
		}
	}

	/**
	 * Errors from close are swallowed and printed only when DEBUG is on, so shutdown never fails
	 * here.
	 */
	public static void closeESClient() {
		if (elasticSearchClient != null) {
			try {
				elasticSearchClient.close();
			} catch (Exception ex) {
				if (APIGatewayUtilityStartup.DEBUG) {
					System.out.println(ex);
				}
			}
		}
	}

	/**
	 * Reads the list two entries at a time as option and value. For example, if -tenant and -debug
	 * are known options, ["-tenant","acme","-debug","true"] gives {-tenant=acme, -debug=true}. An
	 * unknown key, a value that starts with "-", or an odd count (get(i+1) out of range) all end
	 * up as a thrown Exception. An empty list gives an empty map, and a repeated option keeps its
	 * last value.
	 */
	public static HashMap<String, String> getCommandArgsMap(List<String> args) throws Exception {
		HashMap<String, String> cmdArgs = new HashMap<String, String>();
		for (int i = 0; i < args.size();) {
			try {
				// 2 conditions if key starts with "-" and value start with '-' then throwing exception as it is 
				// invalid Command OR 
				// if key does not starts with "-" and does not match with any of Commands Options then throwing exception
				// else it will build Commands Map 
				if ((args.get(i).startsWith(HYPEN) && !args.get(i + 1).startsWith(HYPEN)
						&& OPTIONS_MAP.containsKey(args.get(i)))) {
					// The ++i reads the value, and the following i++ moves to the next option.
					cmdArgs.put(args.get(i), args.get(++i));
					i++;
				} else {
					throw new RuntimeException("Invalid Command");
				}
			} catch (Exception e) {
				throw new Exception(e);
			}
		}
		return cmdArgs;

	}
	
	/**
	 * Turns any parse failure into a printed help message and a null result, and callers stop when
	 * they get null.
	 */
	public static HashMap<String, String> validateAndFetchCommandArgsMap(List<String> args) {
		HashMap<String, String> cmdArgs = null;
		try {
			cmdArgs = getCommandArgsMap(args);
		} catch (Exception e) {
			System.out.println("\n Invalid command");
			System.out.println("\n" + HELP_CMD_MSG);
			return null;
		}
		return cmdArgs;
	}

	/**
	 * Returns null if the file cannot be opened or read. Keys and values are trimmed, so "a = b=c"
	 * stores "a" mapped to "b=c". A value made only of spaces passes the isEmpty check and is
	 * stored as "".
	 */
	public static HashMap<String, String> getFileArgsMap(String filePath) {
		HashMap<String, String> cmdArgs = new HashMap<String, String>();
		try (BufferedReader br = new BufferedReader(
				new InputStreamReader(new FileInputStream(filePath), Utils.getAPIGatewayCharsetEncoding()));) {
			String line;
			while ((line = br.readLine()) != null) {
				// Everything after the first "=" becomes the value. "key=" and lines without "="
				// are skipped. A later duplicate key wins.
				String[] argument = line.split("=", 2);
				if (argument.length > 1 && !argument[1].isEmpty()) {
					cmdArgs.put(argument[0].trim(), argument[1].trim());
				}
			}
		} catch (IOException e) {
			return null;
		}
		return cmdArgs;
	}

	/**
	 * Writes a copy of the YAML file to "tmp_" plus its name, with path.repo set to repoPath, then
	 * moves the copy over the original. For example, "path.repo: /old" becomes "path.repo :
	 * /data/snap" when repoPath is "/data/snap". It returns false if reading or writing fails or
	 * if the copy cannot be moved into place.
	 */
	public static boolean addPathRepo(String ymlFileLocation, String ymlFile, String repoPath) {
		String tmpYmlFileName = ymlFileLocation + File.separator + "tmp_" + ymlFile;
		String ymlFilepath = ymlFileLocation + File.separator + ymlFile;
		boolean pathRepoExists = false;
		BufferedReader br = null;
		BufferedWriter bw = null;
		try {
			String strEncode = Utils.getAPIGatewayCharsetEncoding();
			br = new BufferedReader(new InputStreamReader(new FileInputStream(ymlFileLocation + File.separator + ymlFile), strEncode));
			bw = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(tmpYmlFileName), strEncode));
			String line;
			while ((line = br.readLine()) != null) {
				// Every line containing "path.repo" is replaced unless its first character is "#",
				// so an indented comment is rewritten too.
				if(line.contains("path.repo") && !line.startsWith("#")) {
					line = "path.repo : "+repoPath;
					pathRepoExists = true;
				}
				bw.write(line +"\n");
			}
			// If no such setting was found, it is appended at the end instead.
			if(!pathRepoExists) {
				bw.write("path.repo : "+repoPath +"\n");
			}
			// The writer is closed before the rename so the temp file is complete. The second
			// close in finally has no effect on a closed stream.
			bw.close();
		}catch (IOException e) {
			// The original file is untouched here, because replacement happens only after the copy
			// succeeds.
			return false;
		}finally {
			try {
				if(br != null)
					br.close();
			} catch (IOException e) {}
			try {
				if(bw != null)
					bw.close();
			} catch (IOException e) {}
		}
        // The old file is deleted first because File.renameTo can fail when the target exists. A
        // failed delete is only printed; if the temp file cannot be moved into place the result is false.
        File oldFile = new File(ymlFilepath);
        if (!oldFile.delete()) { 
        	System.out.println("Unable to delete the old file " + oldFile);
        }
        File newFile = new File(tmpYmlFileName);
        if (!newFile.renameTo(oldFile)) {
        	try {
        		Files.move(newFile.toPath(), oldFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        	} catch (IOException e) {
        		System.out.println("Unable to rename new temp file " + newFile.getName() + " to " + oldFile.getName());
        		return false;
        	}
        }
        return true;
	}
	
	/**
	 * Built on first use and cached. If loading fails, manager stays null and the next call tries
	 * again.
	 */
	private static APIGatewayBackupAndRestoreManager getManager() {
		if (manager == null) {
			try {
				// The path is two levels above the working directory, so the beans file must be at
				// <that>/config/resources/beans/gateway-es-store.xml. The home URI property is set
				// before the context is loaded.
				Path parent = Paths.get("../../").toAbsolutePath();
				System.setProperty("apigateway.home.uri", parent.toUri().toString());
				String beansPath = parent + File.separator + CONFIG + File.separator + RESOURCES + File.separator
						+ BEANS + File.separator + GATEWAY_DATASTORE_FILE;
				ApplicationContext context = new FileSystemXmlApplicationContext("file:" + beansPath);
				manager = (APIGatewayBackupAndRestoreManager) context.getBean("APIGatewayBackupAndRestoreManager");
			} catch (Exception ex) {
				if (APIGatewayUtilityStartup.DEBUG) {
					System.out.println(ex);
				}
			}
		}
		return manager;
	}

	public static ElasticsearchClient getElasticSearchClient() {
		return elasticSearchClient;
	}
	public static ElasticsearchClient getESClient() {
		PrintStream original = null;
		// Unless DEBUG is on, standard output is swapped out while the manager and client start
		// up, and restored afterwards.
		if (!APIGatewayUtilityStartup.DEBUG) {
			original = System.out;
			System.setOut(null);
		}
		try {
			// If getManager returned null, the exception is caught here and elasticSearchClient
			// keeps whatever value it had before.
			elasticSearchClient = getManager().getEsClient();
		} catch (Exception e) {
			if (APIGatewayUtilityStartup.DEBUG) {
				System.out.println(e);
			}
		}
		try {
			// Each call waits two seconds before checking the client, whether or not one was
			// obtained.
			Thread.sleep(2000);
		} catch (InterruptedException e) {}
		
		if (!APIGatewayUtilityStartup.DEBUG) {
			System.setOut(original);
		}
		if (elasticSearchClient != null) {
			return elasticSearchClient;
		}
		System.out.println("\n Please check whether elasticsearch instance is running?");
		// The JVM exits with status 1 when there is no client, so callers never actually get null
		// back.
		System.exit(1);
		return null;		
	}
	
	/**
	 * Only "true" or "false", in any case, change DEBUG. For example "-debug TRUE" turns it on,
	 * while "-debug yes" or a missing flag leave it as it was.
	 */
	public static void checkDebugFlag(Map<String, String> cmdArgs) {
		String debug = cmdArgs.get(DEBUG_FLAG);
		if("true".equalsIgnoreCase(debug) || "false".equalsIgnoreCase(debug)) { 
			APIGatewayUtilityStartup.DEBUG = Boolean.parseBoolean(debug); 
		}
	}
	
	/**
	 * True if at least one character is upper case; an empty string gives false.
	 */
	public static boolean checkStrContainsUpperCase(String str) {
	    int count = 0;
	    for (char c : str.toCharArray()) {
	        if (Character.isUpperCase(c)) count++;
	    }
	    return count > 0;
	}
}
