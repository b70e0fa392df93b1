package com.zallador.apigateway.utility.command.backup.handler;

import java.io.File;

/**
 * This interface identifies the file handler types which are to be handled separately during the instance
 * backup process.
 */
public interface IFileBackupHandler {

	/** The identifier for {@link HttpsPropertiesFileBackupHandler}. */
	String HTTPS_PROPS_HANDLER = "HttpsPropertiesFileBackupHandler";

	/**
	 * Processes the file separately, over and above the basic file backup, handled by the backup
	 * process.
	 *
	 * @param sagInstallDir Software AG installation central installation directory
	 * @param fileToHandle file which has be separately handled
	 * @param backupFilePath the path of the backup destination directory. Note: The tenant name should
	 *          not be included with this.
	 */
	void handleFileBackup(File sagInstallDir, File fileToHandle, File backupFilePath);
}
