/*
 * Migrates an Integration Server instance by running the destination installation's migrate script
 * against either a source directory or a backup zip, then judging success from the script's
 * console output. execute unpacks a zip source first, copies a jar into the destination's common
 * lib folder, reads the old version from the source package folder or from metadata.txt, and
 * builds the command with an import file named after that version. It records the outcome in the
 * StatusTracker and updates the context's source backup path and source version along the way.
 */
package com.zallador.apigateway.migration.handlers;

import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.reports.StatusTracker;
import com.zallador.apigateway.utility.command.backup.instance.BackupApiGatewayInstance;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ISInstanceHandler extends Handler {
	static Logger logger = LogManager.getLogger(ISInstanceHandler.class);
	public static final String BEAN_NAME = "isMigrationHandler";
	

	private boolean handlerEnabled;

	private List<String> dependentFiles;

	@Override
	public boolean isHandlerEnabled() {
		return handlerEnabled;
	}

	@Override
	public void setHandlerEnabled(final boolean handlerEnabled) {
		this.handlerEnabled = handlerEnabled;
	}

	@Override
	public List<String> getDependentFiles() {
		return dependentFiles;
	}

	@Override
	public void setDependentFiles(final List<String> dependentFiles) {
		this.dependentFiles = dependentFiles;
	}

	@Override
	public void execute(final StatusTracker status, final MigrationContext context) throws IOException {

		BufferedReader in = null;
		// Stays true unless a zip source turns out to contain a nested isbkp.zip, which switches
		// the script to -srcFile mode.
		boolean directMode = true;
		String isSourceBkp = context.getIsSourceBkp();
		try {
			final String osName = System.getProperty("os.name");
			String migrateFile = "migrate.bat";
			// A missing os.name property falls through to the shell script, as does any
			// non-Windows name.
			if (osName == null || !osName.toLowerCase().contains("windows")) {
				migrateFile = "migrate.sh";
			}

			String isExtractLoc = null;
			if (isSourceBkp.toLowerCase(Locale.ENGLISH).endsWith("zip")) {
				// The zip is extracted into an isExtract folder that sits beside the destination
				// install, one level up from it.
				isExtractLoc = context.getIsDestLoc() + File.separator + ".." + File.separator + "isExtract";
				unZip(isSourceBkp, isExtractLoc);
				
				// From here on the context points at the extraction folder, so srcDir below
				// resolves inside the extracted tree, while isSourceBkp names the nested backup
				// zip.
				context.setIsSourceBkp(isExtractLoc);
				isSourceBkp = isExtractLoc + File.separator + "isbkp.zip";
				
				File zip = new File(isSourceBkp);
				// If no nested isbkp.zip exists, the extracted tree is migrated as a plain source
				// directory.
				if (zip.exists()) {
					directMode = false;
				}
				
			}
			String batFile = context.getIsDestLoc() + File.separator + "bin" + File.separator + "migrate"+ File.separator;
			File batFileFolder = new File(batFile);
			final String migConf = context.getIsDestLoc() + File.separator + "bin" + File.separator + "migrate"
					+ File.separator + "migrate{OLD_IS_VERSION}sbs.dat";

			final String srcDir = context.getIsSourceBkp() + File.separator + "IntegrationServer";
			final String srcLib = context.getPkgDestLoc() + File.separator + "code" + File.separator + "jars"
					+ File.separator + "static" + File.separator + "apigateway-passman.jar";
			final String destLib = context.getIsDestLoc() + File.separator + ".." + File.separator + "common"
					+ File.separator + "lib" + File.separator + "migrate" + File.separator + "apigateway-passman.jar";

			final File srcLibFile = new File(srcLib);
			// The jar is copied before the script starts; a missing source jar throws here and
			// ends in the catch block as a failure.
			copyFiles(srcLibFile, destLib, status);

			ProcessBuilder builder = null;
			//direct mode
			if (directMode) {
				String oldISVersionFromSrcDir = getOldISVersionFromSrcDir(srcDir, context.getSrcInstanceName());
				context.setSrcVersion(isMajorAndMinorVersion(oldISVersionFromSrcDir));
				builder = new ProcessBuilder(batFile + migrateFile, "-srcDir", srcDir, "-instanceName",
						context.getSrcInstanceName(), "-importFile",
						migConf.replace("{OLD_IS_VERSION}", isImportFileVersion(oldISVersionFromSrcDir)),
						"-newInstanceName", context.getDestInstanceName(), "-silent", "true");

			} else {
				String oldIsVersionFromZip = getOldIsVersionFromZip(isExtractLoc);
				context.setSrcVersion(isMajorAndMinorVersion(oldIsVersionFromZip));
				builder = new ProcessBuilder(batFile + migrateFile, "-srcFile", isSourceBkp, "-instanceName",
						context.getSrcInstanceName(), "-importFile",
						migConf.replace("{OLD_IS_VERSION}", isImportFileVersion(oldIsVersionFromZip)),
						"-newInstanceName", context.getDestInstanceName(), "-silent", "true");
			}

			// The script runs with bin/migrate as its working directory.
			builder.directory(batFileFolder);
			// Merging stderr into stdout lets the single read loop below drain both streams, so
			// the child cannot stall on a full error pipe.
			final Process process = builder.redirectErrorStream(true).start();
			final InputStreamReader reader = new InputStreamReader(process.getInputStream(),
					StandardCharsets.UTF_8.name());
			in = new BufferedReader(reader);

			final StringBuilder output = new StringBuilder();
			String line;
			// Reads until end of stream, which comes once the process closes its output; waitFor
			// afterwards only collects the exit.
			do {
				line = in.readLine();
				if (line != null) {
					output.append(line);
					output.append('\n');
				}
			} while (line != null);

			process.waitFor();
			logger.info(output);

			final String outputText = output.toString().toLowerCase();

			// A "migration successful" line wins even if errors also appear; output mentioning
			// neither success nor error/exception is still treated as success.
			if (outputText.contains("migration successful")) {
				status.setSuccess(true);
			} else if (outputText.contains("error") || outputText.contains("exception")) {
				status.setSuccess(false);
				status.setCauseOfFailure("IS Migration failed check logs.");
				status.addConsoleLog("IS Migration failed check logs.");
			} else {
				status.setSuccess(true);
			}
			
		} catch (final Exception e) {
			status.setSuccess(false);
			status.setCauseOfFailure("Exception occurred while migrating IS: " + e.getMessage());
			logger.error("Exception occurred while migrating IS: ", e);
		} finally {
			// Only the reader is closed here; an IOException from close propagates to the caller.
			if (in != null) {
				in.close();
			}		
		}

	}

	/**
	 * Extracts every entry of the zip under outputFolder, skipping entries whose resolved path
	 * escapes it; I/O failures are rethrown as UncheckedIOException.
	 */
	public void unZip(String zipFileSrc, String outputFolder) {

		try (final ZipFile zipFile = new ZipFile(zipFileSrc)) {
			// The trailing separator keeps a sibling folder such as isExtractOther from passing
			// the prefix test.
			final String outputRoot = new File(outputFolder).getCanonicalPath() + File.separator;
			Enumeration<?> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				final ZipEntry zipEntry = (ZipEntry) entries.nextElement();
				String name = zipEntry.getName();
				final File file = new File(outputFolder, name);

				// skip entries that would be written outside the output folder
				if (!file.getCanonicalPath().startsWith(outputRoot)) {
					logger.trace("Skipping zip entry outside output folder: " + name);
					continue;
				}

				// Directory entries end with "/"; one that already exists or can be created is
				// done, otherwise it falls through to the file-writing path.
				if (name.endsWith("/")) {
					if (file.mkdirs() || file.isDirectory()) {
						continue;
					}
				}

				final File parent = file.getParentFile();
				if (parent != null) {
					// mkdirs returns false when the parent already exists, so this trace usually
					// does not mean a real failure.
					if (!parent.mkdirs()) {
						logger.trace("Error in creating directory: " + parent.getAbsolutePath());
					}
				}

				final InputStream is = zipFile.getInputStream(zipEntry);

				try(final FileOutputStream fos = new FileOutputStream(file);){
					final byte[] buf = new byte[1024];
					int len;
					do {
						len = is.read(buf);
						if (len > 0) {

							fos.write(buf, 0, len);
						}
					} while (len > 0);
					is.close();
				}

			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private String isImportFileVersion(String oldISVersion) {

		if (oldISVersion != null && oldISVersion.trim().length() != 0) {
			String[] split = oldISVersion.split("\\.");
			return split[0] + split[1] + "0";
		} else {
			throw new IllegalArgumentException("Not able to get IS Version");
		}
	}

	private String isMajorAndMinorVersion(String oldISVersion) {

		if (oldISVersion != null && oldISVersion.trim().length() != 0) {
			String[] split = oldISVersion.split("\\.");
			return split[0] + "." + split[1];
		} else {
			throw new IllegalArgumentException("Not able to get IS Version");
		}
	}

	/**
	 * Looks for the WmAPIGateway package under instances/<srcInstanceName>/packages of the source
	 * IntegrationServer folder.
	 */
	private String getOldISVersionFromSrcDir(String srcDir, String srcInstanceName) {
		String apiGatewayVersion;
		final File pkgDir = new File(
				srcDir + File.separator + "instances" + File.separator + srcInstanceName + File.separator + "packages"
						+ File.separator + "WmAPIGateway");
		logger.info("Getting IS Version from src folder - " + pkgDir.getAbsolutePath());
		apiGatewayVersion = BackupApiGatewayInstance.getAPIGatewayVersion(pkgDir);
		logger.info("Source IS version - " + apiGatewayVersion);

		return apiGatewayVersion;
	}

	private String getOldIsVersionFromZip(String isExtractLoc) throws IOException {
		String apiGatewayVersion = null;

		final String apiGatewayStr = "apigateway-version=";
		final String metaFile = isExtractLoc + File.separator + "metadata.txt";
		logger.info("Getting IS version from backup Zip file. Location - " + isExtractLoc);

		logger.info("Temp meta file Location - " + metaFile);

		try (InputStream in = new FileInputStream(metaFile)) {

			final Properties prop = new Properties();
			prop.load(in);
			// Dropping the trailing '=' gives the property key apigateway-version; a missing key
			// returns null, which the version helpers then reject.
			apiGatewayVersion = prop.getProperty(apiGatewayStr.substring(0, apiGatewayStr.length() - 1));

			logger.info("Source IS version - " + apiGatewayVersion);
		}

		return apiGatewayVersion;
	}

	/**
	 * Copies one file byte-for-byte to destLocation, replacing any existing file there.
	 */
	public void copyFiles(final File sourceLocation, final String destLocation, final StatusTracker status)
			throws IOException {

		File targetFile;

		targetFile = new File(destLocation);
		// mkdirs also returns false when the folder already exists, so only a trace is logged and
		// the copy continues.
		if (!targetFile.getParentFile().mkdirs()) {
			logger.trace("Creating the parent directory failed: " + targetFile.getAbsolutePath());
		}
		InputStream in = null;
		OutputStream out = null;

		try {
			in = new FileInputStream(sourceLocation);

			out = new FileOutputStream(targetFile, false);

			logger.trace("Copied: " + targetFile);
			final byte[] buf = new byte[1024];
			int len;
			do {
				len = in.read(buf);
				if (len > 0) {
					out.write(buf, 0, len);
				}
			} while (len > 0);
		} finally {
			// Both streams are closed even if the copy fails midway, the output stream first.
			if (out != null)
				out.close();
			if (in != null)
				in.close();
		}
	}

}
