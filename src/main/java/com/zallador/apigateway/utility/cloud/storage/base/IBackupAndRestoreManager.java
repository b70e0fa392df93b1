/*
 * Each call takes its settings from the request attributes and reports the outcome as a Status.
 * FileParsingException marks an unreadable storage configuration file, and
 * CloudStorageObjectAccessException marks a failed bucket access.
 */
package com.zallador.apigateway.utility.cloud.storage.base;

import com.zallador.apigateway.utility.cloud.base.Status;
import com.zallador.apigateway.utility.cloud.storage.exception.CloudStorageObjectAccessException;
import com.zallador.apigateway.utility.cloud.storage.exception.FileParsingException;
import com.zallador.apigateway.utility.cloud.storage.model.RequestAttributes;

/**
 * Backs up content to, and restores it from, a cloud storage provider.
 */
public interface IBackupAndRestoreManager {

    Status<?> backup(RequestAttributes attributes) throws FileParsingException, CloudStorageObjectAccessException;

    Status<?> restore(RequestAttributes attributes) throws FileParsingException, CloudStorageObjectAccessException;
}
