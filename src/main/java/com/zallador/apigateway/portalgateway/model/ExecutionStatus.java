/*
 * Lifecycle states for a package operation, from pending to success or failure.
 */
package com.zallador.apigateway.portalgateway.model;

public enum ExecutionStatus {
PENDING, PARSING, INPROGRESS, SUCCEEDED, FAILED
}
