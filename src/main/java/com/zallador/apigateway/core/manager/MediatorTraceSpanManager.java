/*
 * Stores mediator trace spans and tells other cluster nodes about creates and updates. Create and
 * update check cluster synchronization, save the span under its entity id and send a notification
 * keyed by the span id. Delete only removes the stored entity and sends no notification. Every
 * write failure is logged and swallowed, so callers get neither an exception nor a result, and
 * reads either filter spans by correlation id or run a query the caller supplies.
 */
package com.zallador.apigateway.core.manager;

import com.google.gson.JsonObject;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.tracer.MediatorTraceSpan;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.tracer.IMediatorTraceSpanManager;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediatorTraceSpanManager extends BaseManager<MediatorTraceSpan> implements IMediatorTraceSpanManager {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(MediatorTraceSpanManager.class,
        ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final PGLogger logger = LOG_RES.logger();

    public MediatorTraceSpanManager() {
        super(NotifierType.MEDIATOR_TRACE_SPAN_MANAGER, GatewayEntityType.MEDIATOR_TRACE_SPAN);
    }

    /**
     * A null span is logged at info level and ignored.
     */
    public void create(MediatorTraceSpan mediatorTraceSpan) {
        logger.traceString("MediatorTraceSpanManager.create() called");
        if (mediatorTraceSpan == null) {
            logger.infoString("MediatorTraceSpan object is null while creating");
            return;
        }
        try {
            logger.traceString(() -> "Creating MediatorTraceSpan for spanID : " + mediatorTraceSpan.getSpanId());
            // Runs before anything is stored, so if it throws, the span is neither saved nor
            // announced.
            checkAliveClusterSynchronization();
            // A span without an id gets a generated UUID string before saving; an id that is
            // already set is kept.
            if (mediatorTraceSpan.getId() == null) {
                mediatorTraceSpan.setId(PGUuidStringGenerator.generate());
            }
            getPersistenceHandler().saveEntity(mediatorTraceSpan.getEntityId(), mediatorTraceSpan);
            // The notification carries the span id, not the entity id used as the persistence key.
            NotifyData notifyData = new NotifyData(NotifierType.MEDIATOR_TRACE_SPAN_MANAGER,
                mediatorTraceSpan.getSpanId());
            sendCreateNotification(notifyData);
            logger.traceString("Successfully created MediatorTraceSpan");
        } catch (Exception e) {
            // The message is logged at error level and the stack trace only at debug level;
            // nothing propagates to the caller.
            logger.errorString("Error while creating MediatorTraceSpan : " + e.getMessage());
            logger.debugStackTrace(e.getMessage(), e);
        }
        logger.traceString("MediatorTraceSpanManager.create() completed");
    }

    public void update(MediatorTraceSpan mediatorTraceSpan) {
        logger.traceString("MediatorTraceSpan.update() called");
        if (mediatorTraceSpan == null) {
            logger.infoString("MediatorTraceSpan object is null");
            return;
        }
        try {
            logger.debugString(() -> "Updating MediatorTraceSpan for correlationID  : " +
                mediatorTraceSpan.getCorrelationID());
            // No id is assigned here, so the span is saved under whatever entity id it already
            // has.
            checkAliveClusterSynchronization();
            getPersistenceHandler().saveEntity(mediatorTraceSpan.getEntityId(), mediatorTraceSpan);
            NotifyData notifyData = new NotifyData(NotifierType.MEDIATOR_TRACE_SPAN_MANAGER,
                mediatorTraceSpan.getSpanId());
            sendUpdateNotification(notifyData);
            logger.traceString("Successfully updated MediatorTraceSpan");
        } catch (Exception e) {
            logger.errorString("Error while updating MediatorTraceSpan : " + e.getMessage());
            logger.debugStackTrace(e.getMessage(), e);
        }
        logger.traceString("MediatorTraceSpan.update() completed");
    }

    public void delete(String id) {
        logger.traceString("MediatorTraceSpan.delete() called");
        if (id == null) {
            logger.infoString("id is null");
            return;
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("id", id);
        logger.debugString(() -> "Deleting MediatorTraceSpan for id : " + id);
        try {
            // Only the persisted entity is removed; peers receive no delete notification.
            getPersistenceHandler().deleteEntity(id);
        } catch (Exception e) {
            logger.errorString("Error while deleting MediatorTraceSpan : " + e.getMessage());
            logger.debugStackTrace(e.getMessage(), e);
        }
        logger.traceString("MediatorTraceSpan.delete() completed");
    }

    public List<MediatorTraceSpan> getMediatorTraceSpanForCorrelationID(String correlationID) {
        logger.traceString("MediatorTraceSpanManager.getMediatorTraceSpanForCorrelationID() called for correlationID "
            + correlationID);
        // A blank correlation id returns an empty immutable list without querying persistence.
        if (CollectionUtils.isBlank(correlationID)) {
            return Collections.emptyList();
        }
        Map<String, String> query = new HashMap<>();
        query.put("correlationID", correlationID);
        // Key-value query that matches spans whose correlationID field equals the given value.
        return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildKeyValueQuery(query));
    }

    public List<MediatorTraceSpan> getAllMediatorTraceSpan(GatewayQuery.RootQuery<MediatorTraceSpan> query) {
        logger.traceString("MediatorTraceSpanManager.getAllMediatorTraceSpan called");
        // The caller's query is passed through unchanged, with no filtering of its own.
        return getPersistenceHandler().getAllByQuery(query);
    }
}
