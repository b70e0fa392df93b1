/*
 * Merges settings from the backed-up elasticsearch.yml into the current one in the destination's
 * EventDataStore config. execute requires both files and first copies the current file into the
 * MigrationBkp tree. It parses both files with SnakeYAML through loadDefaultESConfig, adds the
 * backup keys the current map lacks, and dumps the merged map over the current file. Values
 * already in the current file win, and the two discovery settings are never carried over.
 * IOExceptions are recorded as failure in StatusTracker; otherwise success is set.
 */
package com.zallador.apigateway.migration.handlers;

import com.zallador.apigateway.core.utils.SystemInfo;
import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.reports.StatusTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.Yaml;

public class ESConfHandler extends Handler {
	static Logger logger = LogManager.getLogger(ESConfHandler.class);
	private boolean handlerEnabled;
	private List<String> dependentFiles;

	@Override
	public boolean isHandlerEnabled() {
		return handlerEnabled;
	}

	@Override
	public void setHandlerEnabled(boolean handlerEnabled) {
		this.handlerEnabled = handlerEnabled;

	}

	@Override
	public List<String> getDependentFiles() {
		return dependentFiles;
	}

	@Override
	public void setDependentFiles(List<String> dependentFiles) {
		this.dependentFiles = dependentFiles;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> loadDefaultESConfig(File configFile) throws IOException {
		Map<String, Object> esargs = null;

		Yaml yaml = new Yaml();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(configFile);
			Object result = yaml.load(fis);

			if (result instanceof java.util.Map) {
				esargs = (Map<String, Object>) result;
			} else {
				throw new IOException("Error reading Elasticsearch config file " + configFile);
			}
		} finally {
			// The stream is closed whether parsing succeeds or throws.
			if (fis != null) {
				fis.close();
			}
		}

		return esargs;
	}

	// Merges the settings from the backup elasticsearch.yml into the current one.
	@SuppressWarnings("unchecked")
	@Override
	public void execute(final StatusTracker status, final MigrationContext context) throws IOException {

		try {
			String bkp = context.getIsSourceBkp() + SystemInfo.getESDir() + File.separator + "config" + File.separator
					+ "elasticsearch.yml";
			String org = context.getIsDestLoc() + File.separator + ".." + File.separator + "EventDataStore"
					+ File.separator + "config" + File.separator + "elasticsearch.yml";
			String destBkp = context.getIsDestLoc() + File.separator + ".." + File.separator + "MigrationBkp"
					+ SystemInfo.getESDir() + File.separator + "config" + File.separator + "elasticsearch.yml";
			File bkpFile = new File(bkp);
			File orgFile = new File(org);
			
			// Both files are needed: the backup supplies keys, and the current file is both the
			// merge base and the write target.
			if(!bkpFile.exists() || !orgFile.exists()) {
				status.setSuccess(false);
				status.setCauseOfFailure("Mandatory elasticsearch.yml file is missing. Check both in bkp and source folder.");
				logger.error("Mandatory elasticsearch.yml file is missing. Check both in bkp and source folder.");
				return;
			}

			// The unmodified current file is saved here because it is overwritten below.
			copyFiles(orgFile, destBkp, status);

			Map<String, Object> bkpProperty = loadDefaultESConfig(bkpFile);
			Map<String, Object> orgProperty = loadDefaultESConfig(orgFile);

			if (bkpProperty != null && orgProperty != null) {

				if (!bkpProperty.isEmpty()) {
					for (Map.Entry<String, Object> val : bkpProperty.entrySet()) {
						String key = val.getKey();
						// Example: backup {cluster.name: a, http.port: 9240} and current
						// {cluster.name: b} give {cluster.name: b, http.port: 9240}.
						if (!orgProperty.containsKey(key)
								&& !("discovery.zen.ping.unicast.hosts").equals(key)
								&& !("discovery.zen.minimum_master_nodes").equals(key)) {
							orgProperty.put(key, val.getValue());
						}
					}
					// The file is rewritten whole from the merged map, so YAML comments and the
					// original formatting are not kept.
					try (OutputStreamWriter char_output = new OutputStreamWriter(new FileOutputStream(orgFile),StandardCharsets.UTF_8)) {
						Yaml yaml = new Yaml();
						yaml.dump(orgProperty, char_output);
					}
				}
			}

		} catch (IOException e) {
			status.setSuccess(false);
			status.setCauseOfFailure("Exception occurred in ES conf migration handler: " + e.getMessage());
			logger.error("Exception occurred in ES conf migration handler: ", e);
			return;
		}
		status.setSuccess(true);
	}

	/**
	 * Copies one file to destLocation after creating its parent directories; an existing target is
	 * truncated and replaced, in 1024-byte chunks.
	 */
	public void copyFiles(final File sourceLocation, final String destLocation, StatusTracker status)
			throws IOException {

		File targetFolder = new File(destLocation);
		// mkdirs also returns false when the directories already exist, so this is only traced.
		if (!targetFolder.getParentFile().mkdirs()) {
			logger.trace(
					"Creating the parent directory failed: " + targetFolder.getAbsolutePath());
		}

		try (InputStream in = new FileInputStream(sourceLocation);
				OutputStream out = new FileOutputStream(targetFolder, false)) {
			logger.trace("Copied: " + targetFolder);
			// Copy the bits from input stream to output stream
			byte[] buf = new byte[1024];
			int len;
			do {
				len = in.read(buf);
				if (len > 0) {
					out.write(buf, 0, len);
				}
			} while (len > 0);
		}
	}

}
