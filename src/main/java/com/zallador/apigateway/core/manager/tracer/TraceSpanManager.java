/*
 * Persists batches of gateway trace spans to Elasticsearch in a single _bulk call. saveTraceSpans
 * picks one of three tenant-specific indices by each span's concrete type, gives a span a
 * generated id if it has none, serializes it to JSON with a shared Jackson mapper, and sends the
 * whole batch through the mediator repository's data store client. Failures are logged and never
 * thrown to the caller. The class registers as a cluster notification sender but ignores create,
 * update and delete notices.
 */
package com.zallador.apigateway.core.manager.tracer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.operations.BulkResponse;
import com.zallador.apigateway.api.model.tracer.MediatorTraceSpan;
import com.zallador.apigateway.api.model.tracer.RequestResponseTraceSpan;
import com.zallador.apigateway.api.model.tracer.ServerLogTraceSpan;
import com.zallador.apigateway.core.cluster.AbstractNotificationSender;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.datastore.repo.MediatorTraceSpanRepository;
import com.zallador.apigateway.core.datastore.repo.RequestResponseTraceSpanRepository;
import com.zallador.apigateway.core.datastore.repo.ServerLogTraceSpanRepository;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.runtime.tracer.TraceSpan;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.tracer.ITraceSpanManager;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.text.MessageFormat;
import java.util.Collection;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.common.xcontent.XContentType;
import org.springframework.beans.factory.annotation.Autowired;

