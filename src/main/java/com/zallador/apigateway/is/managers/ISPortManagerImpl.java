/*
 * Creates, updates and queries IS listener ports and their access rules by filling IData pipelines
 * and invoking IS services under wm.server.net.listeners, wm.server.portAccess and wm.server.net.
 * Service outcomes come back as status and message fields in the pipeline, and
 * validateServiceInvoke turns them into BadRequestException. When port clustering is enabled, the
 * result of a create or update is read back from IS through getPortFromService, saved through
 * PortManager and pushed to the cluster. Access-rule changes run under the InvokeState from
 * initISState, with access checks switched off and restored in a finally block. A full update that
 * finds no listener falls back to recreatePort, which calls createPort.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.administration.ISPortManager;
import com.zallador.apigateway.core.manager.PortManager;
import com.zallador.apigateway.core.serviceRegistry.listener.IServiceRegistryPortListener;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.port.PortResourceHandler;
import com.zallador.apigateway.is.util.UMCUtil;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerException;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceThread;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Interface with the IS port implementation
 *
 */
@SuppressWarnings("unchecked")
public class ISPortManagerImpl implements ISPortManager {

    /**
     * Success status constant
     */
    public static final String STR_SUCCESS = "success";

    /**
     * Failed status constant
     */
    public static final String STR_FAILED = "failed";

    /**
     * Public flow IS interface
     */
    public static final String IS_SERVICE_PUBLIC_FLOW_IFC = "pub.flow";

    /**
     * ClearPipeline IS service
     */
    public static final String IS_SERVICE_CLEARPIPELINE_SVC = "clearPipeline";

    /**
     * Status field
     */
    public static final String STR_STATUS = "status";

    /**
     * IS interface that holds the IP rule services (ipRuleAdd, ipRuleDelete, ipRuleList) and
     * changeIPAccessType.
     */
    private static final String IS_SVC_NET = "wm.server.net";
    private static final String METHOD_CHANGE_IP_ACCESS_TYPE = "changeIPAccessType";

    private static final String METHOD_IP_RULE_ADD = "ipRuleAdd";
    private static final String METHOD_IP_RULE_DELETE = "ipRuleDelete";
    private static final String METHOD_IP_RULE_LIST = "ipRuleList";

    private static final String STR_ALLOW_LIST = "allowList";
    private static final String STR_TYPE = "type";
    private static final String STR_HOST_ACCESS_MODE = "hostAccessMode";
    private static final String STR_IS_SUCCESS = "isSuccess";
    private static final String STR_NODE = "node";

    /**
     * IS Port Access service for provider
     */
    public static final String PORT_ACCESS = "wm.server.portAccess";

    /**
     * Set port type IS service
     */
    public static final String SET_PORT_TYPE = "setType";

    /**
     * Delete node IS service
     */
    public static final String METHOD_DELETE_NODE = "deleteNode";

    /**
     * Add nodes IS service
     */
    public static final String METHOD_ADD_NODES = "addNodes";

    /**
     * Get port IS service
     */
    public static final String METHOD_GET_PORT = "getPort";

    /**
     * NodeList field
     */
    public static final String STR_NODE_LISTS = "nodeList";
    private static final String STR_IP_ACCESS_TYPE = "ipAccessType";
    private static final String STR_WMROOT = "WmRoot";
    /**
     * Translates the gateway's access terms (allow, deny, global) into the IS terms (include,
     * exclude, global) used by setType and changeIPAccessType.
     */
    private static final Map<String, String> accessTypeMap;


    /**
     * Message field
     */
    public static final String MESSAGE_PROPERTY = "message";

    static
    {
        // The case-insensitive order lets "Allow" and "ALLOW" both map to "include". A term that
        // is not in the map yields null, and that null is put into the pipeline unchanged.
        accessTypeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        accessTypeMap.put("allow", "include");
        accessTypeMap.put("deny", "exclude");
        accessTypeMap.put("global", "global");
    }

    /**
     * Read once, when the instance is built. It decides whether create and update mirror ports
     * into the store and cluster, and how callServiceRegistryPortListener finds the port number.
     */
    private final boolean portClusteringEnabled = PortManager.isPortClusteringEnabled();

    /**
     * PortClusteringEnabled field
     */
    public static final String PORT_CLUSTERING_ENABLED = "portClusteringEnabled";

    private static final String PRIMARY_LISTENER = "primaryListener";

    private static final PGLoggingResources LOG_RES = new PGLoggingResources
            (ISPortManagerImpl.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);

    private static final PGLogger logger = LOG_RES.logger();


    /**
     * Rebuilds a stored port in IS. An entry missing listenerKey, portAlias or pkg is removed from
     * the store instead. A "revinvokeinternal" listener gets neither a listener nor access
     * settings. Any other entry goes through PortManager.getCreateConfiguration, is converted into
     * the pipeline and passed to createPort(IData, boolean), and then gets its access mode
     * settings.
     */
    public void createPort(Configuration portConfig, boolean createOnCluster) throws Exception {
        LOG_RES.logger().traceString("Create port: " + portConfig.getConfigId());
        PortManager portManager = (PortManager) BeanConfigUtil.getInstance().getBean("portManager");
        IData createPipeline = IDataFactory.create();
        IDataCursor createPipelineCursor = createPipeline.getCursor();

        if (portConfig.getProperties().get("listenerKey") == null || portConfig.getProperties().get("portAlias") == null
                || portConfig.getProperties().get("pkg") == null) {
            // in case of inconsistent data from elasticsearch
            LOG_RES.logger().warnString("Deleting port from elasticsearch, because of inconsitent data detected: "
                    + portConfig.getConfigId());
            portManager.deletePortFromStore(portConfig.getConfigId(), false, null);
        } else {

            // internal ports has no access restrictions
            boolean internalPort = false;

            String listenerType = (String) portConfig.getProperties().get("listenerType");
            // Internal listeners stop here: internalPort stays true, so updateAccessModeSettings
            // below is skipped as well.
            if ("revinvokeinternal".equals(listenerType)) {
                LOG_RES.logger().debugString("Internal port " + portConfig.getConfigId());
                internalPort = true;
            } else {
                Configuration createConfig = portManager.getCreateConfiguration(portConfig, true);
                Converter portConverter = getConverter();
                // The converter writes the create configuration straight into the cursor, so the
                // same pipeline holds both the input and the addListener results that are logged
                // afterwards.
                portConverter.convertToIData(createConfig, createPipelineCursor);
                saveLogOutputPipeline(createPipeline, "Create Port Payload: ");

                createPort(createPipeline, createOnCluster);

                saveLogOutputPipeline(createPipeline, "Create Port Result: ");
            }
            createPipelineCursor.destroy();

            if (!internalPort) {
                // Runs only after the listener exists in IS, because the access settings target
                // that listener.
                portManager.updateAccessModeSettings(portConfig);
            }
        }
    }

