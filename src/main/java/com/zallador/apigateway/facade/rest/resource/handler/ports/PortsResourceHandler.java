/*
 * Serves REST requests for a ports resource, where every verb except PUT is rejected and PUT
 * updates an existing port listener. For PUT, the handler looks the port up in one of two places:
 * the port manager's configuration when port clustering is enabled, or the wm.server.net.listeners
 * services otherwise. It refuses the primary port and disables the port and every enabled internal
 * registration port. It then delegates the update to the PORT resource handler and re-enables the
 * main port afterwards if it had been enabled. Failures are localized, logged, written into the
 * pipeline as an error response and thrown as BadRequestException.
 */
package com.zallador.apigateway.facade.rest.resource.handler.ports;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.manager.PortManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.RestResourceHandlerFactory;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Map;

public class PortsResourceHandler implements IResourceHandler {

    /**
     * Besides logging, these resources turn message ids such as 0005.0116 into localized error
     * text in populateErrorMessageAndThrow.
     */
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(PortsResourceHandler.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final ILogger LOGGER = LOG_RES.logger();

    /**
     * Shared helper that writes the HTTP status and exception into the pipeline before the
     * exception propagates.
     */
    private static final APIGatewayServiceResponseUtils RESPONSE_UTILS = APIGatewayServiceResponseUtils.getInstance();

    public PortsResourceHandler() {
    }

    /**
     * Only PUT is supported; GET, DELETE, PATCH and POST all fail immediately with
     * MethodNotAllowedException and leave the pipeline untouched.
     */
    @Override
    public void handleGetRequest(IData pipeline) throws Exception {
        throw new MethodNotAllowedException("GET method not allowed for this resource.");

    }

    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        throw new MethodNotAllowedException("DELETE method not allowed for this resource.");
    }

    @Override
    public void handlePatchRequest(IData pipeline) throws Exception {
        throw new MethodNotAllowedException("PATCH method not allowed for this resource.");

    }

    @Override
    public void handlePostRequest(IData pipeline) throws Exception {
        throw new MethodNotAllowedException("POST method not allowed for this resource.");

    }

