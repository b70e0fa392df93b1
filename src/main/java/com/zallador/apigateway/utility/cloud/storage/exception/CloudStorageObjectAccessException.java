package com.zallador.apigateway.utility.cloud.storage.exception;

/**
 * A cloud storage bucket or object could not be accessed (listing, download, upload).
 */
public class CloudStorageObjectAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    public CloudStorageObjectAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
