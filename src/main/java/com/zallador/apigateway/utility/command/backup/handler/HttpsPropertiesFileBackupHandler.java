package com.zallador.apigateway.utility.command.backup.handler;

import com.zallador.apigateway.utility.command.CommandLineTasksUtility;
import com.zallador.apigateway.utility.command.CommandLineUtilityConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class provides implementation for handling the keystore file which is copied during instance
 * backup.
 */
public class HttpsPropertiesFileBackupHandler implements IFileBackupHandler {

	/** The Logger instance. */
	private static final Logger LOGGER = Logger.getLogger(HttpsPropertiesFileBackupHandler.class);

	/** True if the DEBUG Log Level is Enabled. False otherwise. */
	private static final boolean IS_DEBUG = LOGGER.isDebugEnabled();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleFileBackup(final File sagInstallDir, final File fileToHandle, final File backupFilePath) {
		if (IS_DEBUG) {
			LOGGER.debug("Handling backup of keystore file from the HTTPS configuration properties file...");
		}
		final Properties httpsProps = new Properties();
		// The stream is closed even when load fails. An IOException is only logged, so the backup
		// goes on without the keystore.
		try (InputStream inStream = new FileInputStream(fileToHandle)) {
			httpsProps.load(inStream);
			final String keystoreFileLocation =
					httpsProps.getProperty(CommandLineUtilityConstants.HTTPS_CONFIG_PROPS_KEYSTOREFILE);
			if (keystoreFileLocation == null) {
				LOGGER.error("No keystore file is set in the HTTPS Properties configuration file: "
						+ fileToHandle.getAbsolutePath() + ". Hence no keystore file will be backed up.");
				return;
			}
			// The keystoreFile value is used as written when absolute. Otherwise it is resolved
			// below the tomcat folder, e.g. "ks.jks" becomes <configPath>/tomcat/ks.jks.
			File keystoreFile = new File(keystoreFileLocation);
			if (keystoreFile.isAbsolute()) {
				copyKeystoreFileIfExists(sagInstallDir, keystoreFile, backupFilePath);
			} else {
				// Relative path. So it has to be relative to Tomcat config directory
				final Path configPath = CommandLineTasksUtility.navigateNLevelsUp(Paths.get(fileToHandle.getAbsolutePath()), 1);
				final File tomcatDir = new File(configPath.toFile(), CommandLineUtilityConstants.FOLDER_TOMCAT);
				keystoreFile = new File(tomcatDir, keystoreFileLocation);
				copyKeystoreFileIfExists(sagInstallDir, keystoreFile, backupFilePath);
			}
		} catch (final IOException e) {
			// Not rethrown, so one unreadable properties file does not stop the rest of the
			// backup.
			LOGGER.error("Error occurred while trying to read the HTTPS Properties configuration file.", e);
		}
	}

	/**
	 * <p>
	 * Copies a keystore file (specified with its absolute path) to the backup destination directory. If
	 * a keystore file is not found, then an error message is printed and ignored.
	 * </p>
	 *
	 * <p>
	 * The keystore file is expected to be located relative to the Software AG installation root. So an
	 * error is printed and the file is skipped if this is not the case, as the same folder structure
	 * might not exist at the location where the keystore file is restored.
	 * </p>
	 *
	 * @param keystoreFileToCopy absolute path to the keystore file which has to be copied
	 * @param backupFilePath the path of the backup destination directory. Note: The tenant name should
	 *          not be included with this. A suffix will be added at the end of this path corresponding
	 *          to the path of keystore file to copy, relative to the Software AG installation root. This
	 *          destination can be then used to restore the file to the same location (relative to
	 *          the Software AG installation root) during the restore process
	 * @param sagInstallDir Software AG installation central installation directory
	 */
	private static void copyKeystoreFileIfExists(final File sagInstallDir, final File keystoreFileToCopy,
			final File backupFilePath) {

		// Check if the file being refered from properties file is located relative to
		// SAG installation directory, so that the same destination directory structure
		// can be kept for restore.
		final Path path = Paths.get(keystoreFileToCopy.getAbsolutePath());
		final Path sagRootPath = Paths.get(sagInstallDir.getAbsolutePath());
		// Path.startsWith compares whole name elements, so /opt/sag2/ks.jks is not taken as lying
		// under /opt/sag.
		if (!path.startsWith(sagRootPath)) {
			LOGGER.error("The keystore file '" + keystoreFileToCopy.getAbsolutePath()
					+ "' is not located relative to the Software AG installation root directory " + sagInstallDir.getAbsolutePath() + ".");
			LOGGER.error(
					"Hence, the keystore file will not be backed up. Please ensure that you backup and restore the keystore file manually.");
			return;
		}

		// A missing keystore is only logged. No exception reaches the backup process.
		if (keystoreFileToCopy.exists()) {
			// Keeps the path relative to the install root so restore can put it back in the same
			// place. For example, root /opt/sag and keystore /opt/sag/common/conf/ks.jks give
			// <backupFilePath>/common/conf/ks.jks.
			final Path relativizedKeystorePath = sagRootPath.relativize(path);
			final File destFile = new File(backupFilePath, relativizedKeystorePath.toString());
			CommandLineTasksUtility.copyFile(keystoreFileToCopy, destFile);
		} else {
			LOGGER.error("Keystore file does not exist in the path: " + keystoreFileToCopy.getAbsolutePath());
			LOGGER.error("Hence the file will not be backed up.");
		}
	}
}