    /**
     * Adds a listener in IS and, for regular listener types, sets its port access type to
     * "include". With clustering on, it then reads the port back from IS and stores it with its
     * internal ports. createOnCluster decides whether the port is also created on the other
     * cluster nodes.
     */
    public void createPort(IData pipeline, boolean createOnCluster) throws Exception {
        PortManager portManager = (PortManager) BeanConfigUtil.getInstance().getBean("portManager");

        // call IS to addListener
        ServiceThread serviceThread = Service.doThreadInvoke(
                "wm.server.net.listeners", "addListener", pipeline);
        // getData waits for the thread's result, so validateServiceInvoke below reads
        // addListener's output rather than the input alone.
        serviceThread.getData();
        // the service result is reported in the pipeline, so map it to an exception if needed
        validateServiceInvoke(pipeline, false);

        IDataCursor pipelineCursor = pipeline.getCursor();
        // These fields are read after addListener, so they reflect the pipeline as the service
        // left it.
        String listenerType = IDataUtil.getString(pipelineCursor, "listenerType");
        String internalPkg = IDataUtil.getString(pipelineCursor, "internalPkg");
        boolean internalSSL = IDataUtil.getBoolean(pipelineCursor, "internalSsl");
        String internalBindAddress = IDataUtil.getString(pipelineCursor, "internalBindAddress");

        // A missing listenerType counts as regular. Other types, such as "revinvoke", skip the
        // setType call.
        if ((listenerType == null) || "regularinternal".equals(listenerType) || "Regular".equals(listenerType)) {
            // call setPortType
            String listenerKey = IDataUtil.getString(pipelineCursor, "listenerKey");
            if (listenerKey != null) {
                // setType takes the listener from the "port" field, so the key (for example
                // "HTTPListener@5555") is copied there.
                IDataUtil.put(pipelineCursor, "port", listenerKey);
            }
            // "include" is the IS term that accessTypeMap maps from "allow", so new regular ports
            // start in allow mode.
            IDataUtil.put(pipelineCursor, STR_TYPE, "include");
            Service.doInvoke(PORT_ACCESS, SET_PORT_TYPE, pipeline);

            //throws exception if any error
            ISPortManagerImpl.validateServiceInvoke(pipeline, false);
        }

        if (portClusteringEnabled) {
            // The stored entry is built from what IS reports through getListener, not from the
            // request pipeline.
            Configuration portConfig = convertISPortToConfiguration(pipelineCursor);
            if (portConfig != null) {
                // The last argument is the negation of createOnCluster, so local-only creation and
                // cluster-wide creation pass opposite flags.
                portConfig = portManager.saveInternalPorts(portConfig, internalPkg, internalSSL, internalBindAddress,
                        !createOnCluster);
                portManager.savePortToStore(portConfig);
                if (createOnCluster) {
                    portManager.createPortOnCluster(portConfig);
                }
            }
        }

        pipelineCursor.destroy();
    }

