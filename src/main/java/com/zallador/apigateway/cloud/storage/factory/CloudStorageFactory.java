/*
 * Maps a provider name to an IBackupAndRestoreManager, building a new instance on each call.
 */
package com.zallador.apigateway.cloud.storage.factory;

import com.zallador.apigateway.cloud.aws.s3.AWSBackupAndRestoreManager;
import com.zallador.apigateway.cloud.storage.IBackupAndRestoreManager;

public class CloudStorageFactory {
	public static IBackupAndRestoreManager getServiceProvider(String provider) 

	{
		// Upper-casing lets "aws" match. A null provider throws NullPointerException here, and an
		// unknown name falls to the default, which returns the same AWS implementation.
		switch (provider.toUpperCase()) 
		{
		case "AWS":
			return new AWSBackupAndRestoreManager();
		default:
			return new AWSBackupAndRestoreManager();
		}
	}
}