public class TraceSpanManager extends AbstractNotificationSender implements ITraceSpanManager {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
            .getLoggingProvider().getLoggingResources(TraceSpanManager.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final ILogger LOGGER = LOG_RES.logger();

    /**
     * Index name patterns: MessageFormat puts the tenant id at {0}, so tenant id acme gives
     * gateway_acme_mediatortracespan, with one index per span type per tenant.
     */
    private static final String INDEX_MEDIATOR_TRACE_SPAN = "gateway_{0}_mediatortracespan";
    private static final String INDEX_REQUEST_RESPONSE_TRACE_SPANS = "gateway_{0}_requestresponsetracespans";
    private static final String INDEX_SERVER_LOG_TRACE_SPANS = "gateway_{0}_serverlogtracespans";

    @Autowired
    private TenantInfoProvider tenantInfoProvider;

    @Autowired
    private MediatorTraceSpanRepository mtsRepository;

    @Autowired
    private RequestResponseTraceSpanRepository rrtsRepository;

    @Autowired
    private ServerLogTraceSpanRepository sltsRepository;

    /**
     * One default-configured mapper is shared by all three request builders.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    public TraceSpanManager() {
        // Registers this sender with the base class under the trace span notifier type.
        super(NotifierType.TRACE_SPAN_MANAGER);
    }

    /**
     * The three notification handlers do nothing, so cluster notices for this type cause no local
     * change.
     */
    @Override
    public void notifyCreate(NotifyData notifyData) { };

    @Override
    public void notifyUpdate(NotifyData notifyData) { };

    @Override
    public void notifyDelete(NotifyData notifyData) { };

    public void saveTraceSpans(Collection<TraceSpan> traceSpans) {
        // Null or empty input returns before any request is built or sent, logging only at debug
        // level.
        if (CollectionUtils.eitherNullOrEmpty(traceSpans)) {
            LOGGER.debugString( () -> {
                return "No tracer objects to save.";
            });
            return;
        }
        // Building and sending share one try, so an exception from the cluster check,
        // serialization or the client aborts the whole save, is logged, and never reaches the
        // caller.
        try {
            BulkRequest bulkRequest = new BulkRequest();
            this.checkAliveClusterSynchronization();
            // A span of any other concrete type matches no branch and is skipped without a log
            // entry, yet it still counts in the size logged below.
            for (TraceSpan traceSpan : traceSpans) {
                if (traceSpan instanceof MediatorTraceSpan) {
                    bulkRequest.add(createIndexRequestForMediatorTraceSpan((MediatorTraceSpan) traceSpan));
                } else if (traceSpan instanceof RequestResponseTraceSpan) {
                    bulkRequest.add(createIndexRequestForReqRespTraceSpan((RequestResponseTraceSpan) traceSpan));
                } else if ((Object) traceSpan instanceof ServerLogTraceSpan) {
                    bulkRequest.add(createIndexRequestForServerLogTraceSpan((ServerLogTraceSpan) (Object) traceSpan));
                }
            }

            LOGGER.traceString( () -> "Saving " + traceSpans.size() + " tracer objects to Elasticsearch using _bulk API.");
            // One call through the mediator repository's client carries all three span types,
            // because each request names its own index.
            BulkResponse bulkResponse = this.mtsRepository.getDataStoreClient().bulkRequest(bulkRequest);
            LOGGER.traceString( () -> "Time taken: " + bulkResponse.getTook() +
                    ", Status of bulk save: " + (bulkResponse.hasFailures() ? "FAILURE" : "SUCCESS"));
            // A failure is only logged with the response's failure message; nothing is retried and
            // the caller is not told.
            if (bulkResponse.hasFailures()) {
                LOGGER.errorString( () -> "Error occurred during bulk save of tracer objects. Error message:");
                LOGGER.errorString( bulkResponse::buildFailureMessage );
            }
        } catch (Exception ex) {
            LOGGER.errorString( () -> "Error occurred while performing bulk save of tracer objects: " + ex.getMessage());
            LOGGER.debugStackTrace( () -> "Error occurred while performing bulk save of tracer objects:", ex);
        }
    }

    /**
     * A missing or empty id is replaced with a generated UUID string written back onto the
     * caller's span, so saving the same object again reuses that id. OpType INDEX creates the
     * document or replaces one with the same id, so repeated saves overwrite rather than
     * duplicate.
     */
    private IndexRequest createIndexRequestForMediatorTraceSpan (MediatorTraceSpan traceSpan) throws JsonProcessingException {
        if (CollectionUtils.eitherNullOrEmpty( traceSpan.getId())) {
            traceSpan.setId(PGUuidStringGenerator.generate());
        }

        IndexRequest indexRequest = new IndexRequest(MessageFormat.format(INDEX_MEDIATOR_TRACE_SPAN, this.tenantInfoProvider.getTenantId()));
        indexRequest.id(traceSpan.getId())
                .opType(DocWriteRequest.OpType.INDEX)
                .source(this.objectMapper.writeValueAsString(traceSpan), XContentType.JSON);

        return indexRequest;
    }

    /**
     * Same steps as the mediator builder, but the target is the request/response index for the
     * current tenant.
     */
    private IndexRequest createIndexRequestForReqRespTraceSpan (RequestResponseTraceSpan traceSpan) throws JsonProcessingException {
        if (CollectionUtils.eitherNullOrEmpty( traceSpan.getId())) {
            traceSpan.setId(PGUuidStringGenerator.generate());
        }

        IndexRequest indexRequest = new IndexRequest(MessageFormat.format(INDEX_REQUEST_RESPONSE_TRACE_SPANS, this.tenantInfoProvider.getTenantId()));
        indexRequest.id(traceSpan.getId())
                .opType(DocWriteRequest.OpType.INDEX)
                .source(this.objectMapper.writeValueAsString(traceSpan), XContentType.JSON);

        return indexRequest;
    }

    /**
     * Same steps for server log spans; the tenant id is read for every request rather than cached.
     */
    private IndexRequest createIndexRequestForServerLogTraceSpan (ServerLogTraceSpan traceSpan) throws JsonProcessingException {
        if (CollectionUtils.eitherNullOrEmpty( traceSpan.getId())) {
            traceSpan.setId(PGUuidStringGenerator.generate());
        }

        IndexRequest indexRequest = new IndexRequest(MessageFormat.format(INDEX_SERVER_LOG_TRACE_SPANS, this.tenantInfoProvider.getTenantId()));
        indexRequest.id(traceSpan.getId())
                .opType(DocWriteRequest.OpType.INDEX)
                .source(this.objectMapper.writeValueAsString(traceSpan), XContentType.JSON);

        return indexRequest;
    }
}
