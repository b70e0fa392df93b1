/*
 * Exports a subset of the API gateway platform configuration to a YAML file. process validates the
 * options, then getConfigDetails fetches the administration settings over HTTP with Basic
 * authentication. If the call does not return 200 or the body does not parse, nothing is written.
 * Otherwise only the entries under "apigw" whose keys are in supportedConfigs are copied into a
 * new map under the same "apigw" key. That map is written as YAML to the file path.
 */
package com.zallador.apigateway.utility.processor;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.zallador.apigateway.utility.util.BackupAndRestoreUtil;
import com.zallador.pg.common.FileUtil;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExportPlatformConfigProcessor implements IProcessor {

	public final static String PLATFORM_CONFIG = "platformConfiguration";
	public final static String USER_NAME = "-username";
	public final static String URL = "-url";
	public final static String DIR = "-filePath";
	public static String PASSWORD = "-password";
	public static String FILE_NAME = "/platform-config.yml";
	private static String ADMINISTRATION_URL = "/rest/apigateway/administration";
	/**
	 * Read once, when the class loads, from the environment variable named "password". It is used
	 * only when no -password option was given.
	 */
	private static String ENV_PASSWORD = System.getenv("password");
	/**
	 * Whitelist of keys copied from the "apigw" section; any other key the server returns is left
	 * out of the exported file.
	 */
	private static List<String> supportedConfigs = new ArrayList<>();
	private static final String APIGW_CONFIG = "apigw";

	static {
		supportedConfigs.add("elasticsearch");
		supportedConfigs.add("kibana");
		supportedConfigs.add("cluster");
		supportedConfigs.add("filebeat");
	}

	static Logger logger = LogManager.getLogger(ExportPlatformConfigProcessor.class);

	@Override
	public void process(String[] args) {

		// The first two entries of args are the command words and are skipped, so args must hold
		// at least two entries or subList throws.
		HashMap<String, String> cmdArgs = BackupAndRestoreUtil
				.validateAndFetchCommandArgsMap(Arrays.asList(args).subList(2, args.length));

		if (!validate(cmdArgs)) {
			logger.error("Unable to process export configuration due to invalid arguments");
			// Ends the JVM with status 1, so the export is not attempted when a mandatory option
			// is missing.
			System.exit(1);
		}

		try {
			String configDetails = getConfigDetails(cmdArgs);
			if (configDetails == null) {
				System.out.println("No configurations to export");
				return;
			}

			Map config = null;
			YAMLMapper mapper = new YAMLMapper();
			try {
				// A JsonParseException is reported but not rethrown. config stays null, so the
				// check below prints "No configurations to export" as well.
				config = mapper.readValue(configDetails, Map.class);
			} catch (JsonParseException jsonParseException) {
				System.out.println("Backup failed. Error Message: " + jsonParseException);
				logger.error(ExceptionUtils.getStackTrace(jsonParseException));
			}

			if (config == null) {
				System.out.println("No configurations to export");
				return;
			}

			Map apigwConfig = (Map) config.get(APIGW_CONFIG);

			Map newMap = new HashMap();
			Map configToWrite = new HashMap();

			// For example, if the server returns apigw with elasticsearch, kibana and some other
			// key, only elasticsearch and kibana are written. Keys whose value is null are
			// skipped.
			for (String configName : supportedConfigs) {
				Object configFromSystem = apigwConfig.get(configName);
				if (configFromSystem != null) {
					configToWrite.put(configName, configFromSystem);
				}
			}
			newMap.put(APIGW_CONFIG, configToWrite);
			// FILE_NAME starts with a slash, so -filePath /tmp/backup produces
			// /tmp/backup/platform-config.yml.
			FileUtil.writeToFile(cmdArgs.get(DIR) + FILE_NAME, mapper.writeValueAsString(newMap));

			System.out.println("Backup process completed successfully.");
		} catch (Exception e) {
			System.out.println("Backup failed. Error Message: " + e.getMessage());
			logger.error(ExceptionUtils.getStackTrace(e));
		}
	}

	private String getConfigDetails(HashMap<String, String> cmdArgs) {

		// The password is taken from the -password option, then from the environment variable,
		// then from an interactive prompt. The chosen value is stored back into cmdArgs, which is
		// the same map process passed in.
		if (cmdArgs.get(PASSWORD) == null || cmdArgs.get(PASSWORD).isEmpty()) {
			if (ENV_PASSWORD != null && !ENV_PASSWORD.isEmpty())
				cmdArgs.put(PASSWORD, ENV_PASSWORD);
			else
				cmdArgs.put(PASSWORD, readPasswordFromConsole());
		}

		BufferedReader in = null;
		try {
			URL url = new URL(cmdArgs.get(URL) + ADMINISTRATION_URL);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");

			// Builds the Basic credential by Base64-encoding "username:password" in UTF-8.
			String encoding = Base64.getEncoder().encodeToString(
					(cmdArgs.get(USER_NAME) + ":" + cmdArgs.get(PASSWORD))
							.getBytes("UTF-8"));
			con.setRequestProperty("Authorization", "Basic " + encoding);
			con.setRequestProperty("accept", "application/json");
			int responseCode = con.getResponseCode();
			logger.info("GET Response Code : " + responseCode);
			if (responseCode == HttpURLConnection.HTTP_OK) {
				in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String inputLine;
				StringBuffer response = new StringBuffer();
				// readLine drops the line terminators, so the returned body is the response lines
				// joined with no separators.
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
				return response.toString();
			} else {
				logger.error("Unable to read config from given url. Response code: " + responseCode
						+ ", Response Message: " + con.getResponseMessage());
				System.out
						.println("Unable to read configuration from given url. Error Message: " + con.getResponseMessage());
			}
		} catch (IOException e) {
			logger.error(ExceptionUtils.getStackTrace(e));
			System.out.println("Error occurred during get request. Error Message: " + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error(ExceptionUtils.getStackTrace(e));
				}
			}
		}
		// Reached on a non-200 response or an IOException. Both have already been reported, and
		// the caller treats null as nothing to export.
		return null;
	}

	private String readPasswordFromConsole() {
		Console cnsl = null;
		cnsl = System.console();
		// System.console returns null when the JVM has no interactive console, for example when
		// input is redirected. The tool then exits with status 1 instead of prompting.
		if (cnsl == null) {
			System.out.println("No console available");
			System.exit(1);
		}
		char[] ch = cnsl.readPassword("%s", "Enter password : ");
		String pass = String.valueOf(ch);
		return pass;
	}

	/**
	 * Only url, filePath and username are checked here; the password is supplied later by
	 * getConfigDetails.
	 */
	private boolean validate(HashMap<String, String> cmdArgs) {
		// Validate mandatory parameters
		if (cmdArgs.get(URL) == null || cmdArgs.get(URL).isEmpty()) {
			System.out.println("Error: Url is mandatory");
			return false;
		}

		if (cmdArgs.get(DIR) == null || cmdArgs.get(DIR).isEmpty()) {
			System.out.println("Error: File path is mandatory");
			return false;
		}

		if (cmdArgs.get(USER_NAME) == null || cmdArgs.get(USER_NAME).isEmpty()) {
			System.out.println("Error: Username is mandatory");
			return false;
		}

		return true;
	}

}
