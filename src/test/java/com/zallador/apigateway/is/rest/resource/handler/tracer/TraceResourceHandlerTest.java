/*
 * The tests save spans directly through the span manager beans. They then poll GET
 * /tracer/{correlationID} until the data store shows the spans, and check the archive export and
 * its re-import. Each test makes its correlation id unique with System.nanoTime and removes the
 * documents it stored in a finally block, whether or not the asserts pass. The delete calls build
 * index names from "gateway_" plus the tenant id. The gateway is started once, behind the licence
 * check, before the tests.
 */
package com.zallador.apigateway.is.rest.resource.handler.tracer;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.zallador.apigateway.api.model.tracer.MediatorTraceSpan;
import com.zallador.apigateway.api.model.tracer.RequestResponseTraceSpan;
import com.zallador.apigateway.api.model.tracer.ServerLogTraceSpan;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.tracer.IServerLogTraceSpanManager;
import com.zallador.pg.tracer.ITraceSpanManager;
import com.zallador.apigateway.runtime.tracer.ServerLogInfo;
import com.zallador.apigateway.runtime.tracer.TraceSpan;

/**
 * /tracer/{correlationID}: the spans the runtime records for a traced invocation (saved by the traceSpanManager into the
 * request/response and mediator trace span indices) read back as one trace, and exported as a zip.
 */
class TraceResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void recordedSpansAreReadBackAndExported() throws Exception {
        // The nanoTime suffix keeps spans from other runs out of this trace.
        String correlationId = "traceTest-" + System.nanoTime();
        RequestResponseTraceSpan request = new RequestResponseTraceSpan();
        request.setCorrelationID(correlationId);
        request.setSpanId("rr1");
        request.setType("request");
        request.setRequest(Map.of("httpMethod", "GET"));
        MediatorTraceSpan mediator = new MediatorTraceSpan();
        mediator.setCorrelationID(correlationId);
        mediator.setSpanId("m1");
        mediator.setName("routing");
        List<TraceSpan> spans = new ArrayList<>(List.of(request, mediator));
        ((ITraceSpanManager) BeanConfigUtil.getInstance().getBean("traceSpanManager")).saveTraceSpans(spans);
        try {
            // Reading and exporting sit in a helper, so the finally block below removes the spans
            // whatever the helper throws.
            readBackAndExport(correlationId);
        } finally {
            ElasticsearchClient client = BeanConfigUtil.getInstance().getBean("elasticSearchClient");
            String tenant = "gateway_" + ((TenantInfoProvider) BeanConfigUtil.getInstance().getBean(TenantInfoProvider.BEAN_NAME)).getTenantId();
            // Each span is removed from its own index: the request span from the request/response
            // index, the mediator span from the mediator index.
            client.deleteDocument(tenant + "_requestresponsetracespans", "", request.getId(), true);
            client.deleteDocument(tenant + "_mediatortracespan", "", mediator.getId(), true);
        }
    }

    /** Server-log spans, stored by the serverLogTraceSpanManager, join the trace of their request span. */
    @Test
    void serverLogSpansAreReadBackWithTheirTrace() throws Exception {
        String correlationId = "traceLogTest-" + System.nanoTime();
        RequestResponseTraceSpan request = new RequestResponseTraceSpan();
        request.setCorrelationID(correlationId);
        request.setSpanId("rr1");
        request.setType("request");
        ((ITraceSpanManager) BeanConfigUtil.getInstance().getBean("traceSpanManager")).saveTraceSpans(new ArrayList<>(List.of(request)));
        IServerLogTraceSpanManager logs = BeanConfigUtil.getInstance().getBean("serverLogTraceSpanManager");
        List<ServerLogTraceSpan> spans = new ArrayList<>();
        for (String line : List.of("first line", "second line")) {
            ServerLogInfo info = new ServerLogInfo();
            info.addLine(line);
            // Because spans.size() is 0 and then 1, the first span gets "log0" with a null last
            // argument, and the second gets "log1" with "log0". Both carry "rr1", the span id of
            // the request saved above.
            ServerLogTraceSpan span = new ServerLogTraceSpan(info, "log" + spans.size(), "rr1", spans.isEmpty() ? null : "log0");
            span.setCorrelationID(correlationId);
            logs.create(span);
            spans.add(span);
        }
        try {
            List<Object> lines = new ArrayList<>();
            // Polls up to 20 times, 500 ms apart (about 10 seconds), and stops once two lines are
            // gathered. The list is cleared each round, so lines from an earlier partial read are
            // not counted twice.
            for (int i = 0; i < 20 && lines.size() < 2; i++) {
                Thread.sleep(500); // the data store shows the spans after its refresh
                lines.clear();
                IData[] trace = (IData[]) call(ResourceType.TRACER, "GET", "$resourceID", correlationId).get("trace", correlationId);
                // A trace that is not there yet comes back null and counts as empty, so the loop
                // simply tries again.
                for (IData log : trace == null ? new IData[0] : trace) {
                    Object logLines = HandlerCall.value(log, "trace", "logs");
                    if (logLines != null) {
                        lines.addAll(List.of((Object[]) logLines));
                    }
                }
            }
            // Comparing lists also checks the order: the first line must come before the second.
            assertEquals(List.of("first line", "second line"), lines);
        } finally {
            // Log spans are deleted through the log manager; the request span is deleted straight
            // from its index.
            spans.forEach(span -> logs.delete(span.getId()));
            ElasticsearchClient client = BeanConfigUtil.getInstance().getBean("elasticSearchClient");
            String tenant = "gateway_" + ((TenantInfoProvider) BeanConfigUtil.getInstance().getBean(TenantInfoProvider.BEAN_NAME)).getTenantId();
            client.deleteDocument(tenant + "_requestresponsetracespans", "", request.getId(), true);
        }
    }

    /** The trace read back, exported as a zip and the zip imported again. */
    private static void readBackAndExport(String correlationId) throws Exception {
        IData[] trace = null;
        // Loops until both saved spans (request and mediator) are visible or 20 tries have passed.
        for (int i = 0; i < 20 && (trace == null || trace.length < 2); i++) {
            Thread.sleep(500); // the data store shows the spans after its refresh
            trace = (IData[]) call(ResourceType.TRACER, "GET", "$resourceID", correlationId).get("trace", correlationId);
        }
        List<Object> types = new ArrayList<>();
        for (IData log : trace) {
            types.add(HandlerCall.value(log, "trace", "type"));
        }
        // The mediator span was saved with the name "routing", and the test expects that name
        // among the trace types next to "request".
        assertTrue(types.containsAll(List.of("request", "routing")), types.toString());

        // The json body lists the correlation ids to export, each with a status. The answer body
        // holds the zip bytes.
        byte[] zip = call(ResourceType.TRACER, "POST", "$resourceID", "archive", "apiId", "traceTest-api",
                "json", "{\"correlationIDs\":[{\"correlationID\":\"" + correlationId + "\",\"status\":\"SUCCESS\"}]}").body;
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                entries.add(entry.getName());
            }
        }
        // The archive must hold transaction_events.json and one file per exported correlation id,
        // named "<id>.json".
        assertTrue(entries.containsAll(List.of("transaction_events.json", correlationId + ".json")), entries.toString());

        // The exported archive, uploaded again, is read back (not stored).
        String body = "--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"requests.zip\"\r\n\r\n"
                + new String(zip, StandardCharsets.ISO_8859_1) + "\r\n--B--\r\n";
        HandlerCall imported = call(ResourceType.TRACER, "POST", "$resourceID", "import", "header:Content-Type",
                "multipart/form-data; boundary=B", "contentStream", new ByteArrayInputStream(body.getBytes(StandardCharsets.ISO_8859_1)));
        // The apiId in the import answer is the one given at export, so it was read back out of
        // the archive.
        assertEquals("traceTest-api", imported.get("apiId"));
        assertTrue(imported.get("traceInfo") != null);
    }

    @Test
    void exportWithoutCorrelationIdsIsRefused() {
        // Without the json body the archive export is refused. An action other than archive or
        // import after the resource id is unsupported.
        assertThrows(BadRequestException.class, () -> call(ResourceType.TRACER, "POST", "$resourceID", "archive"));
        assertThrows(UnsupportedOperationException.class, () -> call(ResourceType.TRACER, "POST", "$resourceID", "other"));
    }
}
