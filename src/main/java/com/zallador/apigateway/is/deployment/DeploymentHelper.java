package com.zallador.apigateway.is.deployment;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;

/**
 * Implementation of services for deploying virtual services.
 */
public final class DeploymentHelper {
    /** Reference to the resources containing locale-specific logging resources */
    private static final PGLoggingResources LOG_RES =
        new PGLoggingResources(DeploymentHelper.class, ILoggerProvider.LoggingFacility.CENTRASITE_DEPLOYMENT);

    /** The prefix used for the keys in some of the pipeline values. */
    private static final String KEY_PREFIX = "med:";

    /**
     * With KEY_PREFIX this key reads "med:pingResponse". The ping result nests as
     * med:pingResponse, then med:pingOutput, then the target, version, product and status fields.
     */
    private static final String PING_RESP_KEY = KEY_PREFIX + "pingResponse";

    private static final String PING_OUT_KEY = KEY_PREFIX + "pingOutput";

    private static final String PING_VERSION_KEY = KEY_PREFIX + "version";

    private static final String PING_PRODUCT_KEY = KEY_PREFIX + "product";

    /*
     * Keys for the target information elements.
     */
    private static final String PING_TARGET_NAME_KEY = KEY_PREFIX + "targetName";

    /** Key for the process result's status code. */
    private static final String STATUS_CODE_KEY = KEY_PREFIX + "statusCode";

    /** Key for the process result's status message. */
    private static final String STATUS_MSG_KEY = KEY_PREFIX + "statusMessage";

    /** Key for the update response. */
    private static final String UPDATE_RESP_KEY = KEY_PREFIX + "updateResponse";

    /** Key for the remove response. */
    private static final String REMOVE_RESP_KEY = KEY_PREFIX + "removeResponse";

    /** Key for the replace response. */
    private static final String REPLACE_RESP_KEY = KEY_PREFIX + "replaceResponse";

    /** The localized message for the case of a successful pinging a YAI instance */
    private static final String PING_OK_MSG_KEY = "0030.0532";

    /** The localized message for the case of an unsuccessful pinging a YAI instance */
    private static final String PING_FAIL_MSG_KEY = "0030.0533";

    /*
     * Message keys for logging
     */

    /** The key for the message to be logged in case of an unexpected exception. */
    private static final String UNEXPECTED_EXCEPTION_MSG_KEY = "0030.0510";

    /** The key for the message to be logged when exiting a service. */
    private static final String RETURN_BACK_MSG_KEY = "0030.0512";

    /** The key for the message to be logged upon entering a service. */
    private static final String RECEIVED_MSG_KEY = "0030.0511";

    private static final String UPDATE_METHOD = "update";

    private static final String PING_METHOD = "ping";

    private static final String REPLACE_METHOD = "replace";

    private static final String REMOVE_METHOD = "remove";

    /**
     * This flag is shared by all requests and is refreshed only by update and replace. When the
     * property is absent it keeps its last value, so it never falls back to false on its own.
     */
    private static boolean enableHotDeploy = false;
    
    /**
     * Class constructor which disallows instantiation.
     */
    private DeploymentHelper() {
        // Throwing also stops instantiation through reflection, which the private modifier alone
        // does not.
        throw new IllegalStateException("Utility class");
    }

