/*
 * Exposes request/response trace spans as a trace source. query reads matching spans through the
 * repository passed to the constructor and turns them into correlation ID entries. getTraceTree
 * instead fetches spans from a manager bean by a correlationID key-value query. It pairs each span
 * with a generated wrapper entry carrying its type, request, response and timings, and points the
 * span at that wrapper. getTraceSpans returns an empty list.
 */
package com.zallador.apigateway.core.tracer.sources;

import com.zallador.apigateway.api.model.tracer.RequestResponseTraceSpan;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.datastore.repo.RequestResponseTraceSpanRepository;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.apigateway.runtime.tracer.CorrelationIDInfo;
import com.zallador.apigateway.runtime.tracer.SimpleTraceTree;
import com.zallador.apigateway.runtime.tracer.TraceInfo;
import com.zallador.apigateway.runtime.tracer.TraceSource;
import com.zallador.apigateway.runtime.tracer.TraceSpan;
import com.zallador.apigateway.runtime.tracer.TraceTree;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.tracer.IRequestResponseTraceSpanManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;

/**
 * The only state is the repository set at construction, which query uses.
 */
public class RequestResponseLogSource implements TraceSource<RequestResponseTraceSpan>{

    private RequestResponseTraceSpanRepository requestResponseTraceSpanRepository;

    public RequestResponseLogSource(RequestResponseTraceSpanRepository requestResponseTraceSpanRepository) {
        this.requestResponseTraceSpanRepository = requestResponseTraceSpanRepository;
    }

    @Override
    public String getSourceId() {
        // Fixed identifier for this source, distinct from the mediator source's
        // "mediatorLogSource".
        return "requestResponse";
    }

    @Override
    public List<CorrelationIDInfo> query(GatewayQuery.RootQuery<RequestResponseTraceSpan> rootQuery) {
        List<RequestResponseTraceSpan> requestResponseTraceSpanList = requestResponseTraceSpanRepository
                .findRecords(rootQuery);
        // One entry per matching span: spans with no correlation ID are dropped and duplicates are
        // kept, so two spans with the same ID give two equal entries.
        return requestResponseTraceSpanList.stream().map(RequestResponseTraceSpan::getCorrelationID)
                .filter(Objects::nonNull)
                .map(CorrelationIDInfo::new)
                .collect(Collectors.toList());
    }

    @Override
    public TraceTree getTraceTree(CorrelationIDInfo correlationIDInfo) {
        final SimpleTraceTree traceTree = new SimpleTraceTree();

        // The bean is looked up on each call; if the bean under this name is not an
        // IRequestResponseTraceSpanManager, the cast throws ClassCastException.
        IRequestResponseTraceSpanManager requestResponseTraceSpanManager = (IRequestResponseTraceSpanManager) BeanConfigUtil.getInstance()
                .getBean("requestResponseTraceSpanManager");

        // The map holds the single condition correlationID = the given ID, which
        // GatewayQueryHelper turns into the query passed to the manager.
        Map<String, String> map = new HashMap<>();
        map.put("correlationID", correlationIDInfo.getCorrelationId());

        List<RequestResponseTraceSpan> traceEntities = requestResponseTraceSpanManager
                .getRequestResponseTraceSpans(GatewayQueryHelper.buildKeyValueQuery(map));

        // A null result and an empty list both return an empty tree.
        if(traceEntities != null) {
            traceEntities.forEach(requestResponseTraceSpan -> {
                // Eight characters drawn from the sixteen lowercase hex digits, giving 16^8 (about
                // 4.3 billion) possible wrapper IDs.
                String pseudoParentId = RandomStringUtils.random(8, "0123456789abcdef");
                // The info takes the span's type, request and response but no config. The
                // constructor gets the new ID, then the span's parent, previous and own span IDs,
                // in that order.
                SimpleTraceTree.TraceLog pseudoParentSpan = new SimpleTraceTree.TraceLog(
                        new RequestResponseTraceInfo(requestResponseTraceSpan.getType(), requestResponseTraceSpan.getRequest(),
                                requestResponseTraceSpan.getResponse()),
                        pseudoParentId, requestResponseTraceSpan.getParentId(),
                        requestResponseTraceSpan.getPrevSpanId(), requestResponseTraceSpan.getSpanId());
                // The wrapper gets the span's start and end times and dates, so both entries cover
                // the same interval.
                pseudoParentSpan.setStartTime(requestResponseTraceSpan.getStartTime());
                pseudoParentSpan.setEndTime(requestResponseTraceSpan.getEndTime());
                pseudoParentSpan.setStartDate(requestResponseTraceSpan.getStartDate());
                pseudoParentSpan.setEndDate(requestResponseTraceSpan.getEndDate());
                // The wrapper is added before its span, so n spans add 2n entries.
                traceTree.addSpan(pseudoParentSpan);

                // This overwrites the previous-span ID on the span object the manager returned,
                // pointing it at the wrapper; the old value survives only in the wrapper.
                requestResponseTraceSpan.setPrevSpanId(pseudoParentId);
                traceTree.addSpan(requestResponseTraceSpan);
            });
        }
        return traceTree;
    }

    @Override
    public List<TraceSpan> getTraceSpans(CorrelationIDInfo correlationIDInfo) {
        // Spans are reachable only through getTraceTree; this source returns no flat list.
        return Collections.emptyList();
    }

    /**
     * Info attached to each wrapper entry. It keeps the request and response map references it is
     * given rather than copies.
     */
    public static class RequestResponseTraceInfo implements TraceInfo {

        private String type;
        private Map<String, Object> request = new HashMap<>();
        private Map<String, Object> response = new HashMap<>();


        /**
         * The empty HashMap defaults are always replaced, so a null argument leaves that field
         * null.
         */
        public RequestResponseTraceInfo(String type, Map<String, Object> request, Map<String, Object> response) {
            this.type = type;
            this.request = request;
            this.response = response;
        }


        public String getType() {
            return type;
        }

        public Map<String, Object> getRequest() { return request;}

        public Map<String, Object> getResponse() { return response; }

        @Override
        public String getInfoType() {
            // Fixed tag that tells this info apart from the mediator kind.
            return "requestResponseTraceInfo";
        }
    }
}
