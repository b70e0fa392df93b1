/*
 * Command-line entry point that takes its input from JVM system properties set with -D. It needs
 * operation, s3ConfigurationFile and type; source and downloadFolder are passed on even when
 * absent. With all three required values present it builds a RequestAttributes and runs
 * BackupAndRestoreManager.backupOrRestore. Otherwise it logs which required values it got and
 * prints a usage text. Parsing and storage access failures are caught and only their message is
 * logged, while any other exception leaves main.
 */
package com.zallador.apigateway.cloud.storage.controller;

import com.zallador.apigateway.cloud.storage.BackupAndRestoreManager;
import com.zallador.apigateway.cloud.storage.exception.CloudStorageObjectAccessException;
import com.zallador.apigateway.cloud.storage.exception.FileParsingException;
import com.zallador.apigateway.cloud.storage.model.RequestAttributes;

import java.io.IOException;

import org.apache.log4j.Logger;

public class ApplicationController {
	private static final Logger LOGGER = Logger.getLogger(ApplicationController.class.getName());

	public static void main(String[] args) throws IOException {

		RequestAttributes requestAttributes;
		BackupAndRestoreManager backupAndRestoreManager;
		String operation = System.getProperty("operation");
		String s3ConfigurationFile = System.getProperty("s3ConfigurationFile");
		String source = System.getProperty("source");
		// clearProperty returns the value and also removes the property, so later reads of "type"
		// and "downloadFolder" in this JVM return null.
		String type = System.clearProperty("type");
		String downloadFolder = System.clearProperty("downloadFolder");
		try
		{   
			// Only these three are checked; for example -Doperation=backup -Ds3ConfigurationFile=x
			// -Dtype=package with no -Dsource still passes and hands a null source on.
			if((operation!=null) && (s3ConfigurationFile!=null)&&(type!=null))
			{
				// setDownloadFolder returns the RequestAttributes, so it is chained straight onto
				// the constructor.
				requestAttributes=new RequestAttributes(operation, s3ConfigurationFile, source,type)
						.setDownloadFolder(downloadFolder);
				backupAndRestoreManager=new BackupAndRestoreManager();
				backupAndRestoreManager.backupOrRestore(requestAttributes);

			}
			else{
				LOGGER.error("It seems that the input data misses some values ");
				LOGGER.error("operation - "+operation);
				LOGGER.error("s3ConfigurationFile - "+s3ConfigurationFile);
				LOGGER.error("type - "+type);
				LOGGER.info("\nUsage: \n\t This utility is used to backup (or restore) the content to (or from) a cloud storage bucket"
						+ "\nExample Syntax: \n\tBackup: java -Doperation=backup -Ds3ConfigurationFile=/home/centos/test.cnf -Dsource=/home/centos/test.txt -Dtype=package -jar /opt/cloudbackuputil/aws-s3-utils.jar "
						+ "\n\tRestore: java -Doperation=restore -Ds3ConfigurationFile=/home/centos/test.cnf -Dsource=test.txt -DdownloadFolder=/cin -Dtype=package -jar /opt/cloudbackuputil/aws-s3-utils.jar  "
						+ "\nWhere: "
						+ "\nparameter -Doperation: Type of data transfer. Accepted values are backup / restore"
						+ "\nparameter -Ds3ConfigurationFile: Configuration file path. for example /AwsS3Integration/src/gateway-s3-repo.cnf"
						+ "\nparameter -Dsource: File(or Folder) to backup (or restore). In case of backup, the file path could be either the folder name /AwsS3Integration/src/ or /AwsS3Integration/src/gateway-s3-repo.cnf. In case of download, just give the file name ex: gateway-s3-repo.cnf"
						+ "\nparameter -Dtype: Type of backup (or restore). Accepted values are config / package"
						+ "\nparameter -DdownloadFolder: Download folder. Specify where the content should be downloaded. If not specified, the default folder would be cli/bin/");

			}
		}
		catch(FileParsingException |CloudStorageObjectAccessException exception)
		{
			// Only the message is logged, not the stack trace or cause.
			LOGGER.error(exception.getMessage());
		}

	}
}