    /**
     * Dispatches on $resourceID. Null means a full listener update, while "primary", "enable" and
     * "disable" call the matching IS service. Afterwards it either recreates a missing listener
     * or, with clustering on and no failure, syncs the store and cluster. The pipeline is read and
     * updated in place by every step.
     */
    public void updatePort(IData pipeline) throws Exception {
        PortManager portManager = (PortManager) BeanConfigUtil.getInstance().getBean("portManager");
        IDataCursor pipelineCursor = pipeline.getCursor();
        // All inputs are captured up front because validateServiceInvoke and
        // changePipelineContents later remove or clear fields in the same pipeline.
        String resourceID = IDataUtil.getString(pipelineCursor, "$resourceID");
        String listenerType = IDataUtil.getString(pipelineCursor, "listenerType");
        String internalPkg = IDataUtil.getString(pipelineCursor, "internalPkg");
        String internalBindAddress = IDataUtil.getString(pipelineCursor, "internalBindAddress");
        String port = IDataUtil.getString(pipelineCursor, "port");
        String pkg = IDataUtil.getString(pipelineCursor, "pkg");
        boolean internalSSL = IDataUtil.getBoolean(pipelineCursor, "internalSsl");
        Object addInternalPorts = IDataUtil.get(pipelineCursor, "addInternalPorts");

        // Dropping any incoming newlistenerKey means a later read of that field sees only what the
        // IS update service put back.
        IDataUtil.remove(pipelineCursor, "newlistenerKey");

        if (resourceID == null) {

            String portListenerKey = IDataUtil.getString(pipelineCursor, "listenerKey");
            Configuration portConfiguration = portManager.getPortByListenerKey(portListenerKey);

            if (portConfiguration != null && portConfiguration.getProperties() != null) {

                boolean isPrimary = Boolean.parseBoolean((String) portConfiguration.getProperties().get("primary"));
                boolean isPortEnabled = Boolean.parseBoolean((String) portConfiguration.getProperties().get("enabled"));

                // A primary or enabled port cannot be edited. When a port is both, the primary
                // message key is used.
                if (isPrimary || isPortEnabled) {
                    String localizedMessage = LOG_RES.getLocalizedMessage(
                            isPrimary ? "0005.0114" : "0005.0115",
                            new Object[]{portListenerKey}
                    );

                    BadRequestException exception = new BadRequestException(localizedMessage);
                    logger.errorString((ILogger.LazyDebugString) () -> localizedMessage);

                    throw exception;
                }
                // A full update may not change the listener type that is already stored. A request
                // without listenerType skips this check.
                if (listenerType != null &&
                        !listenerType.equals(portConfiguration.getProperties().get("listenerType"))) {

                    String localizedMessage = LOG_RES.getLocalizedMessage("0005.0136");

                    BadRequestException exception = new BadRequestException(localizedMessage);
                    logger.errorString((ILogger.LazyDebugString) () -> localizedMessage);

                    throw exception;
                }
            }
            // call IS to updateListener
            if ("revinvoke".equalsIgnoreCase(listenerType)) {
                Service.doInvoke("wm.server.net.listeners", "updateApiGatewayListener", pipeline);
                validateServiceInvoke(pipeline, true);
            } else {
                Service.doInvoke("wm.server.net.listeners", "updateListener", pipeline);
                validateServiceInvoke(pipeline, true);
            }
        } else if ("primary".equals(resourceID)) {
            // setPrimaryListener needs primaryListener, which defaults to listenerKey when the
            // caller left it out.
            ensurePrimaryListener(pipeline);
            Service.doInvoke("wm.server.net.listeners", "setPrimaryListener", pipeline);
            validateServiceInvoke(pipeline, false);
        } else if ("enable".equals(resourceID)) {
            Service.doInvoke("wm.server.net.listeners", "enableListener", pipeline);
            validateServiceInvoke(pipeline, false);
            // The service registry listener is told only after the IS call succeeded, because
            // validateServiceInvoke throws first on failure.
            callServiceRegistryPortListener(pipeline, true);
        } else if ("disable".equals(resourceID)) {
            Service.doInvoke("wm.server.net.listeners", "disableListener", pipeline);
            validateServiceInvoke(pipeline, false);
            callServiceRegistryPortListener(pipeline, false);
            // After disable, the pipeline keeps only listenerKey, newlistenerKey, pkg,
            // primaryListener and message. Fields such as ssl and port are gone for the store sync
            // below.
            changePipelineContents(pipeline);
        }

        String status = IDataUtil.getString(pipelineCursor, STR_STATUS);
        String message = IDataUtil.getString(pipelineCursor, MESSAGE_PROPERTY);
        boolean statusFailed = false;

        // For a full update, a failed status already threw in validateServiceInvoke, so this is
        // reached through the "No listener defined" message. The listener is then created anew and
        // the store sync is skipped. For the other resource IDs, a failure only skips the sync.
        if ((status != null && STR_FAILED.equals(status)) || (message != null && message.contains("No listener defined"))) {
            statusFailed = true;
            if (resourceID == null) {
                recreatePort(pipeline);
                return;
            }
        }

        //change in store
        if (portClusteringEnabled && !statusFailed) {
            String listenerKey = IDataUtil.getString(pipelineCursor, "listenerKey");
            String newListenerKey = IDataUtil.getString(pipelineCursor, "newlistenerKey");
            String internalListenerKey = IDataUtil.getString(pipelineCursor, "internalListenerKey");
            boolean ssl = IDataUtil.getBoolean(pipelineCursor, "ssl");
            boolean listenerKeyChanged = false;
            Configuration oldPortConfig = null;
            // The key counts as changed when the requested port is not in it, when the ssl flag
            // and the key prefix disagree, or when IS returned a different newlistenerKey. For
            // example, "HTTPListener@5555" with port "6666" does not contain "@6666", so it counts
            // as changed. The old entry is fetched now, before it is deleted below.
            if (resourceID == null && (port != null && (!listenerKey.contains("@" + port))
                    || (ssl && listenerKey.startsWith("HTTPListener@")) || (!ssl && listenerKey.startsWith("HTTPSListener@"))
                    || (newListenerKey != null && !newListenerKey.isEmpty() && !newListenerKey.equals(listenerKey)))) {
                listenerKeyChanged = true;
                oldPortConfig = portManager.getPortByListenerKey(listenerKey);
            }
            // Null when the update failed or IS reports no listener for the resolved key. In that
            // case nothing is stored or sent to the cluster.
            Configuration portConfig = getPortConfiguration(pipeline, addInternalPorts, resourceID);

            if (portConfig != null) {
                if (resourceID == null) {
                    if (listenerKeyChanged) {
                        // With a changed key, the whole entry under the old key goes. Otherwise
                        // only its internal ports are removed, and saveInternalPorts then adds
                        // them back from the current request.
                        portManager.deletePortFromStore(oldPortConfig.getConfigId(), false, internalListenerKey);
                    } else {
                        portManager.deleteInternalPorts(portConfig.getConfigId(), internalListenerKey);
                    }

                    // Reuses the entry fetched before the delete when the key changed. Otherwise
                    // it looks the entry up by the unchanged key.
                    oldPortConfig = listenerKeyChanged ? oldPortConfig : portManager.getPortByListenerKey(listenerKey);
                    if (oldPortConfig != null) {
                        // Access mode and IP access type are carried over from the stored entry
                        // found under the original key.
                        Configuration.Builder builder = portManager.saveAccessModeAndIpAccessType(oldPortConfig, portConfig);
                        portConfig = builder.build();
                    }
                    portConfig = portManager.saveInternalPorts(portConfig, internalPkg, internalSSL, internalBindAddress, true);
                } else {
                    // For primary, enable and disable the listener key is unchanged, so the stored
                    // entry is found by the new configuration's id.
                    oldPortConfig = portManager.getPortFromStore(portConfig.getConfigId());
                    if (oldPortConfig != null) {
                        Configuration.Builder builder = portManager.saveAccessModeAndIpAccessType(oldPortConfig, portConfig);
                        if ("primary".equals(resourceID)) {

                            // The result message of setPrimaryListener tells whether this port became primary
                            message = IDataUtil.getString(pipelineCursor, MESSAGE_PROPERTY);
                            Map<String, Object> properties = oldPortConfig.getProperties();
                            // Example: portAlias "default" and port 5555 give the expected message
                            // "Primary listener changed to default(5555)". Only an exact match
                            // marks this port primary and updates the previous primary in the
                            // store.
                            port = String.valueOf(properties.get("port"));
                            String arg = properties.get("portAlias") + "(" + port + ")";
                            String expectedMessage = "Primary listener changed to " + arg;
                            if (message != null && message.equals(expectedMessage)) {
                                // Copies the old properties into a new map and sets primary there,
                                // so the map read from oldPortConfig is not modified.
                                HashMap<String, Object> newProperties = new HashMap<>();
                                newProperties.putAll(properties);
                                newProperties.put("primary", "true");    //mark this port as primary
                                builder.withProperties(newProperties);
                                portManager.updateOldPrimaryPortToStore(port);
                            }
                        }
                        portConfig = builder.build();
                    }
                }
                portManager.savePortToStore(portConfig);
                // An unchanged key updates the port on the cluster in place. A changed key deletes
                // it under the old key, acting as the current user, and creates it under the new
                // one.
                if (!listenerKeyChanged) {
                    portManager.changePortOnCluster(portConfig);
                } else {
                    String userName = InvokeState.getCurrentUser().getName();
                    portManager.deletePortOnCluster(listenerKey, pkg, userName);
                    portManager.createPortOnCluster(portConfig);
                }
            }
        }

        pipelineCursor.destroy();
    }


