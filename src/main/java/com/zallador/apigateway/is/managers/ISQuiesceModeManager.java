/*
 * Switches the server in and out of quiesce mode and reports the result through a webhook
 * notification. DESIGNTIME swaps the REST dispatch handlers for quiesce-aware ones built on the
 * injected processor. ALL validates the quiesce port, restores the standard handlers, then runs
 * quietAll on a background server thread. quietAll quiesces the server without its cluster and
 * package handlers, flushes in-memory data, and then runs those handlers. The current QuiesceMode
 * is kept in a field that notifyWebhook and updateStatus read and update, so it must be set before
 * any notification.
 */
package com.zallador.apigateway.is.managers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.quiesce.BlockType;
import com.zallador.apigateway.api.model.quiesce.FlushType;
import com.zallador.apigateway.api.model.quiesce.QuiesceMode;
import com.zallador.apigateway.core.administration.IQuiesceModeManager;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.apigateway.is.util.UMCUtil;
import com.zallador.apigateway.migration.Status;
import com.zallador.apigateway.quiesce.IQuiesceModeDataFlusher;
import com.zallador.apigateway.quiesce.QuiesceModeException;
import com.zallador.apigateway.webhook.QuiesceModeDataFlusherReport;
import com.zallador.apigateway.webhook.QuiesceModeResult;
import com.zallador.apigateway.webhook.WebhookEventType;
import com.zallador.apigateway.webhook.WebhookNotification;
import com.zallador.pg.http.IQuiesceModeProcessor;
import com.zallador.pg.http.QuiesceModeRESTHandler;
import com.zallador.pg.http.QuiesceModeRESTHandlerV2;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.cache.BaseCacheManager;
import com.zallador.pg.webhook.IWebhookNotificationManager;
import com.wm.app.b2b.server.HTTPDispatch;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.RESTHandler;
import com.wm.app.b2b.server.RESTHandlerV2;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ISQuiesceModeManager implements IQuiesceModeManager {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ISQuiesceModeManager.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    private final IQuiesceModeProcessor quiesceModeProcessor;
    /**
     * Starts as an empty map, so flushing before setDataFlushers is called does nothing.
     */
    private Map<FlushType, IQuiesceModeDataFlusher> dataFlushers = Collections.emptyMap();

    /**
     * Null until setQuiesceMode, goQuiet or goActive assigns it; notifyWebhook reads its block and
     * enable flag.
     */
    private QuiesceMode quiesceMode;


    public ISQuiesceModeManager(IQuiesceModeProcessor quiesceModeProcessor) {
        this.quiesceModeProcessor = quiesceModeProcessor;
    }

    public void setDataFlushers(Map<FlushType, IQuiesceModeDataFlusher> dataFlushers) {
        this.dataFlushers = dataFlushers;
    }

    @Override
    public QuiesceMode getQuiesceMode() {
        return quiesceMode;
    }

    @Override
    public void flushInMemoryData() {
        // Only the controlling cluster node runs the flushers; other nodes skip flushing entirely.
        // Reports here are only logged at debug level.
        if (BaseCacheManager.inst().isControllingNodeInCluster()) {
            LOG_RES.logger().debugString("Running data flush handlers");
            List<QuiesceModeDataFlusherReport> flushReports = new ArrayList<>();
            dataFlushers.forEach((k, v) -> flushReports.add(v.flush()));
            flushReports.forEach(report -> LOG_RES.logger().debugString(report.toString()));
        }
    }

    public void setQuiesceMode(QuiesceMode quiesceMode) {
        this.quiesceMode = quiesceMode;
    }

    @Override
    public void goQuiet(QuiesceMode quiesceMode) {
        LOG_RES.logger().debugString("Enabling quiesce mode for " + quiesceMode.getBlock());
        if (BlockType.DESIGNTIME == quiesceMode.getBlock()) {
            setQuiesceMode(quiesceMode);
            RESTHandler restHandler = new QuiesceModeRESTHandler(quiesceModeProcessor);
            RESTHandlerV2 restHandlerV2 = new QuiesceModeRESTHandlerV2(quiesceModeProcessor);
            // The true flag sends a DESIGNTIME-completed webhook right after the handlers are
            // swapped.
            addRESTHandlers(restHandler, restHandlerV2, true);
        } else if (BlockType.ALL == quiesceMode.getBlock()) {
            // This runs before the mode is stored, so an invalid quiesce port throws
            // QuiesceModeException and leaves the stored mode and handlers unchanged.
            validateQuiescePort();
            setQuiesceMode(quiesceMode);
            // The false flag skips the webhook here, because quietAll sends the ALL-completed
            // notification itself.
            addRESTHandlers(new RESTHandler(), new RESTHandlerV2(), false);
            // ServerThread is the thread factory, so quietAll runs on a server thread. goQuiet
            // returns before quietAll finishes, and shutdown lets the submitted task complete
            // while accepting no new ones.
            ExecutorService executor = Executors.newSingleThreadExecutor(ServerThread::new);
            executor.submit(
                    () -> {
                        quietAll(quiesceMode);
                    }
            );
            executor.shutdown();
        }
        LOG_RES.logger().debugString("Quiesce mode for " + quiesceMode.getBlock() + " is enabled");
    }

    @Override
    public void goActive(QuiesceMode quiesceMode) {
        LOG_RES.logger().debugString("Disabling quiesce mode for " + quiesceMode.getBlock());
        // Only DESIGNTIME is handled; for any other block type the stored mode and handlers stay
        // as they are and only the log lines are written.
        if (BlockType.DESIGNTIME == quiesceMode.getBlock()) {
            setQuiesceMode(quiesceMode);
            RESTHandler restHandler = new RESTHandler();
            RESTHandlerV2 restHandlerV2 = new RESTHandlerV2();
            addRESTHandlers(restHandler, restHandlerV2, true);
        }
        LOG_RES.logger().debugString("Quiesce mode for " + quiesceMode.getBlock() + " is disabled");
    }

    /**
     * Each handler is registered under its default directive and also under the directive named in
     * the matching system property, when that is set and different. Example: RESTDirective "api"
     * maps restHandler to both "rest" and "api".
     */
    private void addRESTHandlers(RESTHandler restHandler, RESTHandlerV2 restHandlerV2, boolean notify) {
        HTTPDispatch.addHandler("rest", restHandler);
        String directive = System.getProperty("watt.server.RESTDirective");
        if (directive != null && directive.length() > 0 && !directive.equals("rest")) {
            HTTPDispatch.addHandler(directive, restHandler);
        }

        HTTPDispatch.addHandler("restv2", restHandlerV2);
        directive = System.getProperty("watt.server.RESTDirective.V2");
        if (directive != null && directive.length() > 0 && !directive.equals("restv2")) {
            HTTPDispatch.addHandler(directive, restHandlerV2);
        }

        if(notify) {
            // The same DESIGNTIME-completed event is sent whether the mode was enabled or
            // disabled; the result's enable flag tells them apart.
            notifyWebhook(Status.SUCCESS, WebhookEventType.MIGRATION_QUIESCE_DESIGNTIME_COMPLETED);
        }
    }

    /**
     * Runs IS quiesce mode without the cluster and package quiesce mode handlers, flushes in-memory data,
     * then invokes the cluster and package handlers afterwards.
     */
    private void quietAll(QuiesceMode quiesceMode) {
        // A temporary privileged user is installed on this background thread before the server
        // quiesce framework is called.
        setInvokeState();
        List<QuiesceAssetHandlerReport> quiesceReports = new ArrayList<>();
        List<QuiesceModeDataFlusherReport> flushReports = new ArrayList<>();
        try {
            QuiesceModeManager quiesceModeManager = QuiesceModeManager.getInstance();
            LOG_RES.logger().debugString("Unregistering cluster and package quiesce mode handlers");
            Map<AssetType, List<QuiesceAssetHandler>> delayedHandlers = new EnumMap<>(AssetType.class);
            // The cluster and package handler lists are copied before they are cleared, so the
            // handlers can be registered again and run later in a fixed order.
            delayedHandlers.put(AssetType.CLUSTER, new ArrayList<>(quiesceModeManager.getHandler(AssetType.CLUSTER)));
            delayedHandlers.put(AssetType.PACKAGE, new ArrayList<>(quiesceModeManager.getHandler(AssetType.PACKAGE)));
            quiesceModeManager.getHandler(AssetType.CLUSTER).clear();
            quiesceModeManager.getHandler(AssetType.PACKAGE).clear();
            LOG_RES.logger().debugString("Invoking IS quiesce mode without cluster and package quiesce mode handlers");
            try {
                quiesceReports = quiesceModeManager.goQuiet(0);
            } finally {
                // Re-registration happens in finally, so the handlers are restored even if the
                // server quiesce call throws.
                LOG_RES.logger().debugString("Re-registering cluster and package quiesce mode handlers");
                delayedHandlers.values().forEach(list -> list.forEach(quiesceModeManager::registerHandler));
            }

            if (BaseCacheManager.inst().isControllingNodeInCluster()) {
                LOG_RES.logger().debugString("Running data flush handlers");
                // An empty flush list means every flusher runs; otherwise only the listed types
                // run. A listed type with no flusher gives null from the map, and the resulting
                // exception is reported as a failure by the catch below.
                if (quiesceMode.getFlush().isEmpty()) {
                    dataFlushers.forEach((k, v) -> flushReports.add(v.flush()));
                } else {
                    quiesceMode.getFlush().forEach(fData -> flushReports.add(dataFlushers.get(fData).flush()));
                }
            }

            LOG_RES.logger().debugString("Invoking cluster quiesce mode handler");
            // An effectively final alias lets the lambda add the cluster handler reports to the
            // same list.
            List<QuiesceAssetHandlerReport> finalQuiesceReports = quiesceReports;
            delayedHandlers.get(AssetType.CLUSTER).forEach(qah -> finalQuiesceReports.add(qah.quiesceAssets(IS_STATUS.ACTIVE)));
            LOG_RES.logger().debugString("Notifying webhook for quiesce mode setting");
            // The webhook fires after the cluster handlers but before the package handlers, whose
            // reports are not collected.
            notifyWebhook(quiesceReports, flushReports, Status.SUCCESS, WebhookEventType.MIGRATION_QUIESCE_ALL_COMPLETED);
            LOG_RES.logger().debugString("Invoking package quiesce mode handler");
            delayedHandlers.get(AssetType.PACKAGE).forEach(qah -> qah.quiesceAssets(IS_STATUS.ACTIVE));
        } catch (RuntimeException e) {
            LOG_RES.logger().debugStackTrace(e.getLocalizedMessage(), e);
            flushReports.add(new QuiesceModeDataFlusherReport(Status.FAILURE, e.getLocalizedMessage()));
            notifyWebhook(quiesceReports, flushReports, Status.FAILURE, WebhookEventType.MIGRATION_QUIESCE_ALL_COMPLETED);
        }
    }

    private void notifyWebhook(Status status, WebhookEventType type) {
        notifyWebhook(Collections.emptyList(), Collections.emptyList(), status, type);
    }

    /**
     * Empty report lists are replaced with null on the result. updateStatus then copies the
     * outcome into the stored mode before the notification is sent.
     */
    private void notifyWebhook(List<QuiesceAssetHandlerReport> quiesceReports, List<QuiesceModeDataFlusherReport> flushReports, Status status, WebhookEventType type) {
        LOG_RES.logger().debugString("Notifying webhook with Quiesce mode activation or deactivation result");
        QuiesceModeResult result = new QuiesceModeResult(status);
        result.setBlockType(quiesceMode.getBlock());
        result.setEnable(Boolean.TRUE.equals(quiesceMode.getEnable()));
        List<JsonNode> reportNodes = convertReportsToJsonNodes(quiesceReports);
        if (reportNodes.isEmpty()) {
            reportNodes = null;
        }
        result.setAssetHandlerReports(reportNodes);
        if (flushReports.isEmpty()) {
            flushReports = null;
        }
        result.setDataFlusherReports(flushReports);
        updateStatus(result);

        WebhookNotification notification = new WebhookNotification(type, result);
        // The notification manager bean is looked up on every call, not held in a field.
        IWebhookNotificationManager manager = (IWebhookNotificationManager) BeanConfigUtil.getInstance().getBean("webhookNotificationManager");
        manager.notify(notification);
    }

    private void validateQuiescePort() {
        QuiesceModeManager quiesceModeManager = QuiesceModeManager.getInstance();
        String qPort = quiesceModeManager.getQuiescePort();
        String qPortPackage = quiesceModeManager.getQuiescePortPackage();
        // A missing, empty or rejected quiesce port logs message 0300.0235 at info level and
        // throws with that same text.
        if (qPort == null || qPort.length() == 0 || !quiesceModeManager.validateQuiescePort(qPort, qPortPackage, true)) {
            String errMsg = LOG_RES.newMessage("0300.0235").getMessage();
            LOG_RES.logger().info(errMsg);
            throw new QuiesceModeException(errMsg);
        }
    }

    /**
     * Reports that fail conversion to JSON are logged and skipped, so the result may hold fewer
     * nodes than there were reports.
     */
    private List<JsonNode> convertReportsToJsonNodes(List<QuiesceAssetHandlerReport> quiesceReports) {
        List<JsonNode> iReports = new ArrayList<>();
        for (QuiesceAssetHandlerReport report : quiesceReports) {
            try {
                String json = CommonUtils.documentToJsonString(report.getData());
                iReports.add(new ObjectMapper().readTree(json));
            } catch (Exception e) {
                LOG_RES.logger().debugStackTrace("Error converting QuiesceAssetHandlerReport to JsonNode", e);
            }
        }
        return iReports;
    }

    /**
     * Creates a temporary privileged user with an empty caller name; a failure is only logged and
     * quietAll continues without that user.
     */
    private void setInvokeState() {
        try {
            InvokeState.setCurrentUser(UMCUtil.createTemporaryPrevilegedUser(""));
        } catch (Exception e) {
            LOG_RES.logger().debugStackTrace("Error setting current user", e);
        }
    }

    /**
     * On FAILURE the reason is the whole result serialized as JSON. On success the reason is
     * cleared to null, and it is also left null if serialization fails.
     */
    private void updateStatus(QuiesceModeResult quiesceModeResult) {
        quiesceMode.setStatus(quiesceModeResult.getStatus());
        String failureReason = null;
        if (Status.FAILURE == quiesceModeResult.getStatus()) {
            try {
                failureReason = new ObjectMapper().writeValueAsString(quiesceModeResult);
            } catch (JsonProcessingException e) {
                LOG_RES.logger().debugStackTrace("Error on converting quiescemode object to json", e);
            }
        }
        quiesceMode.setFailureReason(failureReason);
    }

}
