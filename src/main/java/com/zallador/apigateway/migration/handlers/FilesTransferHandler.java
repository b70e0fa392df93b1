/*
 * Copies each configured file from the source backup root into the destination installation, first
 * saving any existing destination file under a MigrationBkp folder beside it. For each entry,
 * execute resolves three paths from MigrationContext and substitutes the instance-name
 * placeholder. It then calls copyFiles twice: to save, then to overwrite. The first missing or
 * non-regular backup file, or any exception, stops the loop and records failure in StatusTracker;
 * success is set only after every entry is processed.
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
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilesTransferHandler extends Handler{
	static Logger logger = LogManager.getLogger(FilesTransferHandler.class);
	private boolean handlerEnabled;
	private List<String> dependentFiles;
	private List<String> filesToBeCopied;
	/**
	 * Placeholder in an entry; backup paths get the source instance name and destination paths get
	 * the destination instance name.
	 */
	private String INSTANCE_NAME = "{instance_name}";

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
			if (filesToBeCopied != null) {
				if (!filesToBeCopied.isEmpty()) {
					for (String dir : filesToBeCopied) {
						// Both separator styles are normalized, so entries work on either
						// operating system.
						dir = dir.replace("\\", File.separator);
						dir = dir.replace("/", File.separator);
						logger.info("Trying to copy file: " + dir + " from bkp to src.");
						String bkp = context.getIsSourceBkp() + File.separator + dir;
						bkp = bkp.replace(INSTANCE_NAME, context.getSrcInstanceName());

						File bkpLoc = new File(bkp);
						// Resolved against the parent of the destination location: destination
						// "/opt/is" and entry "common/conf/a.cnf" give
						// "/opt/is/../common/conf/a.cnf".
						String src = context.getIsDestLoc() + File.separator + ".." + File.separator + dir;
						src = src.replace(INSTANCE_NAME, context.getDestInstanceName());
						String srcBkp = context.getIsDestLoc() + File.separator + ".." + File.separator + "MigrationBkp"
								+ File.separator + dir;
						srcBkp = srcBkp.replace(INSTANCE_NAME, context.getDestInstanceName());

						// Files copied for earlier entries stay in place; the remaining entries
						// are skipped.
						if (!bkpLoc.exists() || !bkpLoc.isFile()) {
							status.setSuccess(false);
							status.setCauseOfFailure("Please check whether following file exist: \n" + bkp);
							return;
						} else {
							if (new File(src).exists()) {
								logger.info("Taking the backup of orginal src file before doing opertaion.");
								// Must come before the next copy, which truncates the destination
								// file.
								copyFiles(new File(src), srcBkp, status);
							}
							logger.info("Performing the migration.");
							copyFiles(bkpLoc, src, status);
						}
					}
				}
			}
		} catch (Exception e) {
			// Only the exception message is kept in the status; nothing is logged here.
			status.setSuccess(false);
			status.setCauseOfFailure("Exception occurred while copying files from bkp to source: " + e.getMessage());
			return;
		}
		status.setSuccess(true);
	}

	@Override
	public List<String> getDependentFiles() {
		return dependentFiles;
	}

	public List<String> getFilesToBeCopied() {
		return filesToBeCopied;
	}

	public void setFilesToBeCopied(List<String> filesToBeCopied) {
		this.filesToBeCopied = filesToBeCopied;
	}

	/**
	 * Copies one file to destLocation after creating its parent directories; an existing target is
	 * truncated and replaced.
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
			// A 2500-byte file is written as 1024, 1024 and 452 bytes; read then returns -1 and
			// the loop stops.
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