    /**
     * getPortFromService gets the port object from the service
     *
     * @param listenerKey the listener key
     * @param pkg         the IS package
     * @return Configuration
     * @throws Exception,BadRequestException
     */
    public Configuration getPortFromService(String listenerKey, String pkg)
            throws Exception, BadRequestException {

        // Runs getListener in a fresh pipeline and converts the output into a Configuration.
        // getPortConfiguration checks the message property of the result for "No listener defined
        // for specified key".
        IData pipelineNew = IDataFactory.create();
        IDataCursor newPipelineCursor = pipelineNew.getCursor();
        IDataUtil.put(newPipelineCursor, "listenerKey", listenerKey);
        IDataUtil.put(newPipelineCursor, "pkg", pkg);
        Service.doInvoke("wm.server.net.listeners", "getListener", pipelineNew);
        Converter portConverter = getConverter();
        Configuration portConfig = (Configuration) portConverter.convertToObject(newPipelineCursor);
        newPipelineCursor.destroy();
        // add the current user to config
        return new Configuration.Builder(portConfig).withUserName(InvokeState.getCurrentUser().getName()).build();
    }

    /**
     * Get IP access mode details from IS
     *
     * @param listenerKey The listener key
     * @param pkg         IS package
     * @return Access mode details
     * @throws Exception Service invoked exception
     */
    @Override
    public Configuration getIPAccessModeDetails(String listenerKey, String pkg) throws Exception {

        // The configuration id is the listener key itself. The properties come from IS through
        // ipRuleList, already translated to allow, deny or global.
        Map<String, Object> properties = getIPAccessDetailsFromIS(listenerKey, pkg);

        // The user name stays empty when no state or user is available, rather than failing the
        // read.
        InvokeState is = InvokeState.getCurrentState();
        if (is == null) {
            is = InvokeState.create();
        }
        String userName = "";
        if (is != null && is.getUser() != null) {
            userName = is.getUser().getName();
        }
        // The third constructor argument is filled with an empty map.
        Configuration configuration = new Configuration(listenerKey, userName, Collections.EMPTY_MAP, properties);
        return configuration;
    }

    /**
     * Change IP Access mode
     *
     * @param configuration the Configuration object
     * @throws Exception Service invoked exception
     */

    public void changeIPAccessMode(Configuration configuration) throws Exception {
        // Sends the requested IP access type to changeIPAccessType after translating it through
        // accessTypeMap. The service is judged by the isSuccess field, and anything other than
        // "true" becomes a BadRequestException carrying the IS message.
        String userName = configuration.getUserName();
        InvokeState state = initISState(userName);
        IData pipeline = IDataFactory.create();
        IDataCursor cursor = pipeline.getCursor();

        // The current access-check flag is saved so the finally block can restore it, whatever the
        // service call does.
        boolean accessCheck = state.needAccessCheck();

        try {
            state.setCheckAccess(false);
            Map<String, Object> properties = configuration.getProperties();

            String listenerKey = (String) properties.get("listenerKey");
            IDataUtil.put(cursor, "listenerKey", listenerKey);
            String ipAccessType = (String) properties.get(STR_IP_ACCESS_TYPE);
            String accessMode = accessTypeMap.get(ipAccessType);
            IDataUtil.put(cursor, "newtype", accessMode);
            IDataUtil.put(cursor, "pkg", properties.get("pkg"));
            IDataUtil.put(cursor, "requestServiceStatus", "true");

            if ("global".equals(listenerKey)) {
                Map<String, Object> isProperties = getIPAccessDetailsFromIS("global", STR_WMROOT);
                String isIPAccessType = (String) isProperties.get(STR_IP_ACCESS_TYPE);
                // Both values use the gateway terms, because getIPAccessDetailsFromIS translates
                // the IS type. If the global type is unchanged (for example "deny" and "deny"),
                // the call is skipped and isSuccess is set by hand so the check below passes.
                if (!isIPAccessType.equals(ipAccessType)) {
                    Service.doInvoke(IS_SVC_NET, METHOD_CHANGE_IP_ACCESS_TYPE, pipeline);
                } else {
                    // Bypass the service invoke if there is no change
                    IDataUtil.put(cursor, STR_IS_SUCCESS, "true");
                }
            } else {
                Service.doInvoke(IS_SVC_NET, METHOD_CHANGE_IP_ACCESS_TYPE, pipeline);
            }
        } finally {
            state.setCheckAccess(accessCheck);
        }

        IDataCursor pipelineCursor = pipeline.getCursor();
        String status = IDataUtil.getString(pipelineCursor, STR_IS_SUCCESS);
        // A missing isSuccess is treated as a failure too.
        if (!"true".equalsIgnoreCase(status)) {
            throw new BadRequestException(IDataUtil.getString(pipelineCursor, MESSAGE_PROPERTY));
        }
    }


    /**
     * Update Hosts List
     *
     * @param configuration the Configuration object
     * @throws Exception Service invoked exception
     */
    public void updateHostsList(Configuration configuration) throws Exception {
        // Replaces the host rules by deleting the current ones and then adding the requested list.
        // Both steps run with access checks off, and the flag is restored even if a step throws.
        String userName = configuration.getUserName();
        InvokeState state = initISState(userName);

        boolean accessCheck = state.needAccessCheck();

        try {
            state.setCheckAccess(false);
            deleteExistingHosts(configuration);
            addHosts(configuration);
        } finally {
            state.setCheckAccess(accessCheck);
        }
    }

    /**
     * Get Access Mode details from IS
     *
     * @param listenerKey The Listener key
     * @param pkg         The package string
     * @return Access mode details
     * @throws Exception Service invoked exception
     */
    @Override
    public Configuration getAccessModeDetails(String listenerKey, String pkg) throws Exception {
        // Same shape as getIPAccessModeDetails, but the data comes from the port access getPort
        // service: services plus an access mode of allow or deny.
        Map<String, Object> properties = getAccessModeDetailsFromIS(listenerKey, pkg);

        InvokeState is = InvokeState.getCurrentState();
        if (is == null) {
            is = InvokeState.create();
        }
        String userName = "";
        if (is != null && is.getUser() != null) {
            userName = is.getUser().getName();
        }
        Configuration configuration = new Configuration(listenerKey, userName, Collections.EMPTY_MAP, properties);
        return configuration;
    }

    /**
     * Change access mode
     *
     * @param configuration the Configuration object
     * @throws Exception Service invoked exception
     */

