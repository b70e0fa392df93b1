/*
 * Reads migration settings from the JSON config file and offers helpers for checking the workflow
 * type and getting the local host name. Each threshold getter rereads and reparses the whole file
 * on every call, looks up its key with getString and parses the text as an int. It falls back to a
 * built-in default only when the value is present but blank.
 */
package com.zallador.apigateway.is.migration;

import com.zallador.apigateway.is.migration.model.MigrationWorkFlowType;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class MigrationUtility {
	/**
	 * Keys looked up in the config JSON by the getters below.
	 */
	public static final String CPU_THRESHOLD = "cpu_threshold";
	public static final String MEMORY_THRESHOLD = "memory_threshold";
	public static final String MAX_ES_DATA_SIZE = "max_es_data_size";
	public static final String MAX_ES_INDEX_DATA_SIZE = "max_es_index_data_size";

	private MigrationUtility() {}
	
	/**
	 * True only for the two core workflow types; null or any other type gives false.
	 */
	public static boolean isCore(MigrationWorkFlowType migrationWorkFlow) {
		return MigrationWorkFlowType.CORE_SOURCE == migrationWorkFlow || MigrationWorkFlowType.CORE_TARGET == migrationWorkFlow;
	} 
	
	/**
	 * A missing key makes getString throw JSONException. Text that is not a plain integer, such as
	 * "80%", makes parseInt throw NumberFormatException. For example, "90" gives 90 and "  " keeps
	 * 80.
	 */
	public static int getCPUThresholdFromConfig(){
		int defaultThreshold = 80;
		JSONObject jsonObject = MigrationUtility.getMigrationConfiguration();
		String threshold = jsonObject.getString(CPU_THRESHOLD);
		if(StringUtils.isNotBlank(threshold)){
			defaultThreshold = Integer.parseInt(threshold);// default threshold values is 80 percentage
		}
		return defaultThreshold;
	}
	
	public static int getMemoryThresholdFromConfig(){
		int defaultThreshold = 80;
		JSONObject jsonObject = MigrationUtility.getMigrationConfiguration();
		String threshold = jsonObject.getString(MEMORY_THRESHOLD);
		if(StringUtils.isNotBlank(threshold)){
			defaultThreshold = Integer.parseInt(threshold);// default threshold values is 80 percentage
		}
		return defaultThreshold;
	}
	
	/**
	 * Follows the same pattern with a default of 500.
	 */
	public static int getMaxESMemoryFromConfig(){
		int defaultThreshold = 500;
		JSONObject jsonObject = MigrationUtility.getMigrationConfiguration();
		String threshold = jsonObject.getString(MAX_ES_DATA_SIZE);
		if(StringUtils.isNotBlank(threshold)){
			defaultThreshold = Integer.parseInt(threshold);
		}
		return defaultThreshold;
	}
	
	
	/**
	 * Follows the same pattern with a default of 100.
	 */
	public static int getESIndexMaxDataSize(){
		int defaultThreshold = 100;
		JSONObject jsonObject = MigrationUtility.getMigrationConfiguration();
		String threshold = jsonObject.getString(MAX_ES_INDEX_DATA_SIZE);
		if(StringUtils.isNotBlank(threshold)){
			defaultThreshold = Integer.parseInt(threshold);
		}
		return defaultThreshold;
	}
	
	/**
	 * A missing or unreadable file makes getFileContent throw UncheckedIOException. The JSONObject
	 * constructor throws on empty text.
	 */
	public static JSONObject getMigrationConfiguration() {
		String fileContent = getFileContent(MigrationConfigurations.MIGRATION_CONFIG_PATH);
		// The text must hold a JSON object; a top-level array also fails.
		return new JSONObject(fileContent);
	}

	/**
	 * Each line gets a newline appended, so CRLF endings become LF and a non-empty file's text
	 * always ends with a newline, while an empty file gives an empty string. FileReader decodes
	 * with the platform default charset.
	 */
	public static String getFileContent(Path filePath) {
		String line = null;
		StringBuilder builder = new StringBuilder();
		try (BufferedReader buffer = new BufferedReader(new FileReader(filePath.toFile()))) {
			while ((line = buffer.readLine()) != null) {
				builder.append(line).append("\n");
				
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to read file " + filePath, e);
		}
		
		return builder.toString(); 
	}
	
	/**
	 * Throws UnknownHostException when the local host name cannot be resolved to an address.
	 */
	public static String getHostname() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostName();
	}
	
}
