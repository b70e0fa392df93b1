/*
 * Exposes a REST resource that starts Elasticsearch data migration actions (reindex, transform,
 * clean) and reports their status. A POST converts the request pipeline to a MigrationConfig and
 * runs pre-checks against Elasticsearch node settings. It then marks the action in progress and
 * runs the migration executor bean on a background thread, returning before that work ends. Each
 * action's latest status lives in statusMap, which the POST path, the background tasks and
 * incoming cluster notifications all write, and which a GET on /migration/status reads. Every
 * status change is also sent as a cluster notification so that the handlers on other nodes mirror
 * the same map.
 */
package com.zallador.apigateway.is.rest.resource.handler.migration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.zallador.apigateway.core.cluster.AbstractNotificationSender;
import com.zallador.apigateway.core.cluster.IClusterListener;
import com.zallador.apigateway.core.cluster.IClusterListenerProvider;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.apigateway.migration.IMigrationExecutor;
import com.zallador.apigateway.migration.MigrationAction;
import com.zallador.apigateway.migration.MigrationActionStatus;
import com.zallador.apigateway.migration.MigrationConfig;
import com.zallador.apigateway.migration.ReportData;
import com.zallador.apigateway.migration.Status;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.exceptions.ResourceConflictException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;

/**
 * Rest Resource Handler for Migration API
 */
