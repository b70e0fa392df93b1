/*
 * Fixed messages for S3 failures: failed communication, credentials that cannot be loaded, and a
 * rejected request.
 */
package com.zallador.apigateway.utility.cloud.base;

public class ExceptionConstants {

    
    public static final String COMM_FAILED_EXCEPTION = "Communication with S3 Failed.";
    public static final String CRED_ACCESS_EXCEPTION = "Cannot load the credentials from the credential. Please make sure that your credentials are correct and are in valid format.";
    public static final String REQ_FAILED_EXCEPTION = "Request to S3 was rejected with some exception.";
    
}
