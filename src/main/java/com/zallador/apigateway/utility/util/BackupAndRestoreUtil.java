/*
 * Support routines for a command-line backup and restore tool. They parse options from the command
 * line or from a key=value file, rewrite the path.repo setting in a yml file, and lazily build
 * Spring contexts that yield the Elasticsearch and analytics datastore clients. getESClient and
 * getAnalyticsDSClient cache those clients in static fields; getElasticSearchClient returns the
 * cached one and closeESClient closes both. Unless DEBUG is set, the client getters first save
 * System.out and System.err into static fields and swap in a no-op stream.
 * getGenericApplicationContext briefly restores those saved streams while it builds the
 * BackupAndRestorePasswordManager it registers as bean "passman", so it relies on a client getter
 * having saved them first.
 */
package com.zallador.apigateway.utility.util;

import com.zallador.apigateway.core.datastore.AnalyticsDataStoreClient;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.manager.APIGatewayBackupAndRestoreManager;
import com.zallador.apigateway.utility.initializer.APIGatewayUtilityStartup;
import com.zallador.apigateway.utility.processor.IProcessor;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.security.sin.internal.esapi.ESAPIConfigurator;
import com.zallador.security.sin.internal.esapi.SAGCustomValidator;
import com.webmethods.sc.security.passman.impl.PassManConfig;
import com.wm.app.b2b.server.migrate.passman.PassManMigrationDriver;
import com.wm.app.b2b.server.util.security.OPMConfig;
import com.wm.passman.PasswordManagerException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.config.BeanDefinitionCustomizer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public class BackupAndRestoreUtil {

	public static final String RESOURCES = "resources";
	public static final String BEANS = "beans";
	public static final String CONFIG = "config";
	public static final String GATEWAY_DATASTORE_FILE = "gateway-es-store.xml";
	public static final String ANALYTICS_DATASTORE_FILE = "gateway-analytics-ds.xml";
	public static final String DEBUG_FLAG = "-debug";
	/**
	 * Discards every byte written to it. It is swapped in for System.out and System.err to silence
	 * output while clients are built.
	 */
	public static final PrintStream NOOP_OUTPUT_STREAM = new PrintStream(new OutputStream() {
		public void write(int b) throws IOException {
		}
	}, true);
	/**
	 * Keys are "-" followed by each CommandOptions constant's toString, and values are the bare
	 * name. getCommandArgsMap accepts only tokens found among these keys.
	 */
	private static final HashMap<String, String> OPTIONS_MAP = new HashMap<>();

	static {
		for (IProcessor.CommandOptions cmp : IProcessor.CommandOptions.values()) {
			OPTIONS_MAP.put("-" + cmp, cmp.toString());
		}
	}

	/**
	 * Maps each short alias name to a longer name. "log" maps to itself.
	 */
	public static final HashMap<String, String> ALIAS_TYPE_MAP = new HashMap<>();
	static {

		// Analytics alias names
		ALIAS_TYPE_MAP.put("performancemetrics", "analytics_performancemetrics");
		ALIAS_TYPE_MAP.put("policyviolationevents", "analytics_policyviolationevents");
		ALIAS_TYPE_MAP.put("monitorevents", "analytics_monitorevents");
		ALIAS_TYPE_MAP.put("errorevents", "analytics_errorevents");
		ALIAS_TYPE_MAP.put("threatprotectionevents", "analytics_threatprotectionevents");
		ALIAS_TYPE_MAP.put("transactionalevents", "analytics_transactionalevents");
		ALIAS_TYPE_MAP.put("lifecycleevents", "analytics_lifecycleevents");
		ALIAS_TYPE_MAP.put("auditlogs", "audit_auditlogs");

		// log alias name
		ALIAS_TYPE_MAP.put("log", "log");
		// trace alias names
		ALIAS_TYPE_MAP.put("serverlogtrace", "serverlogtracespans");
		ALIAS_TYPE_MAP.put("mediatortrace", "mediatortracespan");
		ALIAS_TYPE_MAP.put("requestresponsetrace", "requestresponsetracespans");
	}

	private static final String HYPEN = "-";
	private static final String HELP_CMD_MSG = "Type -help for information on command options";
	/**
	 * Created on first use by getManager and kept for the life of the process. After a failed
	 * build it stays null, so the next call tries again.
	 */
	private static APIGatewayBackupAndRestoreManager manager = null;
	private static APIGatewayBackupAndRestoreManager analyticsDSManager = null;
	static Logger logger = LogManager.getLogger(BackupAndRestoreUtil.class);
	private static final String GATEWAY = "gateway_";

	private static ElasticsearchClient elasticSearchClient;
	private static AnalyticsDataStoreClient analyticsDSClient;
	/**
	 * Written by the client getters when DEBUG is off and read by getGenericApplicationContext to
	 * restore the real streams temporarily.
	 */
	private static PrintStream original = null;
	private static PrintStream originalErrorStream = null;

	/**
	 * Method to close ES client
	 */
	public static void closeESClient() {
		// Each client is closed in its own try block, so a failure closing one still lets the
		// other close. The fields keep their references afterwards.
		if (elasticSearchClient != null) {
			try {
				elasticSearchClient.close();
				logger.debug("Elastic search client is closed.");
			} catch (Exception ex) {
				logger.error(ExceptionUtils.getStackTrace(ex));
				if (APIGatewayUtilityStartup.DEBUG) {
					System.out.println(ex);
				}
			}
		}
		if (analyticsDSClient != null) {
			try {
				analyticsDSClient.close();
				logger.debug("Analytics DataStore client is closed.");
			} catch (Exception ex) {
				logger.error(ExceptionUtils.getStackTrace(ex));
				if (APIGatewayUtilityStartup.DEBUG) {
					System.out.println(ex);
				}
			}
		}
	}

	/**
	 * Validates the command parameters and return map of command options and
	 * values
	 * 
	 * @param args
	 * @return
	 * @throws Exception
	 */
	public static HashMap<String, String> getCommandArgsMap(List<String> args) throws Exception {
		HashMap<String, String> cmdArgs = new HashMap<>();
		for (int i = 0; i < args.size(); i++) {
			try {
				// "-y" is a flag with no value and is stored as "true", but only if OPTIONS_MAP
				// contains exactly the token given. Because containsKey is case-sensitive, "-Y"
				// falls through to the value-taking path below.
				if ((args.get(i)).equalsIgnoreCase("-y") && OPTIONS_MAP.containsKey(args.get(i))) {
					cmdArgs.put(args.get(i), "true");
					continue;
				}
				// Every other token must be a known option followed by a value that does not start
				// with "-". Example: ["-a","x"] stores "-a"→"x" if "-a" is known. An option as the
				// last token makes args.get(i + 1) throw IndexOutOfBoundsException, which is
				// caught and handled like an invalid command. A value such as "-5" is rejected.
				if (!args.get(i).startsWith("-") || args.get(i + 1).startsWith("-")
						|| (!OPTIONS_MAP.containsKey(args.get(i)))) {
					logger.error(
							"Validation failed for given arguments. Arguments must start with hyphen and it must have value. Key must be defined in OPTIONS_MAP.");
					throw new RuntimeException("Invalid Command");
				}
				String key = args.get(i);
				// Skips past the value token. A repeated option overwrites its earlier value.
				i++;
				cmdArgs.put(key, args.get(i));
			} catch (Exception e) {
				logger.error(ExceptionUtils.getStackTrace(e));
				// Wraps every failure, including the "Invalid Command" RuntimeException, in a
				// checked Exception.
				throw new Exception(e);
			}
		}
		return cmdArgs;
	}

	/**
	 * Validate the command line options and values and get map of command options and
	 * values
	 * 
	 * @param args
	 * @return
	 */
	public static HashMap<String, String> validateAndFetchCommandArgsMap(List<String> args) {
		HashMap<String, String> cmdArgs = null;
		try {
			cmdArgs = getCommandArgsMap(args);
		} catch (Exception e) {
			String message = "Invalid command.Type -help for information on command options";
			logger.error(message);
			System.out.println("\n Invalid command");
			System.out.println("\n" + HELP_CMD_MSG);
			// On any parse failure the process exits with status 1, so the method never hands a
			// null map back to its caller.
			System.exit(1);
		}
		return cmdArgs;
	}

	/**
	 * Gets command and arguments available in file and puts those in to arguments
	 * map
	 * 
	 * @param filePath
	 * @return Map
	 */
	public static HashMap<String, String> getFileArgsMap(String filePath) {
		logger.debug("Getting file args map for filepath : " + filePath);
		HashMap<String, String> cmdArgs = new HashMap<>();
		String line;
		// The file is decoded with the gateway charset. If it is missing or unreadable, an error
		// is printed and null is returned rather than an empty map.
		try (BufferedReader br = new BufferedReader(
				new InputStreamReader(new FileInputStream(filePath), BaseUtils.getAPIGatewayCharsetEncoding()))) {
			while ((line = br.readLine()) != null) {
				// Everything after the first "=" is kept as the value. Lines
				// without a value are skipped, and a later duplicate key overwrites an earlier
				// one.
				String[] argument = line.split("=", 2);
				// The emptiness check runs before trimming. Example: "a=  " gives argument[1] = "
				// ", which is not empty, so "a" is stored with the value "". "a = b=c" stores
				// "a"→"b=c".
				if (argument.length > 1 && !argument[1].isEmpty()) {
					cmdArgs.put(argument[0].trim(), argument[1].trim());
				}
			}
		} catch (IOException e) {
			logger.error(ExceptionUtils.getStackTrace(e));
			System.out.println("Error: " + e.getMessage());
			return null;
		}
		return cmdArgs;
	}

	/**
	 * Adds path.repo in the given yml file
	 * @param ymlFileLocation
	 * @param ymlFile
	 * @param repoPath
	 * @return boolean
	 */
	public static boolean addPathRepo(String ymlFileLocation, String ymlFile, String repoPath) {
		logger.info("Add Path Repo for ymlFileLocation: " + ymlFileLocation + " ,ymlFile: " + ymlFile
				+ " ,repoPath " + repoPath);
        // The edited content goes to a tmp_ copy beside the original, which is replaced only after
        // the whole copy has been written.
        String tmpYmlFileName = ymlFileLocation + File.separator +"tmp_"+ymlFile;
        String ymlFilepath = ymlFileLocation + File.separator + ymlFile;
        boolean pathRepoExists = false;
        BufferedReader br = null;
        BufferedWriter bw = null;
        try {
        	String strEncode = BaseUtils.getAPIGatewayCharsetEncoding();
            br  = new BufferedReader(new InputStreamReader( new FileInputStream(ymlFileLocation + File.separator + ymlFile), strEncode));   //original yml file
            bw = new BufferedWriter(new OutputStreamWriter( new FileOutputStream(tmpYmlFileName), strEncode));   // New temp yml file
            String line;
            boolean removeExistingPathRepos = false; // removes any path.repo sequences (in case they're multi-line)
            while ((line = br.readLine()) != null) {
                // After a path.repo line is replaced, the following lines whose trimmed text
                // starts with "-" are dropped as items of the old list. The first other line ends
                // the skipping and is then processed normally.
                if (removeExistingPathRepos) {
                    if (line.trim().startsWith("-")) {
                        continue;
                    } else {
                        removeExistingPathRepos = false;
                    }
                }
                // Any line containing "path.repo" that does not start with "#" in column 0 is
                // replaced, so an indented "# path.repo" counts too. Example: "path.repo:", "  -
                // /a", "  - /b", "node.name: x" with repoPath "/r" becomes "path.repo: ['/r']",
                // "node.name: x".
                if (line.contains("path.repo") && (!line.startsWith("#"))) {
                    pathRepoExists = true;
                    removeExistingPathRepos = true;
                    line = "path.repo: ['"+ repoPath+"']";
                }
                bw.write(line+"\n");
            }
            // If no such line was found, the setting is appended at the end of the file.
            if (!pathRepoExists) {
                bw.write("path.repo: ['"+ repoPath +"']\n");
            }
            // Closing here flushes the temp file before the swap. The second close in finally does
            // nothing on an already closed BufferedWriter.
            bw.close();
        } catch (IOException e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            // On a read or write error the method returns false before the original file is
            // deleted, so the original is left in place.
            return false;
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException e) {
                logger.error(ExceptionUtils.getStackTrace(e));
            }
            try {
                if (bw != null) bw.close();
            } catch (IOException e) {
                logger.error(ExceptionUtils.getStackTrace(e));
            }
        }
        //Once everything is complete, delete old file and rename tmp file to old file name
        File oldFile = new File(ymlFilepath);
        File newFile = new File(tmpYmlFileName);

	    // If the old file cannot be deleted, the temp file is removed and false is returned.
	    // A failed rename also returns false.
	    if (!oldFile.delete()) {
            System.out.println("Unable to delete the old file " + oldFile);
            logger.error("Unable to delete the old file " + oldFile);
            newFile.delete();
            return false;
        }

        if(!newFile.renameTo(oldFile)){
            System.out.println("Unable to rename new temp file " + newFile.getName() + " to " + oldFile.getName());
            logger.error("Unable to rename new temp file " + newFile.getName() + " to " + oldFile.getName());
            return false;
		}
		
		return true;
	}

    /**
     * Returns APIGatewayBackupAndRestoreManager for the gateway datastore
     *
     * @return
     */
    private static APIGatewayBackupAndRestoreManager getManager() {
        // Built at most once per successful attempt. A failure leaves the field null, and the next
        // call retries.
        if (manager == null) {
            try {

                BeanConfigUtil.initConfigProvider();
                // The path is two levels above the working directory, unnormalized. For example,
                // with working directory /x/a/b it becomes /x/a/b/../.. and the bean file is
                // /x/a/b/../../config/resources/beans/gateway-es-store.xml.
                Path parent = Paths.get("../../").toAbsolutePath();
                // The system property is set before the XML context is created.
                System.setProperty("apigateway.home.uri", parent.toUri().toString());
                logger.debug("Set system property apigateway.home.uri:" + parent.toUri().toString());
                String beanFilePath = parent + File.separator + CONFIG + File.separator + RESOURCES + File.separator + BEANS + File.separator + GATEWAY_DATASTORE_FILE;
                GenericApplicationContext genericApplicationContext = getGenericApplicationContext();
                // The generic context is the parent, so beans in the XML file can refer to the
                // "passman" bean registered there.
                ApplicationContext context = new FileSystemXmlApplicationContext(new String[]{"file:" + beanFilePath}, genericApplicationContext);
                manager = (APIGatewayBackupAndRestoreManager) context.getBean("APIGatewayBackupAndRestoreManager");

            } catch (Exception ex) {
                logger.error(ExceptionUtils.getStackTrace(ex));
                if (APIGatewayUtilityStartup.DEBUG) {
                    System.out.println(ExceptionUtils.getStackTrace(ex));
                } else {
                    System.out.println(ExceptionUtils.getMessage(ex));
                }
            }catch(Error ex){
                logger.error(ExceptionUtils.getStackTrace(ex));
                System.out.println(ExceptionUtils.getStackTrace(ex));
            }
        }

        return manager;
    }

	/**
	 * Returns APIGatewayBackupAndRestoreManager for the analytics datastore
	 *
	 * @return
	 */
	private static APIGatewayBackupAndRestoreManager getAnalyticsDSManager() {
		// Mirrors getManager but loads the analytics datastore bean file and caches the result in
		// its own field. Each of the two contexts gets its own parent context and password
		// manager.
		if (analyticsDSManager == null) {
			try {
				BeanConfigUtil.initConfigProvider();
				Path parent = Paths.get("../../").toAbsolutePath();
				System.setProperty("apigateway.home.uri", parent.toUri().toString());
				logger.debug("Set system property apigateway.home.uri:" + parent.toUri().toString());
				String beanFilePath = parent + File.separator + CONFIG + File.separator + RESOURCES + File.separator + BEANS + File.separator
						+ ANALYTICS_DATASTORE_FILE;
				GenericApplicationContext genericApplicationContext = getGenericApplicationContext();
				ApplicationContext context = new FileSystemXmlApplicationContext(new String[]{"file:" + beanFilePath}, genericApplicationContext);
				analyticsDSManager = (APIGatewayBackupAndRestoreManager) context.getBean("APIGatewayBackupAndRestoreManager");

			} catch (Exception ex) {
				logger.error(ExceptionUtils.getStackTrace(ex));
				if (APIGatewayUtilityStartup.DEBUG) {
					System.out.println(ExceptionUtils.getStackTrace(ex));
				} else {
					System.out.println(ExceptionUtils.getMessage(ex));
				}
			}catch(Error ex){
                logger.error(ExceptionUtils.getStackTrace(ex));
				System.out.println(ExceptionUtils.getStackTrace(ex));
			}
		}
		return analyticsDSManager;
	}

	private static GenericApplicationContext getGenericApplicationContext() throws PasswordManagerException {
		// Without the instance.dir property, the instance directory is four levels above the
		// working directory. The password manager reads its configuration from that directory's
		// config subfolder.
		String instanceDir = System.getProperty("instance.dir", "../../../../");
		GenericApplicationContext genericApplicationContext = new GenericApplicationContext();
		try {

			// Restores the streams saved by the client getter so output during password-manager
			// setup is visible. This depends on original and originalErrorStream having been set
			// first.
			if (!APIGatewayUtilityStartup.DEBUG) {
				System.setOut(original);
				System.setErr(originalErrorStream);
			}

			// The migration driver and the OPM config read the same config directory.
			PassManMigrationDriver driver = new PassManMigrationDriver(new File(instanceDir, "config"));
			PassManConfig config = new OPMConfig(new File(instanceDir, "config")).asPassManConfig();
			IPasswordManager passwordManager = new BackupAndRestorePasswordManager(driver, config);

			// Registered as "passman" with a supplier that always returns this one instance.
			genericApplicationContext.registerBean("passman", IPasswordManager.class, () -> passwordManager,
					new BeanDefinitionCustomizer[0]);

		} finally {
			// Runs even if setup throws, putting the no-op streams back. The client getter's own
			// restore is what brings real output back later.
			if (!APIGatewayUtilityStartup.DEBUG) {
				System.setOut(NOOP_OUTPUT_STREAM);
				System.setErr(NOOP_OUTPUT_STREAM);
			}
		}
		// The refresh runs after the finally block, so when DEBUG is off its output goes to the
		// no-op stream.
		genericApplicationContext.refresh();
		return genericApplicationContext;
	}


	/**
	 * Returns ElasticsearchClient
	 *
	 * @return
	 */
	public static ElasticsearchClient getElasticSearchClient () {
		// Returns whatever client is cached without creating one. The result is null until
		// getESClient has succeeded.
		return elasticSearchClient;
	}

	/**
	 * Returns ElasticsearchClient
	 *
	 * @return
	 */
	public static ElasticsearchClient getESClient() {

		// Saves the real streams into the shared static fields before silencing them.
		// getGenericApplicationContext reads these fields.
		if (!APIGatewayUtilityStartup.DEBUG) {
			original = System.out;
			originalErrorStream = System.err;

			System.setOut(NOOP_OUTPUT_STREAM);
			System.setErr(NOOP_OUTPUT_STREAM);
		}

		try {
			APIGatewayBackupAndRestoreManager backupAndRestoreManager = getManager();
			if (backupAndRestoreManager != null) {
				elasticSearchClient = backupAndRestoreManager.getEsClient();
			}
		} catch (Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
			if (APIGatewayUtilityStartup.DEBUG) {
				System.out.println(ExceptionUtils.getStackTrace(e));
			} else {
				System.out.println(e.getMessage());
			}
		}

		try {
			// A fixed two-second pause runs before output is restored, whether or not a client was
			// obtained. An interrupt just ends the pause early.
			Thread.sleep(2000L);
		} catch (InterruptedException ignore) {
		}
		if (!APIGatewayUtilityStartup.DEBUG) {
			System.setOut(original);
			System.setErr(originalErrorStream);
		}
		// A null client here ends the process with status 1.
		if (elasticSearchClient != null) {
			logger.debug("Elastic search client is created.");
			return elasticSearchClient;
		} else {
			logger.error(
					"Error while creating elastic search client. Please check whether elasticsearch instance is running.");
			System.out.println("\n Please check whether elasticsearch instance is running?");
			System.exit(1);
		}
		return null;
	}

	/**
	 * Returns AnalyticsDataStoreClient
	 *
	 * @return
	 */
	public static AnalyticsDataStoreClient getAnalyticsDSClient() {
		// Works like getESClient but for the analytics manager, and it shares the same
		// saved-stream fields.
		if (!APIGatewayUtilityStartup.DEBUG) {
			original = System.out;
			originalErrorStream = System.err;

			System.setOut(NOOP_OUTPUT_STREAM);
			System.setErr(NOOP_OUTPUT_STREAM);
		}

		try {
			APIGatewayBackupAndRestoreManager backupAndRestoreManager = getAnalyticsDSManager();
			if (backupAndRestoreManager != null) {
				analyticsDSClient = backupAndRestoreManager.getAnalyticsDSClient();
			}
		} catch (Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
			if (APIGatewayUtilityStartup.DEBUG) {
				System.out.println(ExceptionUtils.getStackTrace(e));
			} else {
				System.out.println(e.getMessage());
			}
		}

		try {
			Thread.sleep(2000L);
		} catch (InterruptedException ignore) {
		}

		if (!APIGatewayUtilityStartup.DEBUG) {
			System.setOut(original);
			System.setErr(originalErrorStream);
		}

		if (analyticsDSClient != null) {
			logger.debug("AnalyticsDataStoreClient is created.");
			return analyticsDSClient;
		} else {
			logger.error(
					"Error while creating AnalyticsDataStoreClient. Please check whether AnalyticsDataStore is running.");
			System.out.println("\n Please check whether AnalyticsDataStore is running?");
			System.exit(1);
		}
		return null;
	}

	/**
	 * Validates the given path
	 * @param path
	 * @return
	 */
	public static boolean validateFileLocation(String path) {
		// Only paths ending in ".log" (case-sensitive) are checked. A null path or any other path
		// prints the extension message and returns false.
		if (null != path && path.endsWith(".log")) {
			// Silences System.out while the validator runs.
			PrintStream printStreamOriginal = System.out;
			System.setOut(new PrintStream(new OutputStream() {
				public void write(int b) {
				}
			}));
			try {
				File file=new File(path);
				// The validator is built for the system type derived from os.name, and the path is
				// checked against its own parent directory. The return value is ignored, so only a
				// thrown exception counts as a failure.
				SAGCustomValidator sv = new SAGCustomValidator(ESAPIConfigurator.SystemType.getFromString(System.getProperty("os.name")).toString());
				sv.getValidFilePathLocalOS(path, file.getParent());
			} catch (Exception e) {
				// System.out is restored before printing so the failure message is visible.
				System.setOut(printStreamOriginal);
				System.out.println("Security check failed for given logFileLocation. \nError Message: " +  e.getMessage());
				return false;
			}
			System.setOut(printStreamOriginal);
			return true;
		} else {
			System.out.println("-logFileLocation must have .log extension");
		}
		return false;
	}

	public static void checkDebugFlag(Map<String, String> cmdArgs){
        String debug = cmdArgs.get(DEBUG_FLAG);
        // Only "true" or "false", in any case, under the key "-debug" changes DEBUG. A missing key
        // or any other value leaves it as it was.
        if("true".equalsIgnoreCase(debug) || "false".equalsIgnoreCase(debug)){
            APIGatewayUtilityStartup.DEBUG = Boolean.parseBoolean(debug);
        }
    }

	public static boolean checkStrContainsUpperCase(String str) {
		int count = 0;
		// Example: "abC" returns true and "" returns false. A null string throws
		// NullPointerException.
		for (char c : str.toCharArray()) {
			if (Character.isUpperCase(c)) {
				count++;
			}
		}
		return (count > 0);
	}

	public static String getGatewayIndices(String tenantName) {
		String indices = GATEWAY;
		// Example: "t1" gives "gateway_t1_*", while null or "" gives "gateway_default_*". The
		// tenant name is inserted unchanged.
		if (tenantName != null && !tenantName.isEmpty()) {
			indices = indices + tenantName + "_" + "*";
		} else {

			// setting default tenant name
			indices = indices + "default" + "_" + "*";
		}
		return indices;
	}

	public static String getTenantNameFromConfig() {
		Path parent = Paths.get("../../").toAbsolutePath();
		// Resolved from two levels above the working directory. FileReader decodes with the
		// platform default charset, not the gateway charset used elsewhere.
		Path path = Paths.get(parent.toString(), CONFIG, RESOURCES, "elasticsearch", "config.properties");
		String tenantId = null;
		try (Reader reader = new FileReader(path.toFile())) {
			Properties properties = new Properties();
			properties.load(reader);
			// Any failure while reading is swallowed. A missing file or an absent property both
			// yield null, which getGatewayIndices turns into the default tenant.
			tenantId = properties.getProperty("pg.gateway.elasticsearch.tenantId");
		} catch (Exception e) {
		}
		return tenantId;
	}
}