    // update a (non-primary) port listener config; the port and its internal registration ports
    // are disabled before the update and the port is re-enabled afterwards if it was enabled
    @Override
    public void handlePutRequest(IData pipeline) throws Exception {

        // Both cursors are destroyed in the finally block; portPipelineCursor stays null if
        // verifyPortExists throws before returning it.
        IDataCursor pipelineCursor = pipeline.getCursor();
        IDataCursor portPipelineCursor = null;
        try {
            String portListenerKey = IDataUtil.getString(pipelineCursor, "listenerKey");
            String pkg = IDataUtil.getString(pipelineCursor, "pkg");

            // This flag decides the source of every port property below: the Configuration
            // properties map when clustering is on, the getListener service response when it is
            // off.
            boolean portClusteringEnabled = PortManager.isPortClusteringEnabled();
            PortManager portManager = (PortManager) (BeanConfigUtil.getInstance().getBean("portManager"));
            Configuration portConfiguration = portManager.getPortByListenerKey(portListenerKey);
            // Throws a 404 error if the port is unknown. In clustered mode the returned cursor
            // sits on an empty document and is never read.
            portPipelineCursor = verifyPortExists(pipeline, portListenerKey, pkg, portClusteringEnabled,
                    portConfiguration);

            boolean isPrimaryPort;
            if (portClusteringEnabled) {
                // Clustered properties hold text values; a missing "primary" entry parses as
                // false, so the port counts as non-primary.
                isPrimaryPort = Boolean.parseBoolean(
                        (String) portConfiguration.getProperties().get("primary"));
            } else {
                isPrimaryPort = isPrimaryPortNoPortClustering(portListenerKey, pkg);
            }

            if (isPrimaryPort) {
                // The primary port may not be updated; this throws, so nothing below runs and no
                // port is disabled.
                populateErrorMessageAndThrow(400, "0005.0114", new Object[] { portListenerKey },
                        pipeline);
            }

            boolean isPortEnabled;
            String internalRegistrationPortStr;
            if (portClusteringEnabled) {
                // if clustering is enabled, get enabled and internalPort from the port configuration
                isPortEnabled = Boolean.parseBoolean(
                        (String) portConfiguration.getProperties().get("enabled"));
                internalRegistrationPortStr = String.valueOf(
                        portConfiguration.getProperties().get("internalPort"));
            } else {
                // Read from the getListener response that verifyPortExists left in the port
                // pipeline.
                isPortEnabled = IDataUtil.getBoolean(portPipelineCursor, "enabled");
                internalRegistrationPortStr = IDataUtil.getString(portPipelineCursor, "internalPort");
            }

            // for update, need to disable current port, current internal registration ports and additional internal registration ports.
            RestResourceHandlerFactory factory = (RestResourceHandlerFactory) BeanConfigUtil
                    .getInstance().getBean("restResourceHandlerFactory");
            // The same PORT handler performs the disable, the update and the re-enable; the
            // payload's $resourceID or plain fields select what it does.
            IResourceHandler resourceHandler = factory.getResourceHandler(ResourceType.PORT);

            // The returned flag records whether a disable was actually issued, so only a port that
            // was running gets switched back on after the update.
            boolean wasPortEnabled = disablePortIfApplicable(resourceHandler, portListenerKey, pkg, isPortEnabled);

            InternalRegistrationPorts internalRegistrationPorts = new InternalRegistrationPorts(
                    internalRegistrationPortStr);
            internalRegistrationPorts.getInternalRegistrationPortInfos();

            // check if there are any additional internal registration ports passed to set on the port being updated.
            Object addInternalRegistrationPortsPorts = IDataUtil.get(pipelineCursor, "addInternalPorts");
            // Extra ports are taken only when addInternalPorts is an IData; an absent value or any
            // other type is ignored. The PORT converter turns it into a map of strings that is
            // merged into the internal port info.
            if (addInternalRegistrationPortsPorts instanceof IData) {

                ConverterFactory convFactory = (ConverterFactory) (BeanConfigUtil.getInstance()
                        .getBean("converterFactory"));
                Converter portConverter = convFactory.getConverter(ResourceType.PORT);
                final Map<String, String> intPorts = (Map<String, String>) portConverter
                        .convertToObject((IData) addInternalRegistrationPortsPorts);
                
                internalRegistrationPorts.getAddlInternalRegistrationPortsInfos(intPorts);

            }

            // Walks the ports by index until getInternalRegistrationPort returns null. Each port
            // is disabled only if it reports itself enabled, and the flag returned here is
            // discarded.
            if (internalRegistrationPorts.hasInternalRegistrationPorts()) {
                int idx = 0;
                InternalRegistrationPorts.InternalRegistrationPort internalRegistrationPort = internalRegistrationPorts
                        .getInternalRegistrationPort(idx);
                while (internalRegistrationPort != null) {
                    final String internalRegistrationPortListenerKey = internalRegistrationPort.getListenerKey();
                    LOGGER.debugString(() -> String.format("found internal registration port: %s",
                            internalRegistrationPortListenerKey));
                    disablePortIfApplicable(resourceHandler, internalRegistrationPort.getListenerKey(), pkg,
                            internalRegistrationPort.isPortEnabled());
                    idx++;
                    // get the next internalRegistrationPort - returns null when no more exist
                    internalRegistrationPort = internalRegistrationPorts.getInternalRegistrationPort(idx);
                }
            }
            
            // Sent with the update together with enable=no, which updatePort sets for the main
            // port.
            IDataUtil.put(pipelineCursor, "internalEnable", "no");
            updatePort(resourceHandler, pipeline, portListenerKey, pkg, wasPortEnabled);
        } finally {
            // Runs whether the update succeeded or threw, so cursors are not leaked on the error
            // paths.
            pipelineCursor.destroy();
            if(portPipelineCursor != null) {
                portPipelineCursor.destroy();
            }
        }
    }

