package com.zallador.apigateway.cloud.storage.exception;

/**
 * This class is used to implement Exception for Object / Amazon S3 Bucket access, such as retrieve object details list of objects 
 */
public class CloudStorageObjectAccessException extends Exception {

	/**
	 * Only two constructors exist; for a message without a cause, pass null as the cause.
	 */
	private static final long serialVersionUID = 7726068498519355828L;

	public CloudStorageObjectAccessException() {
		super();
	}
	
	public CloudStorageObjectAccessException(String pException, Throwable pThrowable) {
		super(pException, pThrowable);
	}
}
