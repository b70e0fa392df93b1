/*
 * Unchecked exception for failures in cluster notification processing, carrying a message and
 * optionally the exception that caused it.
 */
package com.zallador.apigateway.core.cluster.notifier;

/**
 * {@link RuntimeException} reflecting exception in
 * cluster notification processing
 */
public class ClusterNotifierException extends RuntimeException {
	private static final long serialVersionUID = 6476167372408949197L;

	public ClusterNotifierException(String message) {
		super(message);
	}
	
	public ClusterNotifierException(String message, Exception ex) {
		super(message, ex);
	}
}
