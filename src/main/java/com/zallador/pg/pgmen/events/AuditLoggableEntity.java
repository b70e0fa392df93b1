package com.zallador.pg.pgmen.events;

/**
 * Implemented by entities that provide an id and a serialized payload for audit logging.
 */
public interface AuditLoggableEntity {
    /**
     * Identifier to map the payload
     *
     * @return a String showing the entity id
     */
    String getAuditLogEntityId();

    /**
     * Returns the payload
     *
     * @return a String serialized Object
     */
    String getAuditLogPayload();
}
