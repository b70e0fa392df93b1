/*
 * Carries the <props> block of the backed-up gateway-datastore.xml bean file into the
 * destination's gateway-es-store.xml, using plain line edits rather than XML parsing. execute
 * first saves the current destination file under MigrationBkp. identifyTheChange then collects the
 * backup's props lines. transferTheChange calls clearLines to blank the destination's own props
 * lines and inserts the collected lines right after the first constructor-arg index="1" line. A
 * missing backup file or any exception records failure in StatusTracker; otherwise success is set.
 */
package com.zallador.apigateway.migration.handlers;

import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.reports.StatusTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ESInfoBeanHandler extends Handler{
	static Logger logger = LogManager.getLogger(ESInfoBeanHandler.class);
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
	public void execute(final StatusTracker status, final MigrationContext context) throws Exception {
		try {
			// The backup file lives under the source instance, while the destination file is
			// resolved from the package location, and the two files have different names.
			String bkp = context.getIsSourceBkp() + File.separator + "IntegrationServer" + File.separator
					+ "instances" + File.separator + context.getSrcInstanceName() + File.separator + "packages"
					+ File.separator + "WmAPIGateway" + File.separator + "config" + File.separator + "resources"
					+ File.separator + "beans" + File.separator + "gateway-datastore.xml";

			String src = context.getPkgDestLoc() + File.separator + "config" + File.separator + "resources"
					+ File.separator + "beans" + File.separator + "gateway-es-store.xml";

			String srcBkp = context.getIsDestLoc() + File.separator + ".." + File.separator + "MigrationBkp"
					+ File.separator + "instances" + File.separator + context.getDestInstanceName() + File.separator
					+ "packages" + File.separator + "WmAPIGateway" + File.separator + "config" + File.separator
					+ "resources" + File.separator + "beans" + File.separator + "gateway-es-store.xml";

			File bkpLoc = new File(bkp);
			File srcFile = new File(src);

			if (!bkpLoc.exists() || !bkpLoc.isFile()) {
				status.setSuccess(false);
				status.setCauseOfFailure("Please check whether following file exist: \n" + bkp);
				return;
			} else {
				// Without a destination file nothing is saved here; if the backup had props lines,
				// transferTheChange then throws on reading the file and the catch records failure.
				if (srcFile.exists()) {
					logger.info("Taking the backup of orginal src file before doing opertaion.");
					copyFiles(new File(src), srcBkp, status);
				}
				status.addConsoleLog("Performing the migration.");
				List<String> contentChange = identifyTheChange(bkpLoc);
				transferTheChange(srcFile, contentChange);
			}
		} catch (Exception e) {
			status.setSuccess(false);
			status.setCauseOfFailure("Exception occurred while performing ES Bean migration: " + e.getMessage());
			logger.error("Exception occurred while performing ES Bean migration: ", e);
			return;
		}
		status.setSuccess(true);
	}

	/**
	 * Does nothing when content is null or empty, leaving the destination untouched.
	 */
	private void transferTheChange(File src, List<String> content) throws IOException {
		if (content != null) {
			if (!content.isEmpty()) {
				// clearLines writes the file, and the next line reads it back, so the insertion
				// works on the blanked version.
				clearLines(src);
				List<String> lines = Files.readAllLines(src.toPath(), StandardCharsets.UTF_8);
				int replaceLine = 0;
				for (int i = 0; i < lines.size(); i++) {
					String line = lines.get(i);
					// Only the first matching line is used as the insertion anchor.
					if (line.contains("<constructor-arg index=\"1\">")) {
						replaceLine = i;
						break;
					}
				}
				// Index 0 also means "not found", so a match on the very first line inserts
				// nothing, though the blanked file is still written.
				if (replaceLine > 0) {
					for (String line : content) {
						replaceLine++;
						// Example: a match at index 5 with three captured lines puts them at
						// indexes 6, 7 and 8 and shifts the original following lines down.
						lines.add(replaceLine, line);
					}
				}
				Files.write(src.toPath(), lines, StandardCharsets.UTF_8);
			}
		}
	}

	/**
	 * Replaces every line from a <props> line through its </props> line, inclusive, with an empty
	 * string, so the line count and the positions of other lines stay the same. Several blocks are
	 * all blanked, and a line holding both tags is blanked alone. A <props> with no closing tag
	 * blanks to the end of the file.
	 */
	private void clearLines(File src) throws IOException {
		List<String> lines = Files.readAllLines(src.toPath(), StandardCharsets.UTF_8);
		boolean replaceLine = false;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (line.contains("<props>")) {
				replaceLine = true;
			}
			if (replaceLine) {
				lines.set(i, "");
			}
			if (line.contains("</props>")) {
				replaceLine = false;
			}
		}
		Files.write(src.toPath(), lines, StandardCharsets.UTF_8);
	}

	/**
	 * Matches clearLines: returns the lines from each <props> line through its </props> line,
	 * inclusive and in order, across all blocks. An empty list means the file had no <props> line.
	 */
	private List<String> identifyTheChange(File bkp) throws IOException {
		List<String> data = new ArrayList<>();
		List<String> lines = Files.readAllLines(bkp.toPath(), StandardCharsets.UTF_8);
		boolean captureLine = false;
		for (String line : lines) {
			if (line.contains("<props>")) {
				captureLine = true;
			}
			if (captureLine) {
				data.add(line);
			}
			if (line.contains("</props>")) {
				captureLine = false;
			}
		}
		return data;
	}

	@Override
	public List<String> getDependentFiles() {
		return dependentFiles;
	}

	/**
	 * Copies one file to destLocation after creating its parent directories; an existing target is
	 * truncated and overwritten, in 1024-byte chunks.
	 */
	public void copyFiles(final File sourceLocation, final String destLocation, StatusTracker status)
			throws IOException {

		File targetFolder = new File(destLocation);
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

	@Override
	public void setDependentFiles(List<String> dependentFiles) {
		this.dependentFiles = dependentFiles;
	}


}
