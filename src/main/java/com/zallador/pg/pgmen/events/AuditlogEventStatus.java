package com.zallador.pg.pgmen.events;

/**
 * How the action of an audit log entry ended.
 */
public enum AuditlogEventStatus {
    SUCCESS, FAILED
}
