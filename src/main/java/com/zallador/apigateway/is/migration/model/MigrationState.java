/*
 * Outcome states shared by workflow contexts and task logs; a new TaskLog starts as INPROGRESS.
 */
package com.zallador.apigateway.is.migration.model;

public enum  MigrationState {
    INPROGRESS,
    SUCCESS ,
    FAILURE ,
    PARTIAL ,
}
