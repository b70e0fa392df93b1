/*
 * Exposes mediator trace spans as a trace source. query turns the spans matching a root query into
 * correlation ID entries. getTraceTree loads every span for one correlation ID and builds a tree
 * in which each span is preceded by a generated wrapper entry that carries the span's name,
 * inputs, outputs, configs and timings. Each call looks up the span manager bean afresh and no
 * state is kept between calls.
 */
package com.zallador.apigateway.core.tracer.sources;

import com.zallador.apigateway.api.model.tracer.MediatorTraceSpan;
import com.zallador.apigateway.core.manager.MediatorTraceSpanManager;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.apigateway.runtime.tracer.CorrelationIDInfo;
import com.zallador.apigateway.runtime.tracer.SimpleTraceTree;
import com.zallador.apigateway.runtime.tracer.TraceInfo;
import com.zallador.apigateway.runtime.tracer.TraceSource;
import com.zallador.apigateway.runtime.tracer.TraceSpan;
import com.zallador.apigateway.runtime.tracer.TraceTree;
import com.zallador.pg.init.BeanConfigUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Holds no fields, so every method depends only on its argument and the span manager bean.
 */
public class MediatorLogSource implements TraceSource<MediatorTraceSpan> {

    @Override
    public String getSourceId() {
        // Fixed identifier for this source, distinct from the request/response source's
        // "requestResponse".
        return "mediatorLogSource";
    }

    @Override
    public List<CorrelationIDInfo> query(GatewayQuery.RootQuery<MediatorTraceSpan> rootQuery) {
        // The cast assumes the bean registered under this name is a MediatorTraceSpanManager; any
        // other type throws ClassCastException here.
        MediatorTraceSpanManager mediatorTraceSpanManager = (MediatorTraceSpanManager) BeanConfigUtil.getInstance()
                .getBean("mediatorTraceSpanManager");
        List<MediatorTraceSpan> events = mediatorTraceSpanManager
                .getAllMediatorTraceSpan(rootQuery);
        // One entry per matching span: spans with no correlation ID are dropped and duplicates are
        // kept, so three spans sharing one ID yield three entries with that ID.
        return events.stream().map(MediatorTraceSpan::getCorrelationID)
                .filter(Objects::nonNull)
                .map(CorrelationIDInfo::new)
                .collect(Collectors.toList());
    }

    @Override
    public TraceTree getTraceTree(CorrelationIDInfo correlationIDInfo) {
        MediatorTraceSpanManager mediatorTraceSpanManager = (MediatorTraceSpanManager) BeanConfigUtil.getInstance()
                .getBean("mediatorTraceSpanManager");
        // An empty list yields an empty tree.
        List<MediatorTraceSpan> traceEntities = mediatorTraceSpanManager
                .getMediatorTraceSpanForCorrelationID(correlationIDInfo.getCorrelationId());
        SimpleTraceTree traceTree = new SimpleTraceTree();
        // Each span adds two entries, so n spans give 2n entries in the tree.
        traceEntities.forEach(mediatorTraceSpan -> {
            // Eight characters drawn from the sixteen lowercase hex digits, giving 16^8 (about 4.3
            // billion) possible wrapper IDs.
            String pseudoParentId = RandomStringUtils.random(8, "0123456789abcdef");
            // The span's name becomes the info type. The constructor gets the new ID, then the
            // span's parent, previous and own span IDs, in that order.
            SimpleTraceTree.TraceLog pseudoParentSpan = new SimpleTraceTree.TraceLog(
                    new MediatorTraceInfo(mediatorTraceSpan.getName(), mediatorTraceSpan.getInputs(),
                            mediatorTraceSpan.getOutputs(), mediatorTraceSpan.getConfigs()),
                    pseudoParentId, mediatorTraceSpan.getParentId(),
                    mediatorTraceSpan.getPrevSpanId(), mediatorTraceSpan.getSpanId());
            // The wrapper gets the span's start and end times and dates, so both entries cover the
            // same interval.
            pseudoParentSpan.setStartTime(mediatorTraceSpan.getStartTime());
            pseudoParentSpan.setEndTime(mediatorTraceSpan.getEndTime());
            pseudoParentSpan.setStartDate(mediatorTraceSpan.getStartDate());
            pseudoParentSpan.setEndDate(mediatorTraceSpan.getEndDate());
            // The wrapper is added before the span it wraps.
            traceTree.addSpan(pseudoParentSpan);

            // This overwrites the previous-span ID on the span object returned by the manager,
            // pointing the span at its wrapper; its former value survives only in the wrapper.
            mediatorTraceSpan.setPrevSpanId(pseudoParentId);
            traceTree.addSpan(mediatorTraceSpan);
        });
        return traceTree;
    }

    @Override
    public List<TraceSpan> getTraceSpans(CorrelationIDInfo correlationIDInfo) {
        // Spans are reachable only through getTraceTree; this source returns no flat list.
        return Collections.emptyList();
    }

    /**
     * Info attached to each wrapper entry. It stores the map references it is given, so it
     * reflects later changes to the span's maps.
     */
    public static class MediatorTraceInfo implements TraceInfo {

        private String type;
        private Map<String, Object> input = new HashMap<>();
        private Map<String, Object> output = new HashMap<>();
        private Map<String, Object> config = new HashMap<>();


        /**
         * The empty HashMap defaults are always replaced, so a null argument leaves that field
         * null.
         */
        public MediatorTraceInfo(String name, Map<String, Object> input, Map<String, Object> output, Map<String, Object> config){
            this.type = name;
            this.input = input;
            this.output = output;
            this.config = config;
        }


        public Map<String, Object> getInput() {
            return input;
        }

        public Map<String, Object> getOutput() {
            return output;
        }

        public String getType() {
            return type;
        }

        public Map<String, Object> getConfig() {
            return config;
        }

        @Override
        public String getInfoType() {
            // Fixed tag that tells this info apart from the request/response kind.
            return "mediatorTraceInfo";
        }
    }
}
