package com.zallador.apigateway.utility.command.restore.processor;

import java.io.File;
import java.util.Set;

/**
 * 
 * Defines the contract for providing any specific processing required on a backup artifacts before restoring them to the API Gateway.
 *
 */
public interface IFileRestoreProcessor {

	/**
	 * Processes the provided backup file, allowing specific logic to change the contents of a file before it is restored.
	 * @param sagInstallDir Installation location of the API Gateway container which the backup file will be restored to.
	 * @param extractedBackupContentFile The location to where the backup file has been extracted.
	 * @param filesToSkip Files which should not be copied to the extracted location.
	 */
	public void processFile(File sagInstallDir, File extractedBackupContentFile, Set<String> filesToSkip);
}