    public void changeAccessMode(Configuration configuration) throws Exception {
        // Sets the port access type through setType. The listener key is sent as both listenerKey
        // and port, and accessMode is translated to include or exclude. This method does not read
        // the service status back.
        String userName = configuration.getUserName();
        InvokeState state = initISState(userName);

        boolean accessCheck = state.needAccessCheck();

        try {
            state.setCheckAccess(false);

            IData pipeline = IDataFactory.create();
            IDataCursor cursor = pipeline.getCursor();

            Map<String, Object> properties = configuration.getProperties();
            IDataUtil.put(cursor, "listenerKey", properties.get("listenerKey"));
            IDataUtil.put(cursor, "port", properties.get("listenerKey"));
            IDataUtil.put(cursor, STR_TYPE, accessTypeMap.get(properties.get("accessMode")));
            IDataUtil.put(cursor, "requestServiceStatus", "true");

            Service.doInvoke(PORT_ACCESS, SET_PORT_TYPE, pipeline);
        } finally {
            state.setCheckAccess(accessCheck);
        }
    }

    /**
     * Update APIs List
     *
     * @param configuration the Configuration object
     * @throws Exception Service invoked exception
     */
    public void updateAPIs(Configuration configuration) throws Exception {
        // Replaces the API list of a port: every existing service node is removed first, then the
        // requested ones are added, with access checks off around both steps.
        String userName = configuration.getUserName();
        InvokeState state = initISState(userName);

        boolean accessCheck = state.needAccessCheck();
        try {
            state.setCheckAccess(false);

            deleteExistingServices(configuration);
            addServices(configuration);
        } finally {
            state.setCheckAccess(accessCheck);
        }
    }

    /**
     * Validate the result of service invocation
     *
     * @param pipeline              IS pipeline
     * @param allowInvalidListener  Whether or not allow invalid listener
     * @throws Exception  if invalid
     */
    public static void validateServiceInvoke(IData pipeline, boolean allowInvalidListener) throws Exception {
        // The checks run in order. With allowInvalidListener, a "No listener defined" message
        // returns even when the status is failed. Otherwise a failed status trims the pipeline and
        // throws the message, or "Invalid request" if there is none. A message without a failed
        // status must match isSuccessfulMessage or it throws. With neither status nor message, the
        // method returns normally.
        saveLogOutputPipeline(pipeline, "ISPortManagerImpl.validateServiceInvoke");
        IDataCursor cursor = pipeline.getCursor();
        String status = IDataUtil.getString(cursor, STR_STATUS);
        String message = IDataUtil.getString(cursor, MESSAGE_PROPERTY);

        // $resourceID is removed whatever the outcome. updatePort has already copied it into a
        // local variable, so its dispatch is unaffected.
        IDataUtil.remove(cursor, "$resourceID");

        if (allowInvalidListener && message != null && message.contains("No listener defined")) {
            return;
        } else if (STR_FAILED.equals(status)) {
            changePipelineContents(pipeline);
            throw new BadRequestException(message != null ? message : "Invalid request");
        } else if (message != null) {
            // without a failed status the message decides the outcome
            if (isSuccessfulMessage(cursor, message)) {
                return;
            }
            changePipelineContents(pipeline);
            throw new BadRequestException(message);
        }
    }

    /**
     * Logs a copy of the pipeline, with passwords masked, at debug level.
     */
    public static void saveLogOutputPipeline(IData pipeline, String logText) {
        // Skips the copy entirely unless debug logging is on. Passwords are masked in
        // outputPipeline, not in the pipeline passed in, and the lambda delays building the text.
        if (logger.isDebugEnabled()) {
            IData outputPipeline = IDataFactory.create();
            IDataUtil.copy(pipeline, outputPipeline);
            IDataCursor outputCursor = outputPipeline.getCursor();
            PortResourceHandler.maskPasswords(outputCursor);
            logger.debugString(() -> logText + ": " + outputPipeline);
            outputCursor.destroy();
        }
    }

    /**
     * Clears the pipeline and keeps only the listener keys, package, primary listener and message
     *
     * @param pipeline The IS pipeline
     * @throws Exception Service invoked exception
     */
    public static void changePipelineContents(IData pipeline) throws Exception {
        // Every kept value is read before clearPipeline, because that service empties the
        // pipeline. The same cursor is then reused to put them back.
        IDataCursor cursor = pipeline.getCursor();
        String listenerKey = IDataUtil.getString(cursor, "listenerKey");
        String newListenerKey = IDataUtil.getString(cursor, "newlistenerKey");
        String pkg = IDataUtil.getString(cursor, "pkg");
        String primaryListener = IDataUtil.getString(cursor, PRIMARY_LISTENER);
        String message = IDataUtil.getString(cursor, MESSAGE_PROPERTY);
        Service.doInvoke(IS_SERVICE_PUBLIC_FLOW_IFC, IS_SERVICE_CLEARPIPELINE_SVC, pipeline); // Remove all the content

        // Only add the value if it is not null
        addValue(cursor, "listenerKey", listenerKey);
        addValue(cursor, "newlistenerKey", newListenerKey);
        addValue(cursor, "pkg", pkg);
        addValue(cursor, PRIMARY_LISTENER, primaryListener);
        addValue(cursor, MESSAGE_PROPERTY, message);
    }

    /**
     * Add value to the pipeline if it is not null
     *
     * @param cursor The IS pipeline cursor
     * @param key    The Key
     * @param value  The value
     */
    public static void addValue(IDataCursor cursor, String key, String value) {
        if (value != null) {
            IDataUtil.put(cursor, key, value);
        }
    }

    /**
     * Case-sensitive substring checks, except that both "successfully" and "Successfully" are
     * accepted. The fallback accepts disable replies. For example, with listenerKey
     * "HTTPListener@5555", "HTTPListener@5555 disabled." is a success. Checking newlistenerKey
     * covers replies that name the renamed listener.
     */
    private static boolean isSuccessfulMessage(IDataCursor cursor, String message) {
        if (message.contains("successfully") || message.contains("Successfully") || message.contains("enabled") || message.contains("Primary listener changed to")) {
            return true;
        } else {
            String listenerKey = IDataUtil.getString(cursor, "listenerKey");
            String newListenerKey = IDataUtil.getString(cursor, "newlistenerKey");
            boolean startsWithListenerKey = listenerKey != null && message.startsWith(listenerKey);
            boolean startsWithNewListenerKey = newListenerKey != null && message.startsWith(newListenerKey);
            return (startsWithListenerKey || startsWithNewListenerKey) && message.endsWith("disabled.");
        }
    }

    private Configuration convertISPortToConfiguration(IDataCursor pipelineCursor) throws BadRequestException, Exception {
        // Reads the key and package from the pipeline as createPort left it after addListener.
        String listenerKey = IDataUtil.getString(pipelineCursor, "listenerKey");
        String pkg = IDataUtil.getString(pipelineCursor, "pkg");
        return getPortFromService(listenerKey, pkg);
    }

