package com.zallador.apigateway.utility.cloud.storage.exception;

/**
 * A configuration file of the cloud storage utility could not be read.
 */
public class FileParsingException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileParsingException(String message) {
        super(message);
    }

    public FileParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
