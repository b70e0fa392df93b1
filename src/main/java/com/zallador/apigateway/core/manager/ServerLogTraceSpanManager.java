/*
 * Stores server-log trace spans through the inherited persistence handler. For create and update
 * it also sends a notification that carries the span id. Both create and update first call
 * checkAliveClusterSynchronization, then save under the span's entity id. Any exception in those
 * steps is logged and swallowed, so callers get no failure signal. Null input is logged at info
 * level and ignored; delete only removes the entity and sends no notification.
 */
package com.zallador.apigateway.core.manager;

import com.google.gson.JsonObject;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.tracer.ServerLogTraceSpan;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.tracer.IServerLogTraceSpanManager;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.List;

/**
 * <p>Manager class for managing ServerLogTraceSpan
 */
public class ServerLogTraceSpanManager extends BaseManager<ServerLogTraceSpan> implements IServerLogTraceSpanManager {

    /**
     * Messages from this manager are logged under the administration facility.
     */
    private final static PGLoggingResources LOG_RES = new PGLoggingResources(ServerLogTraceSpanManager.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
     private static final PGLogger logger = LOG_RES.logger();

    public ServerLogTraceSpanManager() {
        super(NotifierType.SERVER_LOG_TRACE_SPAN_MANAGER, GatewayEntityType.SERVER_LOG_TRACE_SPAN);
    }
    
    @Override
    public void create(ServerLogTraceSpan serverLogTraceSpan) {
        logger.traceString("ServerLogTraceSpanManager.create() called");
        // A null span is a no-op rather than an error, so callers cannot tell it apart from a
        // successful create.
        if (serverLogTraceSpan == null) {
            logger.infoString("ServerLogTraceSpan object is null while creating");
            return;
        }

        try {

            logger.traceString(() -> "Creating ServerLogTraceSpan for spanID : " + serverLogTraceSpan.getSpanId());
            // Runs before the save; if it throws, the catch below logs the error, and nothing is
            // stored or notified.
            checkAliveClusterSynchronization();

            // if the span has no id, generate one
            if(serverLogTraceSpan.getId() == null) {
                // Sets the id on the caller's own object, so the caller sees the generated id
                // after the call.
                serverLogTraceSpan.setId(PGUuidStringGenerator.generate());
            }

            // The entity is saved under getEntityId(), while the notification below carries
            // getSpanId(); the two come from different getters.
            getPersistenceHandler().saveEntity(serverLogTraceSpan.getEntityId(), serverLogTraceSpan);

            NotifyData notifyData = new NotifyData(NotifierType.SERVER_LOG_TRACE_SPAN_MANAGER, serverLogTraceSpan.getSpanId());
            // Unlike the String-id notifications in the other managers, this one passes a
            // NotifyData built with the notifier type and span id.
            sendCreateNotification(notifyData);

            logger.traceString("Successfully created ServerLogTraceSpan");

        } catch (Exception e) {
            logger.errorString("Error while creating ServerLogTraceSpan : " + e.getMessage());
            logger.debugStackTrace(e.getMessage(), e);
        }

        logger.traceString("ServerLogTraceSpanManager.create() completed");
    }

    public  void update(ServerLogTraceSpan serverLogTraceSpan) {
        logger.traceString("ServerLogTraceSpan.update() called");
        if (serverLogTraceSpan == null) {
            logger.infoString("ServerLogTraceSpan object is null");
            return;
        }
        try {
            logger.debugString(() -> "Updating MediatorTraceSpan for correlationID  : " + serverLogTraceSpan.getCorrelationID());
            checkAliveClusterSynchronization();
            // Update assigns no id, so the span is saved under whatever getEntityId() currently
            // returns.
            getPersistenceHandler().saveEntity(serverLogTraceSpan.getEntityId(), serverLogTraceSpan);

            NotifyData notifyData = new NotifyData(NotifierType.SERVER_LOG_TRACE_SPAN_MANAGER, serverLogTraceSpan.getSpanId());
            sendUpdateNotification(notifyData);

            logger.traceString("Successfully updated ServerLogTraceSpan");
        } catch (Exception e) {
            logger.errorString("Error while updating ServerLogTraceSpan : " + e.getMessage());
            logger.debugStackTrace(e.getMessage(), e);
        }
        logger.traceString("ServerLogTraceSpan.update() completed");
    }

    public  void delete(String id) {
        logger.traceString("ServerLogTraceSpan.delete() called");
        if (id == null) {
            logger.infoString("id is null");
            return;
        }
        
        JsonObject payload = new JsonObject();
        payload.addProperty("id", id);

        logger.debugString(() -> "Deleting ServerLogTraceSpan for id : " + id);
        try {
            // A failed delete is logged and swallowed in the same way as create and update.
            getPersistenceHandler().deleteEntity(id);

        } catch (Exception e) {
            logger.errorString("Error while deleting ServerLogTraceSpan : " + e.getMessage());
            logger.debugStackTrace(e.getMessage(), e);
        }
        logger.traceString("ServerLogTraceSpan.delete() completed");
    }

    /**
     * Runs the caller's query unchanged and returns the handler's result list.
     */
    public  List<ServerLogTraceSpan> getServerLogTraceSpans(GatewayQuery.RootQuery<ServerLogTraceSpan> query){
        return getPersistenceHandler().getAllByQuery(query);
    }
}
