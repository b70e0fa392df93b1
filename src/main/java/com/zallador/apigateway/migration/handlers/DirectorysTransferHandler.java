/*
 * Copies each configured directory tree from the source backup root into the destination
 * installation. Before that, it saves any existing destination tree under a MigrationBkp folder
 * beside it. For each entry, execute builds three paths from MigrationContext (backup, destination
 * and destination backup) and substitutes the instance-name placeholder. It then calls the
 * recursive copyDirectory twice: first to save the destination, then to overwrite it. The first
 * missing backup directory or any exception stops the loop and records failure in StatusTracker;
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

public class DirectorysTransferHandler extends Handler{
	static Logger logger = LogManager.getLogger(DirectorysTransferHandler.class);
	private boolean handlerEnabled;
	private List<String> dependentFiles;
	private List<String> directoriesToBeCopied;
	/**
	 * Placeholder that may appear inside a configured entry; backup paths get the source instance
	 * name and destination paths get the destination instance name.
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
			if (directoriesToBeCopied != null) {
				if (!directoriesToBeCopied.isEmpty()) {
					for (String dir : directoriesToBeCopied) {
						// Both separator styles are normalized, so an entry written like "a\b/c"
						// resolves on either operating system.
						dir = dir.replace("\\", File.separator);
						dir = dir.replace("/", File.separator);
						logger.info("Trying to copy directory: " + dir + " from bkp to src.");
						String bkp = context.getIsSourceBkp() + File.separator + dir;
						// Example: entry "IntegrationServer/instances/{instance_name}/config" with
						// source instance "default" becomes <backup
						// root>/IntegrationServer/instances/default/config.
						bkp = bkp.replace(INSTANCE_NAME, context.getSrcInstanceName());

						File bkpLoc = new File(bkp);
						// Destination entries are resolved against the parent of the destination
						// location, so each entry is relative to that parent, the same layout it
						// has under the backup root.
						String src = context.getIsDestLoc() + File.separator + ".." + File.separator + dir;
						src = src.replace(INSTANCE_NAME, context.getDestInstanceName());
						String srcBkp = context.getIsDestLoc() + File.separator + ".." + File.separator + "MigrationBkp"
								+ File.separator + dir;
						srcBkp = srcBkp.replace(INSTANCE_NAME, context.getDestInstanceName());

						// Entries processed before this one stay copied; returning here skips the
						// rest and leaves success false.
						if (!bkpLoc.exists() || !bkpLoc.isDirectory()) {
							status.setSuccess(false);
							status.setCauseOfFailure("Please check whether following location exist: \n" + bkp);
							return;
						} else {
							if (new File(src).exists()) {
								logger.info("Taking the backup of orginal src directory before doing opertaion.");
								// Saving must come first, because the next copy overwrites
								// same-named files in place.
								copyDirectory(new File(src), new File(srcBkp), status);
							}
							logger.info("Performing the migration.");
							copyDirectory(bkpLoc, new File(src), status);
						}
					}
				}
			}
		} catch (Exception e) {
			status.setSuccess(false);
			status.setCauseOfFailure("Exception occurred while copying directory from bkp to source: " + e.getMessage());
			logger.error("Exception occurred while copying directory from bkp to source: ", e);
			return;
		}
		status.setSuccess(true);
	}

	@Override
	public List<String> getDependentFiles() {
		return dependentFiles;
	}

	@Override
	public void setDependentFiles(List<String> dependentFiles) {
		this.dependentFiles = dependentFiles;
	}

	public List<String> getDirectoriesToBeCopied() {
		return directoriesToBeCopied;
	}

	public void setDirectoriesToBeCopied(List<String> directoriesToBeCopied) {
		this.directoriesToBeCopied = directoriesToBeCopied;
	}

	/**
	 * Copies recursively and merges into destLocation: missing directories are created, files with
	 * matching names are truncated and rewritten, and files present only in the destination are
	 * left as they are.
	 */
	public void copyDirectory(final File sourceLocation, final File destLocation, StatusTracker status) throws IOException {
		// mkdirs also returns false when the parent already exists, which is the usual case during
		// recursion, so this is only traced.
		if (!destLocation.getParentFile().mkdirs()) {
			logger.trace(
					"Creating the parent directory failed: " + destLocation.getAbsolutePath());
		}

		if (sourceLocation.isDirectory()) {
			if (!destLocation.exists()) {
				if (!destLocation.mkdir()) {
					logger.trace("Creation of directory " + destLocation.getAbsolutePath() + " failed.");
				}
			}

			// list() returns null on an I/O error; null and empty both leave just the created
			// directory.
			String[] children = sourceLocation.list();
			if (children != null && children.length > 0) {
				for (int i = 0; i < children.length; i++) {
					File destFile = new File(destLocation, children[i]);
					copyDirectory(new File(sourceLocation, children[i]), destFile, status);
				}
			}
		} else {
			String srcName = sourceLocation.getName();

			try (InputStream in = new FileInputStream(sourceLocation);
					OutputStream out = new FileOutputStream(destLocation, false)) {
				logger.trace("Copied: " + destLocation + File.separator + srcName);
				// Copy the bits from input stream to output stream
				byte[] buf = new byte[1024];
				int len;
				// A 2500-byte file is copied as 1024, 1024 and 452 bytes; read then returns -1 and
				// the loop ends.
				do {
					len = in.read(buf);
					if (len > 0) {
						out.write(buf, 0, len);
					}
				} while (len > 0);
			}
		}
	}


}