    /**
     * Update specification for a service template. This service sets up the main context and immediately invokes the
     * service which performs the actual update.
     * @param inData the pipeline input data which is expected to contain a service template specification according to
     *        the documentation
     * @return the pipeline data with the outputs of the invoked service placed at the end. It contains information such
     *         as the resulting state and details of the failures in case any occur.
     * @throws ServiceException
     */
    public static IData update(IData inData) throws ServiceException {//NOSONAR

        if (LOG_RES.logger().isTraceEnabled()) {
            Object[] params = { UPDATE_METHOD, inData };
            LOG_RES.logger().trace(RECEIVED_MSG_KEY, params);
        }
        
        // Read the hot deploy settings;
        readHotDeploySettings();

        // The hot deploy flag was refreshed just before this point. isEnabledHotDeploy therefore
        // reflects the configuration read for this request while the payload is processed.
        IDataCursor csr = inData.getCursor();
        try {

            DeploymentPayload deployPayload = extractPayload(csr, SimpleDeploymentPayload.getTopLevelUpdateKey());
            IData respData = DeploymentController.processPayload(deployPayload);

            // The response is added to the caller's own pipeline, and that same inData object is
            // returned.
            csr.insertAfter(UPDATE_RESP_KEY, respData);

        } catch (Exception ex) {//NOSONAR

            // Every failure is logged and rethrown as ServiceException, including a null payload
            // from extractPayload. In that case no response entry is added.
            Object[] params = { UPDATE_METHOD, ex.getClass().getName(), ex.getLocalizedMessage() };
            LOG_RES.logger().error(UNEXPECTED_EXCEPTION_MSG_KEY, params, ex);
            throw new ServiceException(ex);
        } finally {
            // The cursor is released on both the success and the failure path.
            csr.destroy();
        }

        if (LOG_RES.logger().isTraceEnabled()) {
            Object[] params = { UPDATE_METHOD, inData };
            LOG_RES.logger().trace(RETURN_BACK_MSG_KEY, params);
        }

        return inData;
    }

    /**
     * Removal specification for a service template. This service sets up the main context and immediately invokes the
     * service which performs the actual removal.
     * @param inData the pipeline input data which is expected to contain a service template specification according to
     *        the documentation
     * @return the pipeline data with the outputs of the invoked service placed at the end. It contains information such
     *         as the resulting state and details of the failures in case any occur.
     * @throws ServiceException 
     */
    public static IData remove(IData inData) throws ServiceException {//NOSONAR

        if (LOG_RES.logger().isTraceEnabled()) {
            Object[] params = { REMOVE_METHOD, inData };
            LOG_RES.logger().trace(RECEIVED_MSG_KEY, params);
        }

        // Unlike update and replace, remove does not refresh the hot deploy flag. It uses the
        // value read by the last update or replace.
        IDataCursor csr = inData.getCursor();
        try {

            DeploymentPayload deployPayload = extractPayload(csr, SimpleDeploymentPayload.getTopLevelRemoveKey());
            IData respData = DeploymentController.processPayload(deployPayload);

            csr.insertAfter(REMOVE_RESP_KEY, respData);

        } catch (Exception ex) {//NOSONAR

            Object[] params = { REMOVE_METHOD, ex.getClass().getName(), ex.getLocalizedMessage() };
            LOG_RES.logger().error(UNEXPECTED_EXCEPTION_MSG_KEY, params, ex);
            throw new ServiceException(ex);
        } finally {
            csr.destroy();
        }

        if (LOG_RES.logger().isTraceEnabled()) {
            Object[] params = { REMOVE_METHOD, inData };
            LOG_RES.logger().trace(RETURN_BACK_MSG_KEY, params);
        }

        return inData;
    }

    /**
     * Replace specification for a service template. This service sets up the main context and immediately invokes the
     * service which performs the actual replace.
     * @param inData the pipeline input data which is expected to contain a service template specification according to
     *        the documentation
     * @return the pipeline data with the outputs of the invoked service placed at the end. It contains information such
     *         as the resulting state and details of the failures in case any occur.
     * @throws ServiceException 
     */
    public static IData replace(IData inData) throws ServiceException {//NOSONAR

        if (LOG_RES.logger().isTraceEnabled()) {
            Object[] params = { REPLACE_METHOD, inData };
            LOG_RES.logger().trace(RECEIVED_MSG_KEY, params);
        }

        // Read the hot deploy settings;
        readHotDeploySettings();

        IDataCursor csr = inData.getCursor();
        try {

            DeploymentPayload deployPayload = extractPayload(csr, SimpleDeploymentPayload.getTopLevelReplaceKey());
            IData respData = DeploymentController.processPayload(deployPayload);

            csr.insertAfter(REPLACE_RESP_KEY, respData);

        } catch (Exception ex) {//NOSONAR

            Object[] params = { REPLACE_METHOD, ex.getClass().getName(), ex.getLocalizedMessage() };
            LOG_RES.logger().error(UNEXPECTED_EXCEPTION_MSG_KEY, params, ex);
            throw new ServiceException(ex);
        } finally {
            csr.destroy();
        }

        if (LOG_RES.logger().isTraceEnabled()) {
            Object[] params = { REPLACE_METHOD, inData };
            LOG_RES.logger().trace(RETURN_BACK_MSG_KEY, params);
        }

        return inData;
    }