    private void ensurePrimaryListener(IData pipeline) {
        IDataCursor cursor = pipeline.getCursor();
        String listenerKey = IDataUtil.getString(cursor, "listenerKey");
        String primaryListener = IDataUtil.getString(cursor, PRIMARY_LISTENER);

        // A primaryListener given by the caller is kept. Only a missing one is filled from
        // listenerKey.
        if (listenerKey != null && primaryListener == null) {
            addValue(cursor, PRIMARY_LISTENER, listenerKey);
        }
    }

    /**
     * Rebuilds a listener that IS no longer has, reusing the failed update's pipeline as create
     * input. It clears the old key and old package, resets both access modes to allow, removes any
     * internal listeners, and then calls createPort with createOnCluster=true.
     */
    private void recreatePort(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        IDataUtil.put(pipelineCursor, "listenerKey", null);
        String listenerType = IDataUtil.getString(pipelineCursor, "listenerType");
        // Only "regularinternal" keeps its type. Any other type is cleared here and may be set to
        // "revinvoke" below.
        if (!"regularinternal".equals(listenerType)) {
            IDataUtil.put(pipelineCursor, "listenerType", null);
        }
        IDataUtil.put(pipelineCursor, "oldPkg", null);
        IDataUtil.put(pipelineCursor, "accessMode", "allow");
        IDataUtil.put(pipelineCursor, "ipAccessMode", "allow");
        String internalListenerKey = IDataUtil.getString(pipelineCursor, "internalListenerKey");
        String internalPkg = IDataUtil.getString(pipelineCursor, "internalPkg");
        if (internalListenerKey != null) {
            IDataUtil.put(pipelineCursor, "internalListenerKey", null);
            // A port that had an internal listener is recreated as "revinvoke". Its old internal
            // listener and extra internal ports are deleted first.
            IDataUtil.put(pipelineCursor, "listenerType", "revinvoke");
            deleteInternalPorts(pipelineCursor, internalListenerKey, internalPkg);
        }
        String internalPortDesc = IDataUtil.getString(pipelineCursor, "internalPortDescription");
        if (internalPortDesc != null) {
            IDataUtil.put(pipelineCursor, "internalPortDescription", null);
        }
        // Results left from the failed update are removed so that validateServiceInvoke in
        // createPort judges only addListener's reply.
        IDataUtil.remove(pipelineCursor, STR_STATUS);
        IDataUtil.remove(pipelineCursor, MESSAGE_PROPERTY);
        IDataUtil.remove(pipelineCursor, "requestServiceStatus");
        IDataUtil.remove(pipelineCursor, STR_IS_SUCCESS);
        createPort(pipeline, true);
        pipelineCursor.destroy();
    }

    /**
     * Deletes the internal listener, then every extra internal port in addInternalPorts. Each
     * non-empty value is cut at the first ':' and parsed as a port number: "7001:..." gives 7001.
     * A value without ':' makes substring throw, and a non-numeric prefix makes parseInt throw.
     */
    private void deleteInternalPorts(IDataCursor pipelineCursor, String internalListenerKey, String internalPkg) throws Exception {
        deletePort(internalListenerKey, internalPkg);
        Object addInternalPorts = IDataUtil.get(pipelineCursor, "addInternalPorts");
        if (addInternalPorts instanceof IData) {
            Converter portConverter = getConverter();
            Map<String, String> intPorts = (Map<String, String>) portConverter.convertToObject((IData) addInternalPorts);
            for (String addInternalPort : intPorts.values()) {
                if (!addInternalPort.isEmpty()) {
                    String internalPort = addInternalPort.substring(0, addInternalPort.indexOf(':'));
                    int intAddInternalPort = Integer.parseInt(internalPort);
                    deletePort(intAddInternalPort, internalPkg);
                }
            }
        }
    }

    /**
     * Runs deleteListener in its own pipeline. The reply's status is not read here, so a listener
     * that does not exist does not stop the caller.
     */
    private static void deletePort(String internalListenerKey, String internalPkg) throws Exception {
        IData delPipe = IDataFactory.create();
        IDataCursor delCursor = delPipe.getCursor();
        IDataUtil.put(delCursor, "listenerKey", internalListenerKey);
        IDataUtil.put(delCursor, "pkg", internalPkg);
        Service.doInvoke("wm.server.net.listeners", "deleteListener", delPipe);
        delCursor.destroy();
    }

    /**
     * Finds the port number for listenerKey and passes it to the service registry listener's
     * enable or disable hook. With clustering on, the number comes from the stored entry.
     * Otherwise the live IS listeners are scanned for a matching "key", the last match wins, and
     * port stays null if none match.
     */
    private void callServiceRegistryPortListener(IData pipeline, boolean isEnable) {
        IDataCursor pipelineCursor = pipeline.getCursor();
        PortManager portManager = (PortManager) BeanConfigUtil.getInstance().getBean("portManager");
        IServiceRegistryPortListener listener = (IServiceRegistryPortListener) BeanConfigUtil.getInstance()
                .getBean("serviceRegistryPortListener");
        String listenerKey = IDataUtil.getString(pipelineCursor, "listenerKey");
        String port = null;
        if (portClusteringEnabled) {
            Configuration configPort = portManager.getPortByListenerKey(listenerKey);
            // String.valueOf turns a missing port property into the text "null", not a null
            // reference.
            port = String.valueOf(configPort.getProperties().get("port"));
        } else {
            ServerListenerIf listenerIf[] = ListenerAdmin.listListeners();
            for (int i = 0; i < listenerIf.length; i++) {
                Values values = listenerIf[i].getProperties();
                String key = values.getString("key");
                if (listenerKey.equals(key)) {
                    port = values.getString("port");
                }
            }
        }
        if (isEnable) {
            listener.onEnablePort(port);
        } else {
            listener.onDisablePort(port);
        }
        pipelineCursor.destroy();
    }