    /**
     * Returns an open cursor over the lookup pipeline, which the caller must destroy. When the
     * port is missing, the cursor is destroyed here before the 404 is thrown.
     */
    private IDataCursor verifyPortExists(IData pipeline, String portListenerKey, String pkg,
            boolean portClusteringEnabled, Configuration portConfiguration)
        throws Exception {
        IData portPipeline = IDataFactory.create();
        IDataCursor portPipelineCursor = portPipeline.getCursor();
        boolean portFound = true;
        if (!portClusteringEnabled) {
            IDataUtil.put(portPipelineCursor, "listenerKey", portListenerKey);
            IDataUtil.put(portPipelineCursor, "pkg", pkg);            
            // Fills portPipeline with the listener's fields, which handlePutRequest later reads
            // for enabled and internalPort.
            Service.doInvoke("wm.server.net.listeners", "getListener", portPipeline);
            String message = IDataUtil.getString(portPipelineCursor, "message");
            // Absence is detected only through the message prefix, so any other message leaves
            // portFound true.
            if (CollectionUtils.neitherNullNorEmpty(message)
                    && message.startsWith("No listener defined for specified key")) {
                portFound = false;
            }
        } else {
            // In clustered mode the port exists only if both the configuration and its property
            // map are present.
            if (portConfiguration == null || portConfiguration.getProperties() == null) {
                portFound = false;
            }
        }
        if (!portFound) {
            portPipelineCursor.destroy();
            populateErrorMessageAndThrow(404, "0005.0116", new Object[] { portListenerKey },
                    pipeline);
        }
        return portPipelineCursor;
    }

    /**
     * Asks the server for the primary listener and compares it with the requested port. Any
     * exception is logged and yields false, so the port is then treated as non-primary. That
     * includes a response without "primary", where getCursor on null fails.
     */
    private boolean isPrimaryPortNoPortClustering(String portListenerKey, String pkg) {
        IData pipeline = IDataFactory.create();
        IDataCursor pipelineCursor = pipeline.getCursor();
        IDataCursor primaryPipelineCursor = null;

        String primaryPortListenerKey = null;
        String primaryPkg = null;
        try {
            Service.doInvoke("wm.server.net.listeners", "getPrimaryListener", pipeline);
    
            IData primaryPipeline = IDataUtil.getIData(pipelineCursor, "primary");
            primaryPipelineCursor = primaryPipeline.getCursor();
            primaryPortListenerKey = IDataUtil.getString(primaryPipelineCursor, "key");
            primaryPkg = IDataUtil.getString(primaryPipelineCursor, "pkg");
        } catch (Exception ex) {
            // return false if there was an exception getting primary
            LOGGER.warnString("Exception while getting primary listener. " + ex);
            return false;
        } finally {
            pipelineCursor.destroy();
            if(primaryPipelineCursor != null) {
                primaryPipelineCursor.destroy();
            }
        }
        // Both the key and the package must match; a port with the primary's key under another
        // package is not primary.
        return portListenerKey.equals(primaryPortListenerKey) && pkg.equals(primaryPkg);
    }

    /**
     * Builds a disable payload and sends it through the handler's PUT; a port that is already
     * disabled is left alone and false is returned.
     */
    private boolean disablePortIfApplicable(IResourceHandler resourceHandler, String portListenerKey, String pkg, boolean isPortEnabled) throws Exception {
        LOGGER.debugString(() -> "Disable port " + portListenerKey + " before update. Port is enabled? " + isPortEnabled);
        if (!isPortEnabled) {
            return false;
        }
        IData iData = createIDataForPortEnableDisable(portListenerKey, pkg, "disable");
        LOGGER.traceString(() -> "Disable Port Payload: " + iData);
        resourceHandler.handlePutRequest(iData);
        LOGGER.traceString(() -> "Disable Port Result: " + iData);
        return true;
    }
    
