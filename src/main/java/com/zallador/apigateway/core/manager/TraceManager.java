/*
 * Builds ordered trace logs for each correlation ID by merging three log sources. Correlation IDs
 * come from the request/response trace span repository: every ID when the argument is blank,
 * otherwise only those matching a correlationID key-value query. For each ID, the mediator,
 * request/response and server sources each give a trace tree, and SimpleTraceSequencer merges them
 * into one list of trace logs.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.datastore.repo.RequestResponseTraceSpanRepository;
import com.zallador.apigateway.core.tracer.sources.MediatorLogSource;
import com.zallador.apigateway.core.tracer.sources.RequestResponseLogSource;
import com.zallador.apigateway.core.tracer.sources.ServerLogSource;
import com.zallador.apigateway.runtime.tracer.CorrelationIDInfo;
import com.zallador.apigateway.runtime.tracer.SimpleTraceSequencer;
import com.zallador.apigateway.runtime.tracer.SimpleTraceTree;
import com.zallador.apigateway.runtime.tracer.TraceTree;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.utils.CollectionUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TraceManager {
    /**
     * The result is keyed by correlation ID and is empty when the query finds none. If two entries
     * share a correlation ID, the later one replaces the earlier.
     */
    public Map<String, List<SimpleTraceTree.TraceLog>> getTraceLog(String correlationID) {

        SimpleTraceSequencer sts = new SimpleTraceSequencer();
        RequestResponseTraceSpanRepository requestResponseTraceSpanRepository = (RequestResponseTraceSpanRepository) ConfigProvider.getInstance().getBeanProvider().getBean("requestResponseTraceSpanRepository");
        RequestResponseLogSource reqRespLogSource = new RequestResponseLogSource(requestResponseTraceSpanRepository);
        ServerLogSource serverLogSource = new ServerLogSource();
        MediatorLogSource mediatorLogSource = new MediatorLogSource();
        List<CorrelationIDInfo> ids;
        // A blank argument selects every recorded correlation ID through the get-all query.
        if (CollectionUtils.isBlank(correlationID)) {
            ids = reqRespLogSource.query(GatewayQueryHelper.buildGetAllQuery());
        } else {
            Map<String, String> query = new HashMap<>();
            query.put("correlationID", correlationID);
            ids = reqRespLogSource.query(GatewayQueryHelper.buildKeyValueQuery(query));

        }

        Map<String, List<SimpleTraceTree.TraceLog>> result = new HashMap<>();
        // The trees are handed to the sequencer in a fixed order: mediator, request/response, then
        // server.
        ids.forEach(id -> result.put(id.getCorrelationId(), sts.sequence(Arrays.asList(new TraceTree[]{mediatorLogSource.getTraceTree(id), reqRespLogSource.getTraceTree(id), serverLogSource.getTraceTree(id)}))));

        return result;


    }


}