    /**
     * Works out which listener the update produced and reads it back from IS. Returns null on a
     * failed status or when IS reports no listener for that key. Any addInternalPorts data is
     * attached as a converted map.
     */
    private Configuration getPortConfiguration(IData pipeline, Object addInternalPorts, String resourceID) throws Exception {
        saveLogOutputPipeline(pipeline, "ISPortManagerImpl.getPortConfiguration");
        IDataCursor pipelineCur = pipeline.getCursor();
        String listenerKey = IDataUtil.getString(pipelineCur, "listenerKey");
        String newListenerKey = IDataUtil.getString(pipelineCur, "newlistenerKey");
        boolean ssl = IDataUtil.getBoolean(pipelineCur, "ssl");
        // A different, non-empty newlistenerKey from IS replaces the request key.
        if (newListenerKey != null && !newListenerKey.isEmpty() && !listenerKey.equals(newListenerKey)) {
            listenerKey = newListenerKey;
        }
        String status = IDataUtil.getString(pipelineCur, STR_STATUS);
        String pkg = IDataUtil.getString(pipelineCur, "pkg");
        pipelineCur.destroy();

        if (status != null && STR_FAILED.equals(status)) {
            return null;
        } else {
            // On a full update, the key's protocol prefix follows the ssl flag. Example:
            // "HTTPListener@5555" with ssl=true becomes "HTTPSListener@5555", keeping everything
            // after the '@'.
            if (resourceID == null && listenerKey != null) {
                if (ssl && listenerKey.startsWith("HTTPListener@")) {
                    String portStr = listenerKey.substring(listenerKey.indexOf('@') + 1);
                    listenerKey = "HTTPSListener@" + portStr;
                } else if (!ssl && listenerKey.startsWith("HTTPSListener@")) {
                    String portStr = listenerKey.substring(listenerKey.indexOf('@') + 1);
                    listenerKey = "HTTPListener@" + portStr;
                }
            }

            Configuration portConfig = null;
            portConfig = getPortFromService(listenerKey, pkg);
            Map<String, Object> properties = portConfig.getProperties();
            String message = (String) properties.get(MESSAGE_PROPERTY);
            if (message != null && message.contains("No listener defined for specified key")) {
                portConfig = null;
            }
            if (portConfig != null && addInternalPorts instanceof IData) {
                Converter portConverter = getConverter();
                Map<String, String> internalPortsMap = (Map<String, String>) portConverter.convertToObject((IData) addInternalPorts);
                portConfig = new Configuration.Builder(portConfig).withInternalPorts(internalPortsMap).build();
            }

            return portConfig;
        }
    }

    /**
     * Both prefixes are tried for the same number, for example "HTTPListener@7001" and
     * "HTTPSListener@7001".
     */
    private static void deletePort(int portid, String internalPkg) throws Exception {
        // We do not know if this is HTTP or HTTPS so just delete both to make sure its deleted
        String listenerPrefix = "HTTPListener@";
        deletePort(listenerPrefix + portid, internalPkg);
        listenerPrefix = "HTTPSListener@";
        deletePort(listenerPrefix + portid, internalPkg);
    }


    /**
     * All service names go out in one addNodes call, newline-joined: ["a","b"] becomes "a\nb".
     * With a null or empty list no service is invoked.
     */
    private void addServices(Configuration configuration) throws Exception {
        IData pipeline = IDataFactory.create();
        IDataCursor cursor = pipeline.getCursor();

        Map<String, Object> properties = configuration.getProperties();
        IDataUtil.put(cursor, "listenerKey", properties.get("listenerKey"));
        IDataUtil.put(cursor, "port", properties.get("listenerKey"));

        List<String> services = (List<String>) properties.get("services");

        if (services != null && !services.isEmpty()) {
            String servicesStr = services.stream().collect(Collectors.joining("\n"));
            IDataUtil.put(cursor, "services", servicesStr);
            IDataUtil.put(cursor, "pkg", properties.get("pkg"));
            IDataUtil.put(cursor, "requestServiceStatus", "true");

            Service.doInvoke(PORT_ACCESS, METHOD_ADD_NODES, pipeline);
            cursor.destroy();
        }
    }

    /**
     * Calls ipRuleList and returns listenerKey, pkg, ipAccessType and hostsList in gateway terms.
     * Hosts come from "allow", or from "deny" if "allow" is empty. The type comes from
     * hostAccessMode, falling back to type. Null maps to allow, exclude to deny, include to allow,
     * global to global, and any other value is kept as given.
     */
    private Map<String, Object> getIPAccessDetailsFromIS(String listnerKey, String pkg) throws Exception {
        IData pipeline = IDataFactory.create();
        IDataCursor cursor = pipeline.getCursor();

        IDataUtil.put(cursor, "listenerKey", listnerKey);
        IDataUtil.put(cursor, "pkg", pkg);
        IDataUtil.put(cursor, "requestServiceStatus", "true");

        Service.doInvoke(IS_SVC_NET, METHOD_IP_RULE_LIST, pipeline);

        IDataCursor pipelineCursor = pipeline.getCursor();
        String hostsList[] = IDataUtil.getStringArray(pipelineCursor, "allow");
        if (hostsList == null || hostsList.length <= 0) {
            hostsList = IDataUtil.getStringArray(pipelineCursor, "deny");
        }
        Map<String, Object> properties = new HashMap<>();
        properties.put("listenerKey", listnerKey);
        properties.putIfAbsent("pkg", pkg);

        String accessType = IDataUtil.getString(pipelineCursor, STR_HOST_ACCESS_MODE);
        if (accessType == null) {
            accessType = IDataUtil.getString(pipelineCursor, STR_TYPE);
        }
        if (accessType == null) {
            accessType = "allow";
        } else if ("exclude".equalsIgnoreCase(accessType)) {
            accessType = "deny";
        } else if ("global".equalsIgnoreCase(accessType)) {
            accessType = "global";
        } else if ("include".equalsIgnoreCase(accessType)) {
            accessType = "allow";
        }
        properties.putIfAbsent(STR_IP_ACCESS_TYPE, accessType);

        // hostsList is never null in the result, which lets callers test isEmpty directly.
        if (hostsList != null) {
            properties.put("hostsList", Arrays.asList(hostsList));
        } else {
            properties.put("hostsList", Collections.EMPTY_LIST);
        }
        return properties;
    }


    /**
     * Calls getPort and returns listenerKey, pkg, accessMode and services. Services come from
     * nodeList, or an empty list. The mode comes from accessMode, falling back to type. Null and
     * include become allow, exclude becomes deny, and any other value is kept.
     */
    private Map<String, Object> getAccessModeDetailsFromIS(String listnerKey, String pkg) throws Exception {
        IData pipeline = IDataFactory.create();
        IDataCursor cursor = pipeline.getCursor();

        IDataUtil.put(cursor, "listenerKey", listnerKey);
        IDataUtil.put(cursor, "port", listnerKey);
        IDataUtil.put(cursor, "pkg", pkg);
        IDataUtil.put(cursor, "requestServiceStatus", "true");


        Service.doInvoke(PORT_ACCESS, METHOD_GET_PORT, pipeline);

        IDataCursor pipelineCursor = pipeline.getCursor();
        String services[] = IDataUtil.getStringArray(pipelineCursor, STR_NODE_LISTS);


        Map<String, Object> properties = new HashMap<>();
        properties.put("listenerKey", listnerKey);
        properties.putIfAbsent("pkg", pkg);

        String accessType = IDataUtil.getString(pipelineCursor, "accessMode");
        if (accessType == null) {
            accessType = IDataUtil.getString(pipelineCursor, STR_TYPE);
        }
        if (accessType == null) {
            accessType = "allow";
        } else if ("exclude".equalsIgnoreCase(accessType)) {
            accessType = "deny";
        } else if ("include".equalsIgnoreCase(accessType)) {
            accessType = "allow";
        }
        properties.putIfAbsent("accessMode", accessType);

        if (services != null) {
            properties.put("services", Arrays.asList(services));
        } else {
            properties.put("services", Collections.EMPTY_LIST);
        }
        return properties;
    }

