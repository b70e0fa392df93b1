/*
 * Holds fixed error message texts for three S3 failures: loading credentials, a rejected request
 * and a failed communication.
 */
package com.zallador.apigateway.cloud;

public class ExceptionConstants {

	public static final String CRED_ACCESS_EXCEPTION = "Cannot load the credentials from the credential. Please make sure that your credentials are correct and are in valid format.";
	public static final String REQ_FAILED_EXCEPTION = "Request to S3 was rejected with some exception.";
	public static final String COMM_FAILED_EXCEPTION = "Communication with S3 Failed.";

}
