package com.zallador.apigateway.utility.command.restore.processor;

import com.zallador.apigateway.utility.command.CommandLineTasksUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * 
 * Provides a mechanism to copy the Search Guard related configurations from the backed up elasticsearch.yml file to the system installed version 
 * of elasticsearch.yml file, while restoring the backed up file.
 *
 */
public class ElasticSearchConfigurationFileRestoreProcessor implements IFileRestoreProcessor {

	private static final Logger LOGGER = Logger.getLogger(ElasticSearchConfigurationFileRestoreProcessor.class);
	/**
	 * Read once when the class loads, so a debug level changed later is not picked up by this
	 * class.
	 */
	private static final boolean IS_DEBUG = LOGGER.isDebugEnabled();

	/**
	 * Copies the Search Guard related configurations from the backed up elasticsearch.yml file to the existing version of the elasticsearch.yml
	 * file on the system.
	 */
	@Override
	public void processFile(File sagInstallDir, File extractedBackupDir, Set<String> filesToSkip) {
		if(IS_DEBUG){
			LOGGER.debug("Starting the processing of elasticsearch.yml file to copy the search guard configurations....");
		}
		
		File installedESYmlConfigFile = new File(sagInstallDir, CommandLineTasksUtility.getESConfLocation());
		File backupESYmlConfigFile = new File(extractedBackupDir, CommandLineTasksUtility.getESConfLocation());
		
		// Without a backup copy there is nothing to merge, and neither file is touched.
		if (!backupESYmlConfigFile.exists()) {
			if(IS_DEBUG){
				LOGGER.debug("elasticsearch.yml file is not available in the backup. Hence it will not be processed.");
			}
			return;
		}
		// A missing installed file raises FileNotFoundException, an IOException, which is logged
		// below; the backup file is then left unchanged and the restore continues.
		try (FileInputStream installedFis = new FileInputStream(installedESYmlConfigFile);FileInputStream backupFis = new FileInputStream(backupESYmlConfigFile)) {
			
			Map<String,Object> installedEsConfig = parseYamlFile(installedESYmlConfigFile, installedFis);
			// Both files must be fully parsed before the writer below is opened, because opening a
			// FileOutputStream truncates the backup file.
			Map<String, Object> backupEsConfig = parseYamlFile(backupESYmlConfigFile, backupFis);
			//copy the search guard related properties
			copySearchGuardProperties(installedEsConfig, backupEsConfig);
			//write the merged configuration properties to the backup yml file, which is restored afterwards
			try(OutputStreamWriter writer= new OutputStreamWriter(new FileOutputStream(backupESYmlConfigFile), StandardCharsets.UTF_8)){
				Yaml yaml = new Yaml();
				// The installed settings replace everything in the backup file; the backup
				// contributes only the searchguard.* keys the installed file lacks.
				yaml.dump(installedEsConfig, writer);
			}
		} catch (IOException e) {
			LOGGER.error("Error occurred while parsing the elasticsearch.yaml file", e);
		}

	}
	
	/**
	 * Copies the Search Guard properties from the backed up elasticsearch.yml file to the existing version of the elasticsearch.yml file on the system.
	 * The properties which begin with a "searchguard." text are considered as the Search Guard related properties.
	 * @param installedEsConfig Configuration properties of the installed version of the elasticsearch.yml file.
	 * @param backupEsConfig Configuration properties of the backup version of the elasticsearch.yml file.
	 */
	private void copySearchGuardProperties(Map<String, Object> installedEsConfig, Map<String, Object> backupEsConfig){
		String configKey;
		for(Map.Entry<String, Object> entry : backupEsConfig.entrySet()){
			configKey = entry.getKey();
			// Only top-level keys are compared, so a nested "searchguard:" mapping is not matched,
			// and installed values win when both files have the key.
			if(configKey.startsWith("searchguard.") && !installedEsConfig.containsKey(configKey)){
				installedEsConfig.put(configKey, entry.getValue());
			}
		}
	}
	
	/**
	 * Parses the provided elasticsearch YAML configuration file.
	 * @param yamlConfigFile The configuration file, used for logging.
	 * @param fileInputStream The stream to read the configuration from.
	 * @return The configuration properties read from the file.
	 */
	private Map<String, Object> parseYamlFile(File yamlConfigFile, FileInputStream fileInputStream){
		// SafeConstructor limits loading to standard YAML maps, lists and scalars rather than
		// arbitrary Java types.
		Yaml esYaml = new Yaml(new SafeConstructor());
		Object installedContents = esYaml.load(fileInputStream);

		// An empty file, or one holding only comments, has no properties.
		if (installedContents == null) {
			return new HashMap<String, Object>();
		}

		// Content that is not a top-level mapping throws an unchecked exception, which the
		// IOException handler in processFile does not catch.
		if (!(installedContents instanceof Map)) {
			LOGGER.error("Cannot read the elasticsearch.yml file contents from the installed location " + yamlConfigFile.getAbsolutePath());
			throw new RuntimeException();
		} 
		
		// Keys are not checked; a non-string top-level key fails with ClassCastException when the
		// entries are iterated.
		@SuppressWarnings("unchecked")
		Map<String, Object> esConfig = (Map<String, Object>) installedContents;
		return esConfig;
	}

}