    /**
     * Reads the hosts IS currently has for the listener and sends them to ipRuleDelete. For
     * "global" they go as arrays under denyList or allowList. For other keys they go as one
     * comma-joined string under deny or allow. In both cases the field name is the opposite of the
     * requested ipAccessType, and ipRuleDelete is called even when no hosts exist.
     */
    private void deleteExistingHosts(Configuration configuration) throws Exception {
        IData pipeline = IDataFactory.create();
        IDataCursor cursor = pipeline.getCursor();

        Map<String, Object> properties = configuration.getProperties();
        String listenerKey = (String) properties.get("listenerKey");
        IDataUtil.put(cursor, "listenerKey", properties.get("listenerKey"));

        Map<String, Object> existingProperties = getIPAccessDetailsFromIS(listenerKey, (String) properties.get("pkg"));
        List<String> existingLists = (List<String>) existingProperties.get("hostsList");
        if (existingLists != null && !existingLists.isEmpty()) {
            if ("global".equalsIgnoreCase(listenerKey)) {
                if ("allow".equalsIgnoreCase((String) properties.get(STR_IP_ACCESS_TYPE))) {
                    IDataUtil.put(cursor, "denyList", existingLists.toArray());
                } else {
                    IDataUtil.put(cursor, STR_ALLOW_LIST, existingLists.toArray());
                }
            } else {
                String hosts = existingLists.stream().collect(Collectors.joining(","));
                if ("allow".equalsIgnoreCase((String) properties.get(STR_IP_ACCESS_TYPE))) {
                    IDataUtil.put(cursor, "deny", hosts);
                } else {
                    IDataUtil.put(cursor, "allow", hosts);
                }
            }
        }
        IDataUtil.put(cursor, "pkg", properties.get("pkg"));
        IDataUtil.put(cursor, "requestServiceStatus", "true");
        Service.doInvoke(IS_SVC_NET, METHOD_IP_RULE_DELETE, pipeline);
        cursor.destroy();
    }

    /**
     * Reads the current service nodes from IS and issues one deleteNode call per node, each in a
     * new pipeline. Nothing is invoked when the port has no services.
     */
    private void deleteExistingServices(Configuration configuration) throws Exception {
        Map<String, Object> properties = configuration.getProperties();

        String listenerKey = (String) properties.get("listenerKey");
        Map<String, Object> existingProperties = getAccessModeDetailsFromIS(listenerKey, (String) properties.get("pkg"));
        List<String> existingLists = (List<String>) existingProperties.get("services");

        if (existingLists != null && !existingLists.isEmpty()) {
            for (String service : existingLists) {
                IData pipeline = IDataFactory.create();
                IDataCursor cursor = pipeline.getCursor();

                IDataUtil.put(cursor, "listenerKey", properties.get("listenerKey"));
                IDataUtil.put(cursor, "port", properties.get("listenerKey"));
                IDataUtil.put(cursor, STR_NODE, service);
                IDataUtil.put(cursor, "requestServiceStatus", "true");
                Service.doInvoke(PORT_ACCESS, METHOD_DELETE_NODE, pipeline);
                cursor.destroy();
            }
        }
    }

    /**
     * Sends the requested hosts to ipRuleAdd as one comma-joined string, for example ["h1","h2"]
     * becomes "h1,h2". The field is "deny" when the requested type is allow and "allow" otherwise,
     * matching deleteExistingHosts. A null or empty list sends nothing.
     */
    private void addHosts(Configuration configuration) throws Exception {
        IData pipeline = IDataFactory.create();
        IDataCursor cursor = pipeline.getCursor();

        Map<String, Object> properties = configuration.getProperties();
        IDataUtil.put(cursor, "listenerKey", properties.get("listenerKey"));

        List<String> hostsList = (List<String>) properties.get("hostsList");

        if (hostsList != null && !hostsList.isEmpty()) {
            String hosts = hostsList.stream().collect(Collectors.joining(","));

            if ("allow".equalsIgnoreCase((String) properties.get(STR_IP_ACCESS_TYPE))) {
                IDataUtil.put(cursor, "deny", hosts);
            } else {
                IDataUtil.put(cursor, "allow", hosts);
            }
            IDataUtil.put(cursor, "pkg", properties.get("pkg"));
            IDataUtil.put(cursor, "requestServiceStatus", "true");
            try {
                Service.doInvoke(IS_SVC_NET, METHOD_IP_RULE_ADD, pipeline);
            } catch (ServerListenerException e) {
                throw new BadRequestException(e.getLocalizedMessage());
            }
            cursor.destroy();
        }
    }

    /**
     * The converter factory bean is looked up on every call, and the PORT converter handles both
     * Configuration and internal-port IData.
     */
    private static Converter getConverter() {
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        return convFactory.getConverter(ResourceType.PORT);
    }

    /**
     * If there is no current InvokeState, create one with access check disabled, running as the
     * given user or, if that user does not exist, as a temporary privileged user.
     * If the current InvokeState is set, it is used as is.
     *
     * @param caller the user name to run as
     * @return the current InvokeState
     * @throws Exception if the user cannot be set up
     */
    private InvokeState initISState(String caller) throws Exception {
        // Callers read needAccessCheck from the returned state and restore it in finally. A state
        // created here therefore ends with access checks still off, while an existing state gets
        // its own flag back.
        InvokeState is = InvokeState.getCurrentState();
        if (is == null) {
            User user = UserManager.getUser(caller);
            if (user == null) {
                user = UMCUtil.createTemporaryPrevilegedUser(caller);
            }
            is = new InvokeState();
            is.setCheckAccess(false);
            InvokeState.create();
            InvokeState.setCurrentState(is);
            InvokeState.setCurrentUser(user);
        }
        return is;
    }

}