    /**
     * Sends the update with enable=no and requestServiceStatus=true, then checks isSuccess in the
     * same pipeline. A failure becomes a 400 carrying the service message.
     */
    private void updatePort(IResourceHandler resourceHandler, IData pipeline, String portListenerKey, String pkg, boolean wasPortEnabled) throws Exception {
        LOGGER.debugString(() -> "Update port " + portListenerKey);
        String listenerKeyToEnable = portListenerKey;
        IDataCursor pipelineCursor = pipeline.getCursor();
        try {
            IDataUtil.put(pipelineCursor, "enable", "no"); //this enable is for the port itself (not internal port)
            IDataUtil.put(pipelineCursor, "requestServiceStatus", true);
            LOGGER.traceString(() -> "Update Port Payload: " + pipeline);
            resourceHandler.handlePutRequest(pipeline);
            LOGGER.traceString(() -> "Update Port Result: " + pipeline);
            String newListenerKey = IDataUtil.getString(pipelineCursor, "newlistenerKey");
            if(!IDataUtil.getBoolean(pipelineCursor, "isSuccess")) {
                String errorMessage = IDataUtil.getString(pipelineCursor, "message");
                populateErrorMessageAndThrow(400, "0005.0118", new Object[] { portListenerKey, errorMessage },
                        pipeline);
            } else if (CollectionUtils.neitherNullNorEmpty(newListenerKey) && !newListenerKey.equals(listenerKeyToEnable)) {
                listenerKeyToEnable = newListenerKey;
                LOGGER.traceString(() -> "Enabling port with new listener key: " + newListenerKey);
            }
        } finally {
            // The finally block re-enables even when the update failed or threw; in that case
            // listenerKeyToEnable is still the original key.
            pipelineCursor.destroy();
            enablePortIfApplicable(resourceHandler, pipeline, listenerKeyToEnable, pkg, wasPortEnabled);
        }
    }
    
    /**
     * The flag passed in is updatePort's wasPortEnabled, which is true only when this request
     * disabled the port earlier.
     */
    private void enablePortIfApplicable(IResourceHandler resourceHandler, IData pipeline, String portListenerKey, String pkg, boolean wasPortDisabled) throws Exception {
        LOGGER.debugString(() -> "Enable port " + portListenerKey + " after update. Was disabled: " + wasPortDisabled);
        if (!wasPortDisabled) {
            return;
        }
        IData iData = createIDataForPortEnableDisable(portListenerKey, pkg, "enable");
        LOGGER.traceString(() -> "Enable Port Payload: " + iData);
        resourceHandler.handlePutRequest(iData);
        LOGGER.traceString(() -> "Enable Port Result: " + iData);
    }
    
    /**
     * Builds a fresh request document separate from the caller's pipeline; "$resourceID" carries
     * "enable" or "disable" to the PORT handler. The cursor is closed before the document is
     * returned.
     */
    private IData createIDataForPortEnableDisable(String portListenerKey, String pkg, String enableOrDisableResource) {
        IData iData = IDataFactory.create();
        IDataCursor cursor = iData.getCursor();
        IDataUtil.put(cursor, "listenerKey", portListenerKey);
        IDataUtil.put(cursor, "pkg", pkg);
        IDataUtil.put(cursor, "requestServiceStatus", true);
        IDataUtil.put(cursor, "$resourceID", enableOrDisableResource);
        cursor.destroy();
        return iData;
    }

    /**
     * Always throws, so callers can treat it as the end of their flow. Both the 400 and 404 cases
     * throw BadRequestException; only the status written into the pipeline differs.
     */
    private void populateErrorMessageAndThrow(final int responseCode, final String errorMsgId, final Object[] params, final IData pipeline)
        throws BadRequestException {
        final String localizedMessage = LOG_RES.getLocalizedMessage(errorMsgId, params);
        LOGGER.errorString(() -> localizedMessage);
        final BadRequestException exception = new BadRequestException(localizedMessage);
        RESPONSE_UTILS.populateErrorResponse(responseCode, exception, pipeline);
        throw exception;
    }
}
