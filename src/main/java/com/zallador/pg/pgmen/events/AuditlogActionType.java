package com.zallador.pg.pgmen.events;

/**
 * What a user did to the object of an audit log entry.
 */
public enum AuditlogActionType {
    CREATE, UPDATE, DELETE, ACTIVATE, DEACTIVATE, ENABLE, DISABLE, PUBLISH, UNPUBLISH, REGISTER, UNREGISTER,
    LOGIN, LOGOUT, APPROVE, REJECT, PROMOTE, PROMOTOTION_ENTRY_DELETE, ROLLBACK_ENTRY_DELETE, CHANGE_OWNERSHIP
}
