/*
 * Contract for a provider that backs up or restores content as described by a RequestAttributes.
 * Each returns a Status and may fail with a parsing or storage access exception.
 */
package com.zallador.apigateway.cloud.storage;

import com.zallador.apigateway.cloud.Status;
import com.zallador.apigateway.cloud.storage.exception.CloudStorageObjectAccessException;
import com.zallador.apigateway.cloud.storage.exception.FileParsingException;
import com.zallador.apigateway.cloud.storage.model.RequestAttributes;

public abstract interface IBackupAndRestoreManager {
	public abstract Status<?> backup(RequestAttributes requestAttributes) throws FileParsingException, CloudStorageObjectAccessException;

	public abstract Status<?> restore(RequestAttributes requestAttributes) throws FileParsingException, CloudStorageObjectAccessException;
}
