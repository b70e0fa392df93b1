/*
 * Records one audit log event for an action on an entity when a try-with-resources block ends. The
 * status starts as FAILED and only a call to setSuccess before close turns it to SUCCESS. close
 * builds the message from the entity's class, the event name and the status, then hands the
 * entity's id and payload to CoreUtils.createAuditlogEvent.
 */
package com.zallador.apigateway.core.utils;

import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.core.manager.StrategyManager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.AuditLoggableEntity;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;

/**
 * Wrapper class to allow creating an auditlog event based on an action.
 * Typical usage:
 *
 * try(AuditLogger auditlogger = new AuditLogger(methodParam0, ...)) {
 *     ...
 *     auditlogger.setSuccess();
 * }
 *
 */
public class AuditLogger<T extends AuditLoggableEntity> implements AutoCloseable {
    private T entity;
    private AuditlogObjectType auditlogObjectType;
    private AuditlogActionType eventType;
    private String eventName;
    private AuditlogEventStatus eventStatus;
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(StrategyManager.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final PGLogger logger = LOG_RES.logger();

    public AuditLogger(T entity, AuditlogObjectType auditlogObjectType,
                       AuditlogActionType eventType, String eventName) {
        this.entity = entity;
        this.auditlogObjectType = auditlogObjectType;
        this.eventType = eventType;
        this.eventName = eventName;
        // Starting as FAILED means a block that exits through an exception before reaching
        // setSuccess is still logged, and logged as failed.
        this.eventStatus = AuditlogEventStatus.FAILED;
    }

    @Override
    public void close() {
        // A null entity still produces an event, with the literal text "null value" as both its id
        // and its payload.
        if (entity == null) {
            CoreUtils.createAuditlogEvent("null value", auditlogObjectType.name(),
                    "null value", eventType.name(), eventStatus, getAuditLogMessage());
        }
        else {
            // The setter stays open while the entity's id and payload are read and the event is
            // built, and it is closed afterwards; any Exception from these steps is logged here
            // and not rethrown.
            try (PassmanSecret.SecretsStoreSetter ss = new PassmanSecret.SecretsStoreSetter(PassmanStore.maskedStore)) {
                CoreUtils.createAuditlogEvent(entity.getAuditLogEntityId(), auditlogObjectType.name(),
                        entity.getAuditLogPayload(), eventType.name(), eventStatus, getAuditLogMessage());
            } catch (Exception e) {
                logger.errorString("Error while creating auditLogEvent. " + e.getMessage());
            }
        }
    }

    public void setSuccess() {
        this.eventStatus = AuditlogEventStatus.SUCCESS;
    }

    public void setFailure() {
        this.eventStatus = AuditlogEventStatus.FAILED;
    }

    /**
     * Example: an entity of class Policy with eventName "Update" and status SUCCESS gives "Policy
     * Update succeeded"; a null eventName falls back to the action type's name, and any status
     * other than SUCCESS reads "failed".
     */
    public String getAuditLogMessage() {
        String entityString = entity != null ? entity.getClass().getSimpleName() : "null entity";
        String eventString = eventName != null ? eventName : eventType.name();
        String statusString = eventStatus == AuditlogEventStatus.SUCCESS ? "succeeded" : "failed";

        return String.format("%s %s %s", entityString, eventString, statusString);
    }
}