public class MigrationResourceHandler implements IResourceHandler, IClusterListenerProvider {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(MigrationResourceHandler.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    /**
     * Bean name looked up again in every createExecutor call, so each run gets the instance the
     * bean container returns at that moment.
     */
    private static final String MIG_EXECUTOR_BEAN = "migrationExecutor";
    private static final String KEY_ACTION = "action";
    private static final String STATUS = "status";
    /**
     * JSON Pointer evaluated against each node's settings document during the reindex pre-check;
     * the value is a comma-separated list of host:port entries.
     */
    private static final String WHITELIST_URI = "/settings/reindex/remote/whitelist";
    /**
     * JSON Pointer to the path.repo array in each node's settings, read by the clean pre-check.
     */
    private static final String REPO_URI ="/settings/path/repo";
    /**
     * Key of the per-node settings map inside the response of getNodesSettings.
     */
    private static final String NODES = "nodes";
    /**
     * Holds one status per action, so a new run replaces the previous run's result. It is
     * synchronized because request threads, background tasks and cluster notification callbacks
     * all write to it.
     */
    private final Map<MigrationAction, MigrationActionStatus> statusMap =
            Collections.synchronizedMap(new EnumMap<>(MigrationAction.class));
    /**
     * Single sender shared by outgoing broadcasts and incoming cluster notifications; see
     * getNotificationListeners.
     */
    private final MigrationStatusNotificationSender notificationSender = new MigrationStatusNotificationSender();

    /**
     * Handles POST requests on /migration,
     * 		which start a migration action
     */
    @Override
    @Path(value = "/migration", operations = @ApiOperation(httpMethod = "POST", authorizations = @Authorization("Basic") ,
            nickname = "migration", consumes = "application/json",
            produces = "application/json", params = {@Parameter(paramType = "body", required = true,
            dataType = "com.zallador.apigateway.migration.MigrationConfig", addExamples = true)},
            responses = {@ApiResponse(code = 202,
                    message = "This response indicates that the migration action has been successfully initiated."), @ApiResponse(code = 400,
                    message = "This status code indicates that the request is missing required properties and/or containes invalid values."), @ApiResponse(code = 409,
                    message = "This status code indicates that the requested migration action is already in progress."), @ApiResponse(code = 401,
                    message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.")}))

    @SuppressWarnings("unused")
    public void handlePostRequest(com.wm.data.IData pipeline) throws
            Exception {

        // The converter bean turns the JSON request body in the pipeline into a MigrationConfig.
        ConverterFactory convFactory =
                (ConverterFactory)BeanConfigUtil.getInstance().getBean("converterFactory");
        Converter convertor = convFactory.getConverter(ResourceType.MIGRATION);

        MigrationConfig migrationConfig = (MigrationConfig)convertor.convertToObject(pipeline);
        // Marks the config as coming from this REST API rather than another entry point.
        migrationConfig.setOriginREST(true);

        // Runs on every POST, before any action starts, so the migration properties follow the
        // current home URI.
        setSystemProperties();

        // An action outside these three starts nothing, and the response below is still built the
        // same way.
        if (MigrationAction.REINDEX == migrationConfig.getAction()) {
            reindex(migrationConfig);
        } else if (MigrationAction.TRANSFORM == migrationConfig.getAction()) {
            transform(migrationConfig);
        } else if (MigrationAction.CLEAN == migrationConfig.getAction()) {
            clean(migrationConfig);
        }

        // The response is built as soon as the task is submitted, so it only confirms that the
        // action started; the outcome has to be polled through GET /migration/status.
        IData responsePipeline = IDataFactory.create();
        IDataCursor responseCursor = responsePipeline.getCursor();
        IDataUtil.put(responseCursor, "status",
                LOG_RES.newMessage("0300.0239", new Object[] {migrationConfig.getAction().toString()})
                        .getMessage());
        responseCursor.destroy();

        APIGatewayServiceResponseUtils.getInstance().populateResponse(CommonUtils.documentToJsonString(responsePipeline),
                        "application/json");
    }

    /**
     * Handles GET requests on /migration/status,
     * 		which fetch a migration action's status
     */
    @Override
    @Path(value = "/migration/status", operations = @ApiOperation(httpMethod = "GET",
            authorizations = @Authorization("Basic"),
            nickname = "getMigrationStatus", value = "Retrieves the current status of the migration action which is invoked in API Gateway.",
            produces = "application/json", params = {@Parameter(value = "The migration action for which the status to be sent", name = KEY_ACTION,
            required = true, paramType = "query", dataType = "string",
            allowableValues = "reindex, transform, clean", example = "reindex")}, responses = {@ApiResponse(code = 200,
            message = "This status code indicates that migration action's status is successfully retrieved.",
            addExamples = true),	@ApiResponse(code = 404,
            message = "This status code indicates that the status of the migration action is not found in API Gateway."),   		@ApiResponse(code = 401,
            message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.")}))
    @SuppressWarnings("unused")
    public void handleGetRequest(com.wm.data.IData pipeline) throws
            Exception {

        IDataCursor pipelineCursor = pipeline.getCursor();

        String resourceID = IDataUtil.getString(pipelineCursor, "$resourceID");

        // Only the status sub-resource is served; logAndThrowNotFoundException never returns, so
        // any other id ends the request with 404 here.
        if (!STATUS.equals(resourceID)) {
            LocalizedMessage msg = LOG_RES.newMessage("0300.0020", new Object[] {resourceID});
            logAndThrowNotFoundException(msg);
        }

        String action = IDataUtil.getString(pipelineCursor, KEY_ACTION);
        // Cleared after the action is read so that the document serialized below holds only status
        // and, on failure, failureReason.
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);

        if (StringUtils.isEmpty(action)) {
            String errMsg = LOG_RES.newMessage("0300.0230", new Object[] {KEY_ACTION}).getMessage();
            LOG_RES.logger().info(errMsg);
            throw new com.zallador.pg.exceptions.BadRequestException(errMsg);
        }

        // value returns null for any name that matches no action, which is answered with 400.
        MigrationAction migrationAction = MigrationAction.value(action);
        if (migrationAction == null) {
            String errMsg = LOG_RES.newMessage("0300.0234", new Object[] {action}).getMessage();
            LOG_RES.logger().info(errMsg);
            throw new com.zallador.pg.exceptions.BadRequestException(errMsg);
        }
        MigrationActionStatus migrationActionStatus = statusMap.get(migrationAction);
        // No entry means no run on this node and none received from the cluster, answered with
        // 404.
        if (migrationActionStatus == null) {
            LocalizedMessage msg = LOG_RES.newMessage("0300.0020", new Object[] {action});

            logAndThrowNotFoundException(msg);
        }

        // success is checked before inProgress: true gives SUCCESS and false gives FAILURE even if
        // inProgress is set. Only when success is null does inProgress give INPROGRESS, and with
        // neither set status stays null.
        String status = null;
        Boolean success = migrationActionStatus.getSuccess();
        if (success != null) {
            status = Boolean.TRUE.equals(success) ? Status.SUCCESS.toString() : Status.FAILURE.toString();
        } else if (migrationActionStatus.isInProgress()) {
            status = Status.INPROGRESS.toString();
        }

        IDataUtil.put(pipelineCursor, STATUS, status);
        // The failure reason is added only for an explicit false, matching the FAILURE case above.
        if (Boolean.FALSE.equals(success)) {
            IDataUtil.put(pipelineCursor, "failureReason", migrationActionStatus.getFailureReason());
        }
        pipelineCursor.destroy();

        APIGatewayServiceResponseUtils.getInstance().populateResponse(CommonUtils.documentToJsonString(pipeline),
                        "application/json");
    }

    /*
     * PUT is not supported
     */
    @Override
    public void handlePutRequest(com.wm.data.IData pipeline) throws
            Exception {
        throw new UnsupportedOperationException();
    }

    /*
     * implementation of DELETE request
     */
    @Override
    public int handleDeleteRequest(com.wm.data.IData pipeline) throws
            Exception {
        // Nothing is deleted; the call only returns 0.
        return 0;
    }

    /**
     * The source URL must pass the whitelist of every node. The check runs before setInProgress,
     * so a rejected request leaves statusMap unchanged.
     */
    private void reindex(final MigrationConfig migrationConfig) throws
            ResourceConflictException {

        String url = migrationConfig.getSourceElasticsearch().getUrl();
        if(!isWhitelisted(url)) {
            String errMsg = LOG_RES.newMessage("0300.0241", new Object[] {url}).getMessage();
            LOG_RES.logger().info(errMsg);
            throw new com.zallador.pg.exceptions.BadRequestException(errMsg);
        }
        // Throws ResourceConflictException when this action is already in progress; otherwise
        // records and broadcasts the in-progress state before the task is queued.
        setInProgress(migrationConfig.getAction());

        // A new single-thread executor per request; shutdown right after submit still lets the one
        // queued task finish, after which the thread ends and no pool stays behind.
        ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
        taskExecutor.submit(() -> {
            MigrationActionStatus status;

            // Any exception from creating or running the executor becomes a failed status carrying
            // its message, so the entry does not stay in progress after an exception.
            try {
                status = createExecutor(migrationConfig).executeDataStoreMigration();
            } catch (Exception e) {
                status = new MigrationActionStatus(false, e.getMessage());
            }
            status.setAction(MigrationAction.REINDEX);
            // The final status overwrites the in-progress entry and is then broadcast so that
            // other nodes see the same result.
            statusMap.put(MigrationAction.REINDEX, status);
            sendCreateNotification(status);
        });
        taskExecutor.shutdown();
    }

    private void transform(final MigrationConfig migrationConfig) throws
            ResourceConflictException {
        setInProgress(migrationConfig.getAction());

        ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
        taskExecutor.submit(() -> {
            MigrationActionStatus status;

            try {
                // Each transform run gets a fresh ReportData.
                status = createExecutor(migrationConfig).executeHandlers(new ReportData());
            } catch (Exception e) {
                status = new MigrationActionStatus(false, e.getMessage());
            }

            status.setAction(MigrationAction.TRANSFORM);
            statusMap.put(MigrationAction.TRANSFORM, status);
            sendCreateNotification(status);
        });
        taskExecutor.shutdown();
    }

    private void clean(final MigrationConfig migrationConfig) throws
            ResourceConflictException {
        /* A missing backup flag is treated as true.
         * When true, check if path.repo is set on specified Elasticsearch.
         * If path.repo is specified, it proceeds to cleanup.
         */
        if(migrationConfig.getBackup()==null || Boolean.TRUE.equals(migrationConfig.getBackup())){
            // With backup on, every node must report a non-empty path.repo; otherwise the request
            // fails with 400 before any state changes.
            if(!isPathRepoConfigured()){
                String errMsg = LOG_RES.newMessage("0300.0242").getMessage();
                LOG_RES.logger().info(errMsg);
                throw new com.zallador.pg.exceptions.BadRequestException(errMsg);
            }
        }
        setInProgress(migrationConfig.getAction());

        ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
        taskExecutor.submit(() -> {
            MigrationActionStatus status;

            try {
                // Runs the cleanup on the worker thread; its returned status replaces the
                // in-progress entry below.
                status = createExecutor(migrationConfig).cleanElasticsearch();
            } catch (Exception e) {
                status = new MigrationActionStatus(false, e.getMessage());
            }

            status.setAction(MigrationAction.CLEAN);
            statusMap.put(MigrationAction.CLEAN, status);
            sendCreateNotification(status);
        });
        taskExecutor.shutdown();
    }


    /**
     * Creates instance migration executor
     * 
     * @param migrationConfig
     *            Migration configuration
     * @return - Migration executor service
     * @throws Exception
     *             - Migration executor creation failed
     */
    private IMigrationExecutor createExecutor(final MigrationConfig migrationConfig) throws Exception {
        // Called on the worker thread, so a lookup or initialization failure lands in the task's
        // catch and is stored as a failed status.
        IMigrationExecutor executor = (IMigrationExecutor)BeanConfigUtil.getInstance().getBean(MIG_EXECUTOR_BEAN);
        executor.initializeContext(migrationConfig);
        return executor;
    }

    /**
     * Sets the migration package and home directories from the API Gateway home URI
     */
    private void setSystemProperties() {
        try {
            // Example: if the URI path is /opt/gw/instances/default/packages/common/, pkgDir
            // becomes /opt/gw/instances/default/packages/common and homeDir appends ../../..,
            // which resolves to /opt/gw/instances.
            String apiGatewayHome = System.getProperty("apigateway.home.uri"); // file:/C:/WmAPIGW/instances/default/packages/common/
            File file = new File(new URI(apiGatewayHome).getPath());
            System.setProperty("watt.migration.server.pkgDir", file.getAbsolutePath());
            System.setProperty("watt.migration.server.homeDir", file.getAbsolutePath() + File.separator + ".." + File.separator + ".." + File.separator + "..");
        } catch (URISyntaxException e) {
            LOG_RES.logger().debugStackTrace("Error while setting system properties", e);
        }
    }

    /**
     * synchronized makes the check and the put one step on this handler, so of two concurrent
     * POSTs for the same action one proceeds and the other gets 409. Entries are per action, so a
     * running reindex does not block a clean.
     */
    private synchronized void setInProgress(final MigrationAction action) throws ResourceConflictException {
        MigrationActionStatus status = statusMap.get(action);
        if (status != null && status.isInProgress()) {
            String errMsg = LOG_RES.newMessage("0300.0233", new Object[] {action.toString()})
                    .getMessage();
            LOG_RES.logger().info(errMsg);
            throw new ResourceConflictException(errMsg);
        }

        // A fresh status replaces any finished one, dropping its old success flag and failure
        // reason.
        status = new MigrationActionStatus();
        status.setInProgress(true);
        status.setAction(action);
        statusMap.put(action, status);
        sendCreateNotification(status);
    }

    private void sendCreateNotification(MigrationActionStatus status) {
        notificationSender.checkAliveClusterSynchronization();

        // The notification id is the action's name, which receivers map back with
        // MigrationAction.value; the whole status object travels as the status property.
        NotifyData notifyData = new NotifyData(notificationSender.getType(), status.getAction().toString());
        notifyData.setProperty(STATUS, status);
        notificationSender.sendCreateNotification(notifyData);
    }

    @Override
    public Collection<IClusterListener> getNotificationListeners() {
        // Returns a new list holding the single sender, through which notifications from other
        // nodes reach notifyCreate, notifyUpdate and notifyDelete.
        Collection<IClusterListener> listeners = new ArrayList<IClusterListener>();
        listeners.add(notificationSender);
        return listeners;
    }

    /**
     * Applies MIGRATION_MANAGER cluster notifications to the enclosing handler's statusMap; as an
     * inner class it writes that map directly.
     */
    private class MigrationStatusNotificationSender extends AbstractNotificationSender {
        private MigrationStatusNotificationSender() {
            super(NotifierType.MIGRATION_MANAGER);
        }

        @Override
        public void notifyCreate(NotifyData notifyData) {
            String id = notifyData.getId();
            // Ids that name no action are ignored.
            MigrationAction action = MigrationAction.value(id);
            if (action != null) {
                MigrationActionStatus status = (MigrationActionStatus)notifyData.getProperty(STATUS);
                statusMap.put(action, status);
            }
        }

        @Override
        public void notifyUpdate(NotifyData notifyData) {
            // An update is handled as a create: the received status replaces the stored entry.
            notifyCreate(notifyData);
        }

        @Override
        public void notifyDelete(NotifyData notifyData) {
            String id = notifyData.getId();
            MigrationAction action = MigrationAction.value(id);
            if (action != null) {
                // Removing the entry makes a later GET for this action answer 404.
                statusMap.remove(action);
            }
        }

    }

    /**
     * Whitelist check for Reindex API
     * 
     * @param sourceESHostUrl
     * @return - Whether reindex is supported for source Elasticsearch
     */
    private boolean isWhitelisted(String sourceESHostUrl) {
        ElasticsearchClient esClient = (ElasticsearchClient) BeanConfigUtil.getInstance().getBean("elasticSearchClient");

        ObjectMapper mapper = new ObjectMapper();
        try {
            // Each node's settings map is written to a JSON string and read back as a tree so that
            // the JSON Pointer can be applied to it.
            final Map<String, Object> nodesSettings = esClient.getNodesSettings();
            final Map<String, Object> nodes = (Map<String, Object>)nodesSettings.get(NODES);

            for (Object node : nodes.values()) {
                String nodeValue = mapper.writeValueAsString(node);
                JsonNode jsonNode = mapper.readTree(nodeValue);
                // When a node has no whitelist setting, Jackson's at() returns a missing node, the
                // cast fails and the catch below returns false.
                TextNode whitelistNode = (TextNode) jsonNode.at(WHITELIST_URI);
                // Every node must accept the URL; one rejection returns false. An empty nodes map
                // skips the loop and returns true.
                if (!isWhitelisted(sourceESHostUrl, whitelistNode.asText())) {
                    return false;
                }
            }
        } catch (Exception e) {
            // Any failure in reading the settings counts as not whitelisted.
            LOG_RES.logger().debugStackTrace("Error while reading Elasticsearch node settings", e);
            return false;
        }

        return true;
    }

    /**
     * Separate validation for Elasticsearch URL (e.g. http://localhost:9200)
     * 
     * @param sourceESHostUrl
     * @param whitelist
     * @return - Whether source Elasticsearch is whitelisted in whitelist from Elasticsearch
     */
    private boolean isWhitelisted(final String sourceESHostUrl, String whitelist) {
        try {
            URL url = new URL(sourceESHostUrl);
            String hostPort = url.getHost() + ":" + url.getPort();

            // Entries are trimmed and compared case-insensitively: with the whitelist "es1:9200,
            // LOCALHOST:9200" the value localhost:9200 matches the second entry.
            String[] whiltelistUrls = whitelist.split(",");
            for (String whiltelistUrl : whiltelistUrls) {
                if (whiltelistUrl.trim().equalsIgnoreCase(hostPort)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // A malformed source URL counts as not whitelisted.
            return false;
        }
        return false;
    }

    /**
     * Check if Elasticsearch path.repo is set
     * 
     * @return - Whether path.repo is set on every Elasticsearch node
     */
    private boolean isPathRepoConfigured(){
        ElasticsearchClient esClient = (ElasticsearchClient) BeanConfigUtil.getInstance().getBean("elasticSearchClient");
        ObjectMapper mapper = new ObjectMapper();
        try{
            final Map<String, Object> nodesSettings = esClient.getNodesSettings();
            final Map<String, Object> nodes = (Map<String, Object>)nodesSettings.get(NODES);

            for (Object node : nodes.values()) {
                String nodeValue = mapper.writeValueAsString(node);
                JsonNode jsonNode = mapper.readTree(nodeValue);
                // When a node lacks path.repo, at() returns a missing node, the cast to ArrayNode
                // fails and the catch returns false, as it does for an empty array.
                ArrayNode pathRepoNode = (ArrayNode) jsonNode.at(REPO_URI);
                if (pathRepoNode == null || pathRepoNode.isEmpty()) {
                    return false;
                }
            }
        }catch(Exception e){
            // Any failure in reading the settings counts as path.repo not being configured.
            return false;
        }
        return true;
    }

    /**
     * Logs at debug level, fills the 404 error response, then throws; callers rely on it never
     * returning normally.
     */
    private void logAndThrowNotFoundException(LocalizedMessage msg) {
        LOG_RES.logger().debugString(msg.getMessage());

        NotFoundException e = new NotFoundException(msg.getMessage());
        APIGatewayServiceResponseUtils.getInstance().populateErrorResponse(404, e,
                IDataFactory.create());
        throw e;
    }
}