    /**
     * Extracts the service payload data under the given key. If no such data is found, then null is returned.
     * @param inCursor pipeline {@link IDataCursor}
     * @param inPayloadKey the key under which the payload data is located in the pipeline field list
     * @return the payload data
     * @throws DatatypeConfigurationException not expected
     */
    private static DeploymentPayload extractPayload(IDataCursor inCursor, String inPayloadKey) throws DatatypeConfigurationException {
        DeploymentPayload returnPayload = null;

        // This gives null when inPayloadKey is absent from the pipeline. processPayload then fails
        // on the null payload, and the calling service wraps that in ServiceException.
        IData topData = IDataUtil.getIData(inCursor, inPayloadKey);
        if (topData != null) {
            returnPayload = new SimpleDeploymentPayload(topData, inPayloadKey);
        }

        return returnPayload;
    }

    /**
     * Handles a ping request. It checks out the information if the YAI instance is ready to listen for requests and
     * returns this information. The information is split into several different informational elements and is
     * structured specifically so that it can be returned as a response to such a request.
     * @param pipeline the pipeline data to which the ping response is added
     */
    public static IData ping(IData pipeline) {

        // ping never throws. Any failure becomes a FAIL status under the same med:pingResponse
        // key.
        IDataCursor csr = pipeline.getCursor();
        try {
            // med:pingResponse is inserted only after the whole output is built. If building
            // fails, no partial entry remains, and the error path adds the only one.
            createPingResponse(csr);
        } catch (Exception ex) {//NOSONAR

            Object[] params = { PING_METHOD, ex.getClass().getName(), ex.getLocalizedMessage() };
            LOG_RES.logger().error(UNEXPECTED_EXCEPTION_MSG_KEY, params, ex);
            populatePingErrorMessage(ex, csr);
        } finally {
            csr.destroy();
        }

        if (LOG_RES.logger().isTraceEnabled()) {
            Object[] params = { PING_METHOD, pipeline };
            LOG_RES.logger().trace(RETURN_BACK_MSG_KEY, params);
        }

        return pipeline;
    }

    /**
     * Creates the ping response by collecting the required information.
     * @param inCursor pipeline {@link IDataCursor}
     */
    private static void createPingResponse(IDataCursor inCursor) {

        IData outData = IDataFactory.create();
        IDataCursor outCsr = outData.getCursor();

        try {
            outCsr.insertAfter(PING_OUT_KEY, createPingOutput());

        } finally {
            outCsr.destroy();
        }

        inCursor.insertAfter(PING_RESP_KEY, outData);
    }

    /**
     * Creates the ping information together with its status code and status message.
     * @return the ping information
     */
    private static IData createPingOutput() {
        IData returnData = IDataFactory.create();
        IDataCursor returnCsr = returnData.getCursor();
        try {
            String targetName = PolicyGateway.getInstance().getTargetName();
            returnCsr.insertAfter(PING_TARGET_NAME_KEY, targetName);

            String version = getManifestVersion();
            returnCsr.insertAfter(PING_VERSION_KEY, version);

            // The product is a fixed value. The failure response carries no product entry at all.
            returnCsr.insertAfter(PING_PRODUCT_KEY, "YAI");

            returnCsr.insertAfter(STATUS_CODE_KEY, "OK");
            returnCsr.insertAfter(STATUS_MSG_KEY, getPingSucceededStatusMessage());

        } finally {
            returnCsr.destroy();
        }
        return returnData;
    }

    /**
     * Returns the version (if provided) of the YAI instance from the package's manifest.
     * @return the version of the YAI instance or an empty string, if the version is not available
     */
    private static String getManifestVersion() {
        String version = null;

        Manifest wmManifest = PackageManager.getManifest("WmAPIGateway");

        // A manifest without a version yields an empty string instead of null.
        version = wmManifest.getVersion();
        return (version == null) ? "" : version;
    }

