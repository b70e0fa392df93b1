/*
 * Serves create, read, update and delete requests for server ports (listeners), reading its input
 * from and writing its response into the request's IData pipeline. Every verb handler first asks
 * getSubResourceHandler whether "$path" names an access-mode sub-resource. If it does, the whole
 * request goes to that handler. Otherwise ensureWmRootPkg fills in "pkg" and "listenerKey", and
 * the handler either invokes the server's listener services directly or, when port clustering is
 * enabled, also works with PortManager's port store and the cluster. The one piece of instance
 * state is the clustering flag, which decides that branch in every method.
 */
package com.zallador.apigateway.is.rest.resource.handler.port;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.swaggerDoc.Port;
import com.zallador.apigateway.api.model.swaggerDoc.PortEnableDisable;
import com.zallador.apigateway.api.model.swaggerDoc.Ports;
import com.zallador.apigateway.core.manager.PortManager;
import com.zallador.apigateway.core.serviceRegistry.listener.IServiceRegistryPortListener;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.managers.ISPortManagerImpl;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.SubResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.port.accessmode.AccessModeResoureHandler;
import com.zallador.apigateway.is.rest.resource.handler.port.ipaccessmode.IPAccessModeResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.Collection;
import java.util.Map;

public class PortResourceHandler implements IResourceHandler {
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
        .getLoggingResources(PortResourceHandler.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final ILogger LOGGER = PortResourceHandler.LOG_RES.logger();
    /**
     * Key under which the listener services return their status text; delete and the sub-resource
     * lookup decide success or failure by matching substrings of this text.
     */
    private static final String MESSAGE_PROPERTY = "message";
    private static final String RESOURCE_PORTS = "/ports";
    private static final String RESOURCE_PORTS_ENABLE = "/ports/enable";
    private static final String RESOURCE_PORTS_DISABLE = "/ports/disable";
    private static final String RESOURCE_PORTS_PRIMARY = "/ports/primary";
    /**
     * Read once, when the handler is constructed, so a later change to the clustering setting is
     * not seen by an existing instance.
     */
    private final boolean clusteringEnabled = PortManager.isPortClusteringEnabled();

    /**
     * Creates a port. With clustering on, cluster synchronization is checked before anything else,
     * including sub-resource dispatch, so access-mode POSTs pass through the same check.
     * "$createOnCluster" defaults to true and is passed to createPort together with the normalised
     * pipeline, and the response pipeline has its passwords masked.
     */
    @Path(value = "/ports", operations = {@ApiOperation(httpMethod = "POST",
            authorizations = @Authorization(value = "Basic"),
            nickname = "createPort", consumes = "application/json",
            produces = "application/json",
            responses = {@ApiResponse(code = 201,
                    message = "Created",
                    response = Port.class),
                    @ApiResponse(code = 400, message = "Bad request"),
                    @ApiResponse(code = 404, message = "Not found"),
                    @ApiResponse(code = 401, message = "Access Denied")},
            params = @Parameter(value = "port payload",
                    name = "port", required = true,
                    paramType = "body",
                    dataType = "com.zallador.apigateway.api.model.swaggerDoc.Port"))})
    @Override
    public void handlePostRequest(final IData pipeline) throws Exception {
        ISPortManagerImpl.saveLogOutputPipeline(pipeline, "PortResourceHandler.handlePostRequest: ");

        // Both managers are looked up by bean name on every request rather than held in fields.
        PortManager portManager = (PortManager)BeanConfigUtil.getInstance().getBean("portManager");
        ISPortManagerImpl isPortManagerImpl = (ISPortManagerImpl)BeanConfigUtil.getInstance().getBean("isPortManager");

        IDataCursor pipelineCursor = pipeline.getCursor();
        // For sub-resource requests "$resourceID" is the listener key of the port whose access
        // mode is being changed.
        final String portListenerKey = IDataUtil.getString(pipelineCursor, "$resourceID");

        if (clusteringEnabled) {
            portManager.checkAliveClusterSynchronization();
        }

        boolean createOnCluster = true;
        // Dispatch happens before "$createOnCluster" is read and before ensureWmRootPkg, so a
        // sub-resource request reaches its handler with the pipeline exactly as received and no
        // port is created.
        final SubResourceHandler subResourceHandler = getSubResourceHandler(pipeline);
        if (subResourceHandler != null) {
            subResourceHandler.handlePostRequest(pipeline, portListenerKey);
            pipelineCursor.destroy();
            return;
        }

        // Any value is turned into text and parsed, so "true" in any letter case gives true and
        // "yes" or "1" gives false; when the key is absent the default of true stays.
        final Object oCreateOnCluster = IDataUtil.get(pipelineCursor, "$createOnCluster");
        if (oCreateOnCluster != null) {
            createOnCluster = Boolean.parseBoolean(oCreateOnCluster.toString());
        }

        // Must run before createPort so that a missing "pkg" becomes WmRoot and a "$resourceID"
        // such as HTTPListener@5555 becomes the listener key.
        ensureWmRootPkg(pipeline);
        isPortManagerImpl.createPort(pipeline, createOnCluster);
        // Masking runs only after createPort has been handed the pipeline, so createPort sees the
        // values as sent and only the returned pipeline carries the asterisks.
        maskPasswords(pipelineCursor);
        pipelineCursor.destroy();
    }

    /**
     * Updates a port. All four documented paths (/ports, /ports/enable, /ports/disable,
     * /ports/primary) reach this same code, which does not branch on them. Anything that is not an
     * access-mode sub-resource is normalised and handed to updatePort with the pipeline as
     * received. Unlike POST, the cluster check here runs before the pipeline is read.
     */
    @Override
    @Paths(value = { @Path(value = "/ports", operations = {@ApiOperation(httpMethod = "PUT", 
                                                                         authorizations = @Authorization(value = "Basic"),
                                                                         nickname = "updatePort", consumes = "application/json",
                                                                         produces = "application/json",
                                                                         responses = {@ApiResponse(code = 200, response = Port.class),
                                                                                      @ApiResponse(code = 500),
                                                                                      @ApiResponse(code = 401),
                                                                                      @ApiResponse(code = 400),
                                                                                      @ApiResponse(code = 404)},
                                                                         params = @Parameter(name = "port", required = true,
                                                                                             paramType = "body",
                                                                                             dataType = "com.zallador.apigateway.api.model.swaggerDoc.Port"))}),
                     @Path(value = "/ports/enable", operations = {@ApiOperation(httpMethod = "PUT",
                                                                                authorizations = @Authorization(value = "Basic"),
                                                                                nickname = "enablePort", consumes = "application/json",
                                                                                produces = "application/json",
                                                                                responses = {@ApiResponse(code = 200, response = PortEnableDisable.class),
                                                                                             @ApiResponse(code = 500),
                                                                                             @ApiResponse(code = 401),
                                                                                             @ApiResponse(code = 404),
                                                                                             @ApiResponse(code = 400)},
                                                                                params = @Parameter(name = "portEnableDisable", required = true,
                                                                                                    paramType = "body",
                                                                                                    dataType = "com.zallador.apigateway.api.model.swaggerDoc.PortEnableDisable"))}),
                     @Path(value = "/ports/disable", operations = {@ApiOperation(httpMethod = "PUT",
                                                                                 authorizations = @Authorization(value = "Basic"),
                                                                                 nickname = "ddisablePort", consumes = "application/json",
                                                                                 produces = "application/json",
                                                                                 responses = {@ApiResponse(code = 200, response = PortEnableDisable.class),
                                                                                              @ApiResponse(code = 500),
                                                                                              @ApiResponse(code = 401),
                                                                                              @ApiResponse(code = 404),
                                                                                              @ApiResponse(code = 400)},
                                                                                 params = @Parameter(name = "portEnableDisable", required = true,
                                                                                                     paramType = "body",
                                                                                                     dataType = "com.zallador.apigateway.api.model.swaggerDoc.PortEnableDisable"))}),
                     @Path(value = "/ports/primary", operations = {@ApiOperation(httpMethod = "PUT",
                                                                                 authorizations = @Authorization(value = "Basic"),
                                                                                 nickname = "setPrimaryPort", consumes = "application/json",
                                                                                 produces = "application/json",
                                                                                 responses = {@ApiResponse(code = 200, response = PortEnableDisable.class),
                                                                                              @ApiResponse(code = 500),
                                                                                              @ApiResponse(code = 401),
                                                                                              @ApiResponse(code = 404),
                                                                                              @ApiResponse(code = 400)},
                                                                                 params = @Parameter(name = "setPrimaryPort", required = true,
                                                                                                     paramType = "body",
                                                                                                     dataType = "com.zallador.apigateway.api.model.swaggerDoc.SetPrimaryPort"))})})
    public void handlePutRequest(final IData pipeline) throws Exception {
        ISPortManagerImpl.saveLogOutputPipeline(pipeline, "PortResourceHandler.handlePutRequest: ");
        PortManager portManager = (PortManager)BeanConfigUtil.getInstance().getBean("portManager");
        ISPortManagerImpl isPortManagerImpl = (ISPortManagerImpl)BeanConfigUtil.getInstance().getBean("isPortManager");

        if (clusteringEnabled) {
            portManager.checkAliveClusterSynchronization();
        }

        final IDataCursor pipelineCursor = pipeline.getCursor();
        final String resourceID = IDataUtil.getString(pipelineCursor, "$resourceID");
        final SubResourceHandler subResourceHandler = getSubResourceHandler(pipeline);
        if (subResourceHandler != null) {
            subResourceHandler.handlePutRequest(pipeline, resourceID);
            pipelineCursor.destroy();
            return;
        }
        /* Trying to update normal port */

        ensureWmRootPkg(pipeline);
        // Passwords are masked after the update for the same reason as in create: the update sees
        // the real values and only the response is masked.
        isPortManagerImpl.updatePort(pipeline);
        maskPasswords(pipelineCursor);
        pipelineCursor.destroy();
    }

    /**
     * Reads ports straight from the server when clustering is off. "primary" returns the primary
     * listener without masking. With no "listenerKey" all listeners are listed. With a key and a
     * "pkg" one listener is fetched. Coming from handleGetRequest, "pkg" has already been
     * defaulted to WmRoot, so a key always leads to getListener. "$resourceID" is re-read here
     * after ensureWmRootPkg, so a resource id that was moved to "listenerKey" no longer matches
     * "primary".
     */
    private void handleGetWithoutClustering(final IData pipeline) throws Exception {
        final IDataCursor pipelineCursor = pipeline.getCursor();
        final String resourceID = IDataUtil.getString(pipelineCursor, "$resourceID");
        if ("primary".equals(resourceID)) {
            Service.doInvoke("wm.server.net.listeners", "getPrimaryListener", pipeline);
        } else {
            String listenerKey = IDataUtil.getString(pipelineCursor, "listenerKey");
            String pkg = IDataUtil.getString(pipelineCursor, "pkg");
            if (listenerKey == null) {
                Service.doInvoke("wm.server.ports", "listListeners", pipeline);
            } else if (pkg != null) {
                Service.doInvoke("wm.server.net.listeners", "getListener", pipeline);
            }
            // Masks only keys at the top level of the pipeline, so the primary-listener branch and
            // anything nested deeper than kerberosSettings are left as the service returned them.
            maskPasswords(pipelineCursor);
        }
        pipelineCursor.destroy();
    }

    /**
     * Replaces four password values with a fixed run of 32 asterisks: "password", "clientPassword"
     * inside "kerberosSettings", "krbClientPassword" and "retype_krbClientPassword". A key is
     * overwritten only when it is present and is read as a string, so absent keys are never added.
     * The method is public and static, so it can be used with any pipeline cursor.
     */
    public static void maskPasswords(final IDataCursor pipelineCursor) {
        String password = IDataUtil.getString(pipelineCursor, "password");

        if (password != null) {
            IDataUtil.put(pipelineCursor, "password", "********************************");
        }

        final IData kerbSettings = IDataUtil.getIData(pipelineCursor, "kerberosSettings");
        if (kerbSettings != null) {
            // The nested settings get their own cursor, which is destroyed here while the caller's
            // cursor stays open.
            final IDataCursor kerbPipelineCursor = kerbSettings.getCursor();
            password = IDataUtil.getString(kerbPipelineCursor, "clientPassword");
            if (password != null) {
                IDataUtil.put(kerbPipelineCursor, "clientPassword", "********************************");
            }
            kerbPipelineCursor.destroy();
        }

        String krbServicePrincipal = IDataUtil.getString(pipelineCursor, "krbClientPassword");

        if (krbServicePrincipal != null) {
            IDataUtil.put(pipelineCursor, "krbClientPassword", "********************************");
        }

        String retypeKrbClientPassword = IDataUtil.getString(pipelineCursor, "retype_krbClientPassword");

        if (retypeKrbClientPassword != null) {
            IDataUtil.put(pipelineCursor, "retype_krbClientPassword", "********************************");
        }
    }

    /**
     * Reads one port, the primary port or all ports. Sub-resources are dispatched first. Then the
     * pipeline is normalised and "allow-invalid-listener" is read. With clustering off, the server
     * services are called and the result is checked by validateServiceInvoke with that flag. With
     * clustering on, only the primary lookup calls the server; listing and single lookups come
     * from PortManager's store through the port converter.
     */
    @Override
    @Paths(value = { @Path(value = "/ports", operations = {@ApiOperation(httpMethod = "GET", 
                                                                          authorizations = @Authorization(value = "Basic"),
                                                                          nickname = "getPorts", consumes = "application/json",
                                                                          produces = "application/json",
                                                                          responses = {@ApiResponse(code = 200, response = Ports.class),
                                                                                       @ApiResponse(code = 404),
                                                                                       @ApiResponse(code = 401)})}),
                     @Path(value = "/ports", operations = {@ApiOperation(httpMethod = "GET",
                                                                         authorizations = @Authorization(value = "Basic"),
                                                                         nickname = "getPort", consumes = "application/json",
                                                                         produces = "application/json",
                                                                         params = {@Parameter(name = "listenerKey", dataType = "string", 
                                                                                              required = true, paramType = "query", example = "HTTPListener@5555"), 
                                                                                   @Parameter(name = "pkg", dataType = "string", 
                                                                                              required = true, paramType = "query", example = "WmRoot")},
                                                                         responses = {@ApiResponse(code = 200, response = Port.class),
                                                                                      @ApiResponse(code = 404),
                                                                                      @ApiResponse(code = 401)})})})
    public void handleGetRequest(final IData pipeline) throws Exception {
        ISPortManagerImpl.saveLogOutputPipeline(pipeline, "PortResourceHandler.handleGetRequest: ");
        IDataCursor pipelineCursor = pipeline.getCursor();
        // Captured before ensureWmRootPkg may remove "$resourceID", so the "primary" check below
        // still sees the value the request arrived with.
        String resourceID = IDataUtil.getString(pipelineCursor, "$resourceID");

        SubResourceHandler subResourceHandler = getSubResourceHandler(pipeline);
        if (subResourceHandler != null) {
            subResourceHandler.handleGetRequest(pipeline, resourceID);
            pipelineCursor.destroy();
            return;
        }

        ensureWmRootPkg(pipeline);
        // Read after normalisation. In the clustered single-port lookup, true turns an unknown key
        // into a message-only response instead of a BadRequestException.
        final boolean allowInvalidListener = IDataUtil.getBoolean(pipelineCursor, "allow-invalid-listener");

        /* Clustering is not enabled. Get on a single port */
        if (!clusteringEnabled) {
            handleGetWithoutClustering(pipeline);
            ISPortManagerImpl.validateServiceInvoke(pipeline, allowInvalidListener);
            pipelineCursor.destroy();
            return;
        }

        /* Clustering is enabled. Gather ports from internal data store. */
        if ("primary".equals(resourceID)) {
            Service.doInvoke("wm.server.net.listeners", "getPrimaryListener", pipeline);
            // The primary lookup is validated with false, so "allow-invalid-listener" has no
            // effect on this branch.
            ISPortManagerImpl.validateServiceInvoke(pipeline, false);
            // Drops "pkg", which ensureWmRootPkg may have just added, from the primary-listener
            // response.
            IDataUtil.remove(pipelineCursor, "pkg");
        } else {
            String listenerKey = IDataUtil.getString(pipelineCursor, "listenerKey");
            final PortManager portManager = (PortManager)BeanConfigUtil.getInstance().getBean("portManager");
            final Converter portConverter = getPortConverter();
            if (listenerKey == null) {
                // Example: if the store returns no ports, or null, the pipeline is not cleared and
                // the response still holds the request's own keys, such as "pkg".
                Collection<Configuration> ports = portManager.getPortsFromStore();
                if (ports != null && !ports.isEmpty()) {
                    // Cleared first so that the converted port array is the whole response and
                    // request keys like "$resourceID" do not leak into it.
                    Service.doInvoke("pub.flow", "clearPipeline", pipeline);
                    portConverter.convertToIDataArray(ports.toArray(), pipelineCursor);
                }
            } else {
                Configuration port = portManager.getPortByListenerKey(listenerKey);
                if (port == null) {
                    // The message is written before the flag is checked, so with
                    // allow-invalid-listener true the response is just this message.
                    ISPortManagerImpl.addValue(pipelineCursor, MESSAGE_PROPERTY, "No listener defined for specified key");
                    if (!allowInvalidListener) {
                        throw new BadRequestException("Invalid Listener Key");
                    }
                } else {
                    // A Configuration built with internalPorts set to null is what gets converted,
                    // so the response omits internal ports.
                    port = new Configuration.Builder(port).withInternalPorts(null).build();
                    portConverter.convertToIData(port, pipelineCursor);
                }
            }
        }
        pipelineCursor.destroy();
    }

    /**
     * Deletes through the server service alone, then reshapes the pipeline, and reports 204
     * whatever the service's message says.
     */
    private int handleDeleteWithoutClustering(final IData pipeline) throws Exception {
        Service.doInvoke("wm.server.net.listeners", "deleteListener", pipeline);
        ISPortManagerImpl.changePipelineContents(pipeline);
        return 204;
    }

    /**
     * Deletes a port. With clustering off the request goes straight to deleteListener, before
     * sub-resource dispatch and normalisation, so the caller's "listenerKey" and "pkg" are used as
     * given. With clustering on, an access-mode sub-resource is routed to its handler. Otherwise
     * the server listener is deleted, the store entry and the cluster copies are removed, and the
     * service registry is told only when the local delete reported success.
     */
    @Override
    @Path(value = "/ports", operations = {@ApiOperation(httpMethod = "DELETE",
                                                        authorizations = @Authorization(value = "Basic"),
                                                        nickname = "deletePort", consumes = "application/json",
                                                        produces = "application/json",
                                                        responses = {@ApiResponse(code = 401),
                                                                     @ApiResponse(code = 204, response = Void.class),
                                                                     @ApiResponse(code = 400)},
                                                        params = {@Parameter(name = "listenerKey", dataType = "string", required = true,paramType="query", example = "HTTPListener@5555"), 
                                                                  @Parameter(name = "pkg", dataType = "string", required = true, paramType="query", example = "WmRoot")})})
    public int handleDeleteRequest(final IData pipeline) throws Exception {
        ISPortManagerImpl.saveLogOutputPipeline(pipeline, "PortResourceHandler.handleDeleteRequest: ");

        /* Clustering is not on. Directly call wm listener. */
        if (!clusteringEnabled) {
            return handleDeleteWithoutClustering(pipeline);
        }

        SubResourceHandler subResourceHandler = getSubResourceHandler(pipeline);
        IDataCursor pipelineCursor = pipeline.getCursor();

        String resourceID = IDataUtil.getString(pipelineCursor, "$resourceID");

        if (subResourceHandler != null) {
            subResourceHandler.handleDeleteRequest(pipeline, resourceID);
            pipelineCursor.destroy();

            // Called after the cursor is destroyed because it works on the pipeline itself, not on
            // the cursor.
            ISPortManagerImpl.changePipelineContents(pipeline);
            return 204;
        }

        ensureWmRootPkg(pipeline);

        final PortManager portManager = (PortManager)BeanConfigUtil.getInstance().getBean("portManager");
        // Here the cluster check comes after sub-resource dispatch, unlike POST and PUT, so
        // access-mode DELETEs skip it.
        portManager.checkAliveClusterSynchronization();
        String pkg = IDataUtil.getString(pipelineCursor, "pkg");
        // Read before the local delete so that the cluster call is given the package and the
        // invoking user's name.
        String userName = InvokeState.getCurrentUser().getName();
        IData iData = Service.doInvoke("wm.server.net.listeners", "deleteListener", pipeline);
        IDataCursor cursor = iData.getCursor();

        boolean deletedOk = false;
        if (cursor != null) {
            String message = IDataUtil.getString(cursor, MESSAGE_PROPERTY);
            // Success is judged only by the text of the message. Any other message, or none,
            // leaves deletedOk false.
            if (message != null && (message.contains("successfully deleted"))) {
                deletedOk = true;
            }
            cursor.destroy();
        }
        // Store and cluster cleanup runs whenever a key is present, whether or not the local
        // delete succeeded. Example: the local service reports an unknown listener, so deletedOk
        // is false, but the store entry is still removed and deletePortOnCluster is called before
        // 204 is returned.
        String listenerKey = IDataUtil.getString(pipelineCursor, "listenerKey");
        Configuration configPort = null;
        if (listenerKey != null) {
            configPort = portManager.getPortByListenerKey(listenerKey);
            if (configPort != null) {
                portManager.deletePortFromStore(configPort);
            }
            portManager.deletePortOnCluster(listenerKey, pkg, userName);
        }
        // A failed local delete still answers 204, but without a registry event.
        if (!deletedOk) {
            ISPortManagerImpl.changePipelineContents(pipeline);
            pipelineCursor.destroy();
            return 204;
        }

        /* Delete port event call in Registry. */
        IServiceRegistryPortListener listener = (IServiceRegistryPortListener)BeanConfigUtil.getInstance()
            .getBean("serviceRegistryPortListener");
        // The registry is told only when the store still held the port before it was removed
        // above. String.valueOf turns a missing "port" property into the text "null".
        Map<String, Object> propMap = null;
        if (configPort != null) {
            propMap = configPort.getProperties();
        }
        if (propMap != null) {
            String port = String.valueOf(propMap.get("port"));
            listener.onDeletePort(port);
        }
        ISPortManagerImpl.changePipelineContents(pipeline);
        pipelineCursor.destroy();
        return 204;
    }

    /**
     * Returns the access-mode handler for the request, or null when either "$resourceID" or
     * "$path" is missing. For "ipAccessMode" and "accessMode" the listener is first checked to
     * exist: with clustering on through the store, where even "global" is looked up, and with
     * clustering off through getListener, which is skipped only for "global". Any other path is
     * rejected with BadRequestException without any lookup.
     */
    private SubResourceHandler getSubResourceHandler(final IData pipeline) {
        IDataCursor pipelineCursor = pipeline.getCursor();

        String resourceID = IDataUtil.getString(pipelineCursor, "$resourceID");
        String path = IDataUtil.getString(pipelineCursor, "$path");
        // The cursor is closed before the lookup because the non-clustered branch opens a new one
        // to write into the pipeline.
        pipelineCursor.destroy();
        if (resourceID != null && path != null) {
            if ("ipAccessMode".equals(path) || "accessMode".equals(path)) {
                if (clusteringEnabled) {
                    PortManager portManager = (PortManager)BeanConfigUtil.getInstance().getBean("portManager");
                    Configuration portByListenerKey = portManager.getPortByListenerKey(resourceID);
                    if (portByListenerKey == null) {
                        throw new NotFoundException("Invalid Listener Key");
                    }
                } else if (!"global".equals(resourceID)) {
                    // Overwrites "requestServiceStatus", "pkg" and "listenerKey" in the request
                    // pipeline, so any values the caller sent under those keys are replaced before
                    // the sub-handler runs.
                    try {
                        pipelineCursor = pipeline.getCursor();
                        IDataUtil.put(pipelineCursor, "requestServiceStatus", "true");
                        IDataUtil.put(pipelineCursor, "pkg", "WmRoot");
                        IDataUtil.put(pipelineCursor, "listenerKey", resourceID);
                        pipelineCursor.destroy();
                        IData iData = Service.doInvoke("wm.server.net.listeners", "getListener", pipeline);
                        IDataCursor cursor = iData.getCursor();
                        if (cursor != null) {
                            String message = IDataUtil.getString(cursor, MESSAGE_PROPERTY);
                            cursor.destroy();
                            if (message != null && message.contains("No listener defined")) {
                                throw new NotFoundException("Invalid ListnerKey");
                            }
                        }
                    } catch (Exception e) {
                        throw new NotFoundException("Invalid Resource request", e);
                    }
                }
            }
            if ("ipAccessMode".equals(path))
                return IPAccessModeResourceHandler.getInstance(clusteringEnabled);
            else if ("accessMode".equals(path))
                return AccessModeResoureHandler.getInstance(clusteringEnabled);
            else
                throw new BadRequestException("Invalid Resource");
        }
        return null;
    }

    /**
     * Looks up the converter factory on every call and returns its converter for the PORT resource
     * type.
     */
    public static Converter getPortConverter() {
        final ConverterFactory convFactory = (ConverterFactory)BeanConfigUtil.getInstance().getBean("converterFactory");
        return convFactory.getConverter(ResourceType.PORT);
    }

    /**
     * Prepares the pipeline for the port services. A missing "pkg" becomes WmRoot; a "pkg" that is
     * present is kept. A listener key in "$resourceID" is moved over only when no "listenerKey"
     * exists yet. Example: "$resourceID" HTTPSListener@5543 with no key sets "listenerKey" to
     * HTTPSListener@5543 and removes "$resourceID". Ids such as "primary", or keys with any other
     * prefix, stay where they are.
     */
    private void ensureWmRootPkg(final IData pipeline) throws Exception {
        final IDataCursor cursor = pipeline.getCursor();
        final String pkg = IDataUtil.getString(cursor, "pkg");
        if (pkg == null) {
            ISPortManagerImpl.addValue(cursor, "pkg", "WmRoot");
        }

        // A resource ID in the HTTPListener@<port> / HTTPSListener@<port> form is taken as the listener key
        final String resourceID = IDataUtil.getString(cursor, "$resourceID");
        final String listenerKey = IDataUtil.getString(cursor, "listenerKey");
        if (resourceID != null && listenerKey == null) {
            if (resourceID.startsWith("HTTPListener@") || resourceID.startsWith("HTTPSListener@")) {
                ISPortManagerImpl.addValue(cursor, "listenerKey", resourceID);
                IDataUtil.remove(cursor, "$resourceID");
            }
        }
        cursor.destroy();
    }
}
