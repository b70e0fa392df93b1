/*
 * Checks a request and sends it to a backup-and-restore provider obtained once from the factory.
 * The data transfer keyword and the configuration file path must both be non-null and non-empty,
 * or an error is logged and nothing runs. With both present, "backup" or "restore" in any letter
 * case calls the matching provider method.
 */
package com.zallador.apigateway.cloud.storage;

import com.zallador.apigateway.cloud.storage.exception.CloudStorageObjectAccessException;
import com.zallador.apigateway.cloud.storage.exception.FileParsingException;
import com.zallador.apigateway.cloud.storage.factory.CloudStorageFactory;
import com.zallador.apigateway.cloud.storage.model.RequestAttributes;

import org.apache.log4j.Logger;

public class BackupAndRestoreManager {

	private static final Logger LOGGER = Logger.getLogger(BackupAndRestoreManager.class.getName());
	IBackupAndRestoreManager backupAndRestoreManager;

	public BackupAndRestoreManager()
	{
		// The provider is fixed to "AWS" when the object is built and reused for every later call.
		this.backupAndRestoreManager=CloudStorageFactory.getServiceProvider("AWS");
	}


	public void backupOrRestore(RequestAttributes requestAttributes) throws FileParsingException, CloudStorageObjectAccessException {
		
		if ((null != requestAttributes.getDataTransfer()) && 
				(!requestAttributes.getDataTransfer().isEmpty()) && 
				(!"".equalsIgnoreCase(requestAttributes.getDataTransfer()))) {
			if ((null != requestAttributes.getS3ConfigFile()) && 
					(!requestAttributes.getS3ConfigFile().isEmpty()) &&
					(!"".equalsIgnoreCase(requestAttributes.getS3ConfigFile()))) {
				// Any other keyword, such as "copy", matches neither branch, so no provider call
				// is made and nothing is logged. The Status returned by backup or restore is
				// discarded here.
				if ("backup".equalsIgnoreCase(requestAttributes.getDataTransfer()))
				{
					this.backupAndRestoreManager.backup(requestAttributes);
				}

				if ("restore".equalsIgnoreCase(requestAttributes.getDataTransfer())) {
					this.backupAndRestoreManager.restore(requestAttributes);
				}} else {
					LOGGER.error("Path of Configuration file is mandatory..."); }} else {
						LOGGER.error("Keyword backup or download is mandatory..."); } } }