    /**
     * Returns a localized status message for an ok ping operation for the YAI target.
     * @return the localized ok status message
     */
    private static String getPingSucceededStatusMessage() {
        LocalizedMessage message = LOG_RES.newMessage(PING_OK_MSG_KEY);

        return message.getMessage();
    }

    /**
     * Returns a localized status message for a failed ping operation for the YAI target.
     * @param inExcept the exception which is part of the error message
     * @return the localized error status message
     */
    private static String getPingFailedStatusMessage(Exception inExcept) {
        // The unexpected-exception message is built first. It is then passed as the single
        // parameter of the ping failure message, so the status text contains the operation, the
        // exception class and its message.
        LocalizedMessage exceptMsg = createErrorMessage(PING_METHOD, inExcept);

        Object[] param = { exceptMsg.getMessage() };
        LocalizedMessage errorMsg = LOG_RES.newMessage(PING_FAIL_MSG_KEY, param);

        return errorMsg.getMessage();
    }

    /**
     * Creates a localized error message based on the exception and the operation so that it can be used later in the
     * ping response.
     * @param inOperation the name of the operation for which this information is created. It is assumed that ping is
     *        the only such operation
     * @param inExcept the exception whose information is to appear in the ping response
     * @return a localized message which contains the information contained in the exception
     */
    private static LocalizedMessage createErrorMessage(String inOperation, Exception inExcept) {
        Object[] params = { inOperation, inExcept.getClass().getName(), inExcept.getLocalizedMessage() };
        LocalizedMessage exceptMsg = LOG_RES.newMessage(UNEXPECTED_EXCEPTION_MSG_KEY, params);

        return exceptMsg;
    }

    /**
     * Populates the pipeline with error message, which is structured as a ping response, corresponding to the given
     * error.
     * @param inExcept the thrown exception
     * @param inCursor pipeline {@link IDataCursor}
     */
    private static void populatePingErrorMessage(Exception inExcept, IDataCursor inCursor) {

        IData respData = IDataFactory.create();
        IDataCursor respCsr = respData.getCursor();

        IData msgData = createErrorMessagesData(inExcept);
        try {
            respCsr.insertAfter(PING_OUT_KEY, msgData);

        } finally {
            respCsr.destroy();
        }

        inCursor.insertAfter(PING_RESP_KEY, respData);
    }

    /**
     * Creates an error data for inclusion in a ping response from a given error.
     * @param inExcept the exception whose data is used to create the error data
     * @return the error data
     */
    private static IData createErrorMessagesData(Exception inExcept) {
        IData returnData = IDataFactory.create();
        IDataCursor returnCsr = returnData.getCursor();
        try {
            /*
             * Placeholders for target data. We're adding them as empty because we might have not been able to initialize
             * properly at this point for some reason.
             */
            returnCsr.insertAfter(PING_TARGET_NAME_KEY, "");
            returnCsr.insertAfter(PING_VERSION_KEY, "");

            // This pairs with "OK" from createPingOutput, so the status code alone tells success
            // from failure.
            returnCsr.insertAfter(STATUS_CODE_KEY, "FAIL");
            returnCsr.insertAfter(STATUS_MSG_KEY, getPingFailedStatusMessage(inExcept));

        } finally {
            returnCsr.destroy();
        }
        return returnData;
    }

    /**
     * Reads the hot deployment flag from the "extended" configuration, if it is set there.
     */
    private static void readHotDeploySettings() {

        IConfigurationManager configuration =
                (IConfigurationManager) ConfigProvider.getInstance().getBeanProvider().getBean("configManager");
        // Without a configuration manager bean, the flag keeps its previous value.
        if(configuration == null) {
            return;
        }
        Configuration extendedConfigurations = configuration.getConfiguration("extended");
        if (extendedConfigurations != null) {

            Map<String, Object> properties = extendedConfigurations.getProperties();

            // Boolean.parseBoolean gives true only for "true" in any letter case. For example,
            // "TRUE" enables hot deploy, while "yes" or "1" disable it.
            String property = (String) properties.get("enableHotDeploy");
            if (property != null) {
                enableHotDeploy = Boolean.parseBoolean(property);
            }
        }

    }
    
    /**
     * checks if Hot Deployment is enabled
     */
    public static boolean isEnabledHotDeploy() {
        return enableHotDeploy;
    }

}
