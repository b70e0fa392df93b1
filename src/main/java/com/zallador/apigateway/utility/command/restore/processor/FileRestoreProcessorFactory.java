package com.zallador.apigateway.utility.command.restore.processor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * 
 * Factory for accessing the registered instances of the {@link IFileRestoreProcessor} implementations.
 *
 */
public final class FileRestoreProcessorFactory {

	private static final FileRestoreProcessorFactory INSTANCE = new FileRestoreProcessorFactory();
	private Collection<IFileRestoreProcessor> registeredProcessors;

	/**
	 * 
	 * Purposefully kept the default constructor as private
	 *
	 */
	private FileRestoreProcessorFactory() {
		super();
	}

	/**
	 * Returns the single instance that represents this factory.
	 * @return single factory instance.
	 */
	public static FileRestoreProcessorFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Registers the provided {@link IFileRestoreProcessor} implementation to be used while processing the restore file.
	 * @param newProcessor The processor to register.
	 */
	public void registerProcessorInstance(IFileRestoreProcessor newProcessor) {
		// The list is created on first registration, so null means nothing has been registered
		// yet.
		if (registeredProcessors == null) {
			registeredProcessors = new ArrayList<>();
		}
		// Duplicates are not rejected; registering the same instance twice makes it run twice.
		registeredProcessors.add(newProcessor);
	}

	/**
	 * Un-registers the provided {@link IFileRestoreProcessor} implementation.
	 * @param newProcessor The processor to un-register.
	 */
	public void unregisterProcessorInstance(IFileRestoreProcessor newProcessor) {
		if (registeredProcessors == null) {
			return;
		}
		// Matching uses equals, and each call removes only the first matching entry.
		if (registeredProcessors.contains(newProcessor)) {
			registeredProcessors.remove(newProcessor);
		}
	}

	/**
	 * Iterates through all the registered-processors and executes the processing logic implemented in them.	
	 * @param sagInstallDir The installation location of the API Gateway for the system which the backup file contents are being restored.
	 * @param extractedBackupDir Location where the backup contents are restored to.
	 * @param filesToSkip Files which should not be copied to the extracted location.
	 */
	public void executeFileRestoreProcessors(File sagInstallDir, File extractedBackupDir, Set<String> filesToSkip) {
		if (registeredProcessors == null || registeredProcessors.isEmpty()) {
			return;
		}
		// execute all the processors.
		for (IFileRestoreProcessor processor : registeredProcessors) {
			// Processors run in registration order; an unchecked exception from one stops those
			// after it.
			processor.processFile(sagInstallDir, extractedBackupDir, filesToSkip);
		}
	}
}
