/*
 * Stores request/response trace spans through the persistence handler inherited from BaseManager
 * and tells other cluster nodes about each create and update. create and update follow the same
 * steps: return early on null input, call checkAliveClusterSynchronization, save the span under
 * its entity id, then send a notification keyed by its span id. Any exception in those steps is
 * logged and swallowed, so callers never see a failure. delete removes an entry by id and sends no
 * notification, and getRequestResponseTraceSpans hands a query straight to the handler.
 */
package com.zallador.apigateway.core.manager;

import com.google.gson.JsonObject;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.tracer.RequestResponseTraceSpan;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.tracer.IRequestResponseTraceSpanManager;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.List;

public class RequestResponseTraceSpanManager extends BaseManager<RequestResponseTraceSpan> implements
		IRequestResponseTraceSpanManager {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(RequestResponseTraceSpanManager.class,
			ILoggerProvider.LoggingFacility.ADMINISTRATION);
	private static final PGLogger logger = LOG_RES.logger();
	
	public RequestResponseTraceSpanManager() {
		// Registers the notifier type and entity type with the base class, which supplies the
		// persistence handler and notification methods used below.
		super(NotifierType.REQUEST_RESPONSE_TRACE_SPAN_MANAGER, GatewayEntityType.REQUEST_RESPONSE_TRACE_SPAN);
	}

	public void create(RequestResponseTraceSpan requestResponseTraceSpan) {
		logger.traceString( "RequestResponseTraceSpan.create() called");
		if (requestResponseTraceSpan == null) {
			logger.infoString( "RequestResponse object is null while creating");
			return;
		}
		try {
			logger.traceString(() -> "Creating RequestResponseTraceSpan for spanID : " + requestResponseTraceSpan.getSpanId());
			
			// This runs inside the try before any write, so if it throws, nothing is saved or
			// notified and the error is only logged.
			checkAliveClusterSynchronization();

			// Only a span with no id gets a generated one; an id that is already set is kept.
			if (requestResponseTraceSpan.getId() == null) {
				requestResponseTraceSpan.setId(PGUuidStringGenerator.generate());
			}

			// The save comes before the notification, so a failed save skips the notification.
			getPersistenceHandler().saveEntity(requestResponseTraceSpan.getEntityId(), requestResponseTraceSpan);
			// The notification carries the span id, not the entity id used for saving.
			NotifyData notifyData = new NotifyData(NotifierType.REQUEST_RESPONSE_TRACE_SPAN_MANAGER, requestResponseTraceSpan.getSpanId());
			sendCreateNotification(notifyData);

			logger.traceString( "Successfully created RequestResponseTraceSpan");
		} catch (Exception e) {
			logger.errorString( "Error while creating RequestResponseTraceSpan : " + e.getMessage());
			logger.debugStackTrace(e.getMessage(), e);
		}
		logger.traceString( "RequestResponseTraceSpan.create() completed");
	}

	public void update(RequestResponseTraceSpan mediatorTraceSpan) {
		logger.traceString( "RequestResponseTraceSpan.update() called");
		
		if (mediatorTraceSpan == null) {
			logger.infoString( "RequestResponseTraceSpan object is null");
			return;
		}
		try {
			logger.debugString(() -> "Updating MediatorTraceSpan for correlationID  : " + mediatorTraceSpan.getCorrelationID());
			
			checkAliveClusterSynchronization();
			
			// Unlike create, update never assigns an id, so the span must already carry what
			// getEntityId needs.
			getPersistenceHandler().saveEntity(mediatorTraceSpan.getEntityId(), mediatorTraceSpan);
			NotifyData notifyData = new NotifyData(NotifierType.REQUEST_RESPONSE_TRACE_SPAN_MANAGER, mediatorTraceSpan.getSpanId());
			sendUpdateNotification(notifyData);
			
			logger.traceString( "Successfully updated ServerLogTraceSpan");
		} catch (Exception e) {
			logger.errorString( "Error while updating ServerLogTraceSpan : " + e.getMessage());
			logger.debugStackTrace(e.getMessage(), e);
		}
		
		logger.traceString( "ServerLogTraceSpan.update() completed");
	}
	
	public void delete(String id) {
		logger.traceString("ServerLogTraceSpan.delete() called");

		if (id == null) {
			logger.infoString( "id is null");
			return;
		}

		JsonObject payload = new JsonObject();
		payload.addProperty("id", id);
		logger.debugString(() -> "Deleting ServerLogTraceSpan for id : " + id);
		
		try {
			// Deletes skip the cluster synchronization check and send no cluster notification.
			getPersistenceHandler().deleteEntity(id);
		} catch (Exception e) {
			logger.errorString( "Error while deleting ServerLogTraceSpan : " + e.getMessage());
			logger.debugStackTrace(e.getMessage(), e);
		}

		logger.traceString( "ServerLogTraceSpan.delete() completed");
	}

	@Override
	public List<RequestResponseTraceSpan> getRequestResponseTraceSpans(final GatewayQuery.RootQuery<RequestResponseTraceSpan> query) {
		return getPersistenceHandler().getAllByQuery(query);
	}
	
}
