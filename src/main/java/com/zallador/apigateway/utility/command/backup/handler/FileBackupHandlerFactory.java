package com.zallador.apigateway.utility.command.backup.handler;

import com.zallador.apigateway.utility.command.CommandLineUtilityConstants;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * This class is a singleton factory class to get implementations of the {@link IFileBackupHandler}
 * interface for a particular file to be backed up.
 */
public final class FileBackupHandlerFactory {

	/** The Logger instance. */
	private static final Logger LOGGER = Logger.getLogger(FileBackupHandlerFactory.class);

	/** True if the DEBUG Log Level is Enabled. False otherwise. */
	private static final boolean IS_DEBUG = LOGGER.isDebugEnabled();

	/**
	 * Created eagerly when the class loads. The constructor does nothing, so every caller shares
	 * this one instance.
	 */
	private static final FileBackupHandlerFactory INSTANCE = new FileBackupHandlerFactory();

	/**
	 * Constructs a new FileBackupHandlerFactory instance.
	 */
	private FileBackupHandlerFactory() {
		// Do Nothing
	}

	/**
	 * Returns the FileBackupHandlerFactory instance.
	 *
	 * @return the FileBackupHandlerFactory instance
	 */
	public static FileBackupHandlerFactory getInstance() {
		return INSTANCE;
	}

	/**
	 *
	 * @param fileToHandle The relative path of the file which is being checked, to know if it is to be
	 *          handled separately by the handler
	 * @return the appropriate {@link IFileBackupHandler} for the file to be backed up. If no
	 *         FileHandler exists for the file being checked, then null is returned.
	 */
	public IFileBackupHandler getHandler(final String fileToHandle) {
		IFileBackupHandler handlerInstance = null;
		final File file = new File(fileToHandle);
		if (IS_DEBUG) {
			LOGGER.debug("Given file: " + fileToHandle + ", File name for obtaining handler: " + file.getName());
		}
		// Only the file name is matched, not its directory, so an HTTPS properties file at any
		// depth gets the handler.
		switch (file.getName()) {
			case CommandLineUtilityConstants.HTTPS_CONFIG_PROPS_FILE:
				// A new handler is made on each call. The handler has no fields, so nothing
				// carries over between files.
				handlerInstance = new HttpsPropertiesFileBackupHandler();
				break;

			default:
				break;
		}
		// Stays null for every other file name, which tells the caller that the plain copy is
		// enough.
		return handlerInstance;
	}
}
