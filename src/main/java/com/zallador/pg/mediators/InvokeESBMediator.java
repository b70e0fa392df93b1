/*
 * Runs configured IS services from the gateway message flow, in the order they are configured. For
 * each service it builds an IData pipeline from the current message context, invokes the service
 * under a fresh InvokeState and session, then copies back what the service changed. There are two
 * styles. The legacy path hands over the raw contexts and SOAP envelope, and reads back
 * replacement envelope or REST strings. The spec path hands over headers, payload and
 * stage-specific fields through reader classes, and applies the service's edits through writer
 * classes. The shared policyStageKey field decides whether request fields (query, path, method) or
 * response fields (status) are exchanged. Failures set an HTTP status on the context and are
 * rethrown as SynapseException.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.application.ISSLTransport;
import com.zallador.pg.axis2.PGAxis2MessageContext;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.ctxvar.ContextVariable;
import com.zallador.pg.logging.LoggingContextSupplier;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.utils.MessageContextRestReader;
import com.zallador.pg.mediators.utils.MessageContextRestWriter;
import com.zallador.pg.mediators.utils.MessageContextSoapReader;
import com.zallador.pg.mediators.utils.MessageContextSoapWriter;
import com.zallador.pg.mediators.utils.MessageContextWebSocketReader;
import com.zallador.pg.mediators.utils.MessageContextWebSocketWriter;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.zallador.pg.utils.Utils;
import com.zallador.pg.websocket.WebSocketMessageContext;
import com.zallador.util.IDataMap;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.wss.WSConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowException;
import com.wm.util.Config;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.xml.namespace.QName;

import org.apache.axiom.om.util.StAXUtils;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.impl.builder.StAXSOAPModelBuilder;
import org.apache.axis2.AxisFault;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.axis2.Axis2MessageContext;

@SupportedServiceTypes({ServiceType.SOAP, ServiceType.ODATA, ServiceType.REST, ServiceType.WEBSOCKET})
public class InvokeESBMediator extends NamedAbstractMediator {

    // Keys of the authorization document given to spec-style services in the request stage.
    // AUTH_HEADER, INCOMING_TOKEN, APIKEY and CERTIFICATES are also masked when the pipeline is
    // traced.
    private static final String AUTHORIZATION = "authorization";
    private static final String CLIENT_ID = "clientId";
    private static final String USER_NAME = "userName";
    private static final String ISSUER = "issuer";
    private static final String AUTH_HEADER = "authHeader";
    private static final String INCOMING_TOKEN = "incomingToken";
    private static final String AUDIENCE = "audience";
    private static final String APIKEY = "apiKey";
    private static final String CLAIMS = "claims";
    private static final String CERTIFICATES = "certificates";
    private static final String CUSTOM_FIELDS_MAP = "customFieldsMap";
    // Services invoked by mediate, one after another in list order; mediate iterates it without a
    // null check whenever the call is not deferred.
    private List<ESBService> esbServices;
    // Only stored and returned by its accessors in this class.
    private boolean isLazyInitialized;
    // Stage that selects which fields are exchanged; "requestPayloadProcessing" means the request
    // side, any other value is treated as the response side. Once mediate copies it from the
    // context, the field keeps that value for later calls on this instance.
    private String policyStageKey;

    // Context properties a failing service can set to choose the HTTP status code and reason
    // phrase; handleStatusCodeAndMessage reads them only for service exceptions.
    public static final String SERVICE_EXCEPTION_STATUS_CODE = "service.exception.status.code";
    public static final String SERVICE_EXCEPTION_STATUS_MESSAGE = "service.exception.status.message";

    // Resolves the numeric message keys used in the log calls below, such as "0103.0001".
    protected static final PGLoggingResources LOG_RES =
            new PGLoggingResources(InvokeESBMediator.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

    @Override
    public boolean mediate(MessageContext synCtx) {
        LOG_RES.logger().debugString(() -> "Invoke ESB policy started");
        MessageContextUtils.ContextWrapper ctxWrapper = MessageContextUtils.createContextWrapper(synCtx);
        // An explicit stage other than "customPolicy" wins and is published to the context.
        // Otherwise the stage is taken from whatever the context already carries, which may be
        // null.
        if (policyStageKey != null && !"customPolicy".equalsIgnoreCase(policyStageKey)) {
            synCtx.setProperty("pg.context.stageKey", policyStageKey);
        } else {
            policyStageKey = (String) synCtx.getProperty("pg.context.stageKey");
        }
        if (LOG_RES.logger().isTraceEnabled()) {
            String serviceName = MessageContextUtils.getServiceName(synCtx);
            LOG_RES.logger().traceString("Invoking ESB for service " + serviceName + ". Stage:" + policyStageKey);
        }
        // The "pg:convertToSoap" flag is compared case-insensitively, so "TRUE" also enables
        // deferral.
        String isSoapToRest = (String) ctxWrapper.getProperty("pg:convertToSoap");
        boolean isSoapToRestInvoke = "true".equalsIgnoreCase(isSoapToRest);
        boolean isProcessingResponse = ctxWrapper.getProperty("pg.soapToRest.processingResponse") != null;
        boolean isProcessingError = ctxWrapper.getProperty("pg.error.execution") != null;
        // In a SOAP-to-REST conversion the call is deferred by queuing a lazy wrapper of this
        // mediator, unless a response or an error is already being processed. For example, flag
        // "true" with neither property set defers the call; the same flag with
        // "pg.error.execution" present invokes the services immediately.
        if (isSoapToRestInvoke && !isProcessingResponse && !isProcessingError) {
            // defer ESB call if needed
            LazyInvokeESBMediator esbMediator = new LazyInvokeESBMediator(this);
            ((PGAxis2MessageContext) synCtx).getLazyMediatorProcessor().addMediator(esbMediator);
        }
        else {
            // Each service picks its own style through isComplyToISSpec; the REST and SOAP-to-REST
            // flags are always false from this entry point.
            for (ESBService esbService : esbServices) {
                if (esbService.isComplyToISSpec()) {
                    callISServiceUsingSpec(synCtx, esbService, false);
                }
                else {
                    callISService(synCtx, esbService, false);
                }
            }
        }
        LOG_RES.logger().debugString(() -> "Invoke ESB policy finished");
        // Always returns true; failures leave this method as a SynapseException thrown by
        // handleException, not as a false result.
        return true;
    }

    /**
     * Calls the configured IS service, passing the message context and, for SOAP messages, the envelope in the pipeline.
     * 
     * @param synCtx
     *            MessageContext object
     * @param esbService
     *            Object containing values specified in configuration of the service
     * @param isRest
     *            whether the invocation is flagged as a REST invoke
     */
    public void callISService(MessageContext synCtx, ESBService esbService, boolean isRest) {
        // REST and WebSocket contexts are passed to the service as the context object only; every
        // other context is cast to Axis2MessageContext further down.
        boolean isSynMessageContext = (synCtx instanceof RestMessageContext || synCtx instanceof WebSocketMessageContext);
        String currentSpanName = GatewayTracer.instance.get().getCurrentSpanName();
        // For example, a current span "Request" and service "svcA" give "Request-svcA"; with no
        // current span the name is just "svcA".
        String esbServiceSpanName = (currentSpanName != null ? currentSpanName + "-" : "") + esbService.getServiceName();
        // The try-with-resources block closes the tracer even when handleException throws.
        try (GatewayTracer.RequestResponseTracer reqRespTracer = new GatewayTracer.RequestResponseTracer(esbServiceSpanName)) {
            // Both the service name and the interface name are required; if either is empty only a
            // warning is logged and nothing is invoked.
            if (StringUtils.isNotEmpty(esbService.getService()) && StringUtils.isNotEmpty(esbService.getInterfaceName())) {
                try {
                    IData pipeline = IDataFactory.create(0);
                    if (isSynMessageContext) {
                        writeRestValues(synCtx, pipeline);
                    }
                    else {
                        writeAxisValues(synCtx, pipeline, isRest);
                    }
                    // Only the cursor is released; the entries already inserted stay in the
                    // pipeline.
                    pipeline.getCursor().destroy();

                    if (LOG_RES.logger().isDebugEnabled()) {
                        LOG_RES.logger().debug("0103.0001", new Object[] {esbService.getInterfaceName()});
                    }

                    // Make sure a valid InvokeState exists for websocket contexts.
                    if (synCtx instanceof WebSocketMessageContext) {
                        // invokeISService reads protocol info from the current InvokeState, so a
                        // WebSocket thread without one is given a new state first.
                        InvokeState is = InvokeState.getCurrentState();
                        if (is == null) {
                            is = new InvokeState();
                            InvokeState.setCurrentState(is);
                        }
                    }
                    tracePipelineRequest(synCtx, esbService, reqRespTracer, pipeline);
                    invokeISService(esbService, pipeline, synCtx);
                    tracePipelineResponse(synCtx, reqRespTracer, pipeline);
                    // Only Axis2 contexts are read back, because REST and WebSocket services were
                    // handed the context object itself.
                    if (!isSynMessageContext) {
                        readAxisValues(synCtx, pipeline);
                    }
                    LOG_RES.logger().debug("0103.0002", new Object[] {esbService.getServiceName()});
                }
                catch (ServiceException | FlowException e) {
                    handleException(synCtx, esbService.getServiceName(), e, true);
                }
                catch (Exception e) {
                    handleException(synCtx, esbService.getServiceName(), e, false);
                }
            }
            else {
                LOG_RES.logger().warn("0103.0004");
            }
        }
    }

    // Never returns normally. It sets the status on the context, records failure details on an
    // active tracer, logs, and then throws a SynapseException.
    public void handleException(MessageContext synCtx, String serviceName, Throwable t, boolean isServiceException) {
        handleStatusCodeAndMessage(synCtx, serviceName, isServiceException);
        if (GatewayTracer.instance.get().isActive()) {
            GatewayTracer.instance.get().response("Result", () -> "FAILURE");
            GatewayTracer.instance.get().response("isErrorFromServiceExecution", () -> isServiceException);
            GatewayTracer.instance.get().response("statusCode", () -> synCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE));
            GatewayTracer.instance.get().response("statusMessage", () -> synCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
        }
        String exceptionMsg = t.getMessage();
        LOG_RES.logger().info("0103.0003", new Object[] {serviceName, exceptionMsg}, t);
        LOG_RES.logger().debugStackTrace("Exception Stack Trace: ", t);

        // A service exception with a non-empty message keeps that message. Every other case,
        // including a service exception without a message, throws the generic localized message
        // "0103.0079".
        if (isServiceException && !StringUtils.isEmpty(exceptionMsg)) {
            throw new SynapseException(exceptionMsg);
        }

        LocalizedMessage lMsg = LOG_RES.newMessage("0103.0079");
        throw new SynapseException(lMsg.getMessage());
    }

    public void handleStatusCodeAndMessage(MessageContext synCtx, String serviceName, boolean isServiceException) {
        // The custom code goes through String.valueOf, so both Integer 404 and String "404" give
        // 404. A value such as "abc" falls back to 500, and a non-service failure always gets 500.
        if (isServiceException && synCtx.getProperty(SERVICE_EXCEPTION_STATUS_CODE) != null) {
            try {
                synCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, Integer.parseInt(String.valueOf(synCtx.getProperty(SERVICE_EXCEPTION_STATUS_CODE))));
            }
            catch (NumberFormatException numEx) {
                LOG_RES.logger().infoString("Invalid status set in ESB - " + serviceName + ". Hence setting 500 as status code");
                synCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, HttpStatus.SC_INTERNAL_SERVER_ERROR);
            }
        }
        else {
            synCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }

        // Without a custom message the reason phrase comes from the code just stored, for example
        // 500 gives "Internal Server Error". The cast to Integer holds because both branches above
        // store an Integer.
        if (isServiceException && synCtx.getProperty(SERVICE_EXCEPTION_STATUS_MESSAGE) != null) {
            synCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, (String) synCtx.getProperty(SERVICE_EXCEPTION_STATUS_MESSAGE));
        }
        else {
            synCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, HttpStatus.getStatusText((Integer) synCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE)));
        }
    }

    /**
     * Writes the REST message context into the pipeline.
     * 
     * @param synCtx
     * @param pipeline
     */
    private void writeRestValues(MessageContext synCtx, IData pipeline) {
        // The REST/WebSocket legacy pipeline carries a single entry: the context under
        // "MessageContext".
        IDataCursor idc = pipeline.getCursor();
        idc.insertAfter("MessageContext", synCtx);
    }

    private void writeAxisValues(MessageContext synCtx, IData pipeline, boolean isRest) throws AxisFault {
        // Precondition: the context must be an Axis2MessageContext, otherwise the cast throws and
        // callISService reports it as a non-service failure.
        org.apache.axis2.context.MessageContext axisCtx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
        IDataCursor idc = pipeline.getCursor();
        // The flag is stored as the string "true" or "false", not as a Boolean.
        if (isRest) {
            axisCtx.setProperty("pg_isRestInvoke", "true");
        }
        else {
            axisCtx.setProperty("pg_isRestInvoke", "false");
        }
        // When REST content is cached, the envelope is taken from the cache, and the cached JSON
        // is also exposed as JSONRESTContentString so the service can edit it and return it as
        // UpdatedJSONRESTContentString.
        boolean isCachedContent = RESTUtil.isContentCached(axisCtx);
        SOAPEnvelope env = synCtx.getEnvelope();
        if (isCachedContent) {
            env = RESTUtil.getAsEnvFromCache(axisCtx);
            idc.insertAfter("JSONRESTContentString", RESTUtil.getAsStringFromCache(axisCtx));
        }
        idc.insertAfter("proxy.name", synCtx.getProperty("proxy.name"));
        idc.insertAfter("SOAPEnvelope", env);
        if (LOG_RES.logger().isTraceEnabled()) {
            LOG_RES.logger().trace("0103.0005", new Object[] {env.toString()});
        }

        // setting IS specific properties such as $IS.SOAP.VERSION
        setISProperties(synCtx);

        // Under "MessageContext" this path passes the Axis2 context, while writeRestValues passes
        // the Synapse context under the same key.
        idc.insertAfter("MessageContext", axisCtx);
        idc.insertAfter("SynMessageContext", synCtx);
        boolean isMtomStreamingEnabled = Boolean.parseBoolean(Config.getProperty(
                WSConstants.MTOM_STREAMING_ENABLE_DEFAULT_VALUE, WSConstants.MTOM_STREAMING_ENABLE_KEY));
        // EnvelopeString is left out only when MTOM streaming is enabled and the message itself
        // uses MTOM, so the envelope is not serialised to a string in that case.
        if (!isMtomStreamingEnabled || !synCtx.isDoingMTOM()) {
            idc.insertAfter("EnvelopeString", env.toString());
        }
    }

    /**
     * Reads values updated to pipeline and updates them into MessageContext. For example: updated REST content, SOAP envelope
     * 
     * @param synCtx
     * @param pipeline
     * @throws Exception
     */
    private void readAxisValues(MessageContext synCtx, IData pipeline) throws Exception {
        // Reads back only two optional keys; if the service set neither, the context is left
        // unchanged.
        org.apache.axis2.context.MessageContext axisCtx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
        IDataCursor idc = pipeline.getCursor();
        boolean isCachedContent = RESTUtil.isContentCached(axisCtx);
        boolean isRESTContentUpdated = idc.first("UpdatedJSONRESTContentString");
        // Only a non-empty String replaces the cached REST content; null, other types and "" are
        // ignored.
        if (isRESTContentUpdated) {
            Object value = idc.getValue();
            if (value instanceof String) {
                String updatedValue = (String) value;
                if (StringUtils.isNotEmpty(updatedValue)) {
                    RESTUtil.putToCache(axisCtx, updatedValue);
                }
            }
        }
        boolean isUpdated = idc.first("UpdatedSoapRequest");
        if (isUpdated) {
            Object value = idc.getValue();
            if (value instanceof String) {
                String updatedEnv = (String) value;
                if (StringUtils.isNotEmpty(updatedEnv)) {
                    SOAPEnvelope soapEnv = null;
                    // With cached content, the StAX builder is tried first; RESTUtil parsing is
                    // used if it throws or yields null. Each attempt gets a new stream because a
                    // failed parse may already have consumed the previous one.
                    if (isCachedContent) {
                        ByteArrayInputStream inputStream =
                                new ByteArrayInputStream(updatedEnv.getBytes(Utils.getAPIGatewayCharsetEncoding()));
                        try {
                            StAXSOAPModelBuilder stAXSOAPModelBuilder =
                                    new StAXSOAPModelBuilder(StAXUtils.createXMLStreamReader(inputStream));
                            soapEnv = stAXSOAPModelBuilder.getSOAPEnvelope();
                        }
                        catch (Exception e) {
                            soapEnv = RESTUtil.getEnvelopeFromStream(
                                    new ByteArrayInputStream(updatedEnv.getBytes(Utils.getAPIGatewayCharsetEncoding())));
                        }
                        if (soapEnv == null) {
                            soapEnv = RESTUtil.getEnvelopeFromStream(
                                    new ByteArrayInputStream(updatedEnv.getBytes(Utils.getAPIGatewayCharsetEncoding())));
                        }
                        try {
                            // Refreshes the cache from the context; a failure here does not stop
                            // the envelope from being set.
                            RESTUtil.putToCache(axisCtx);
                        }
                        catch (AxisFault fault) {
                            // a caching failure is ignored
                        }
                        Object anyConsumerRejection = axisCtx.getProperty("pg.rejection.anyConsumer");
                        // A non-fault envelope is converted for the out-fault flow only in an
                        // error-processing stage, and only when the flow value is 4 or a consumer
                        // rejection was recorded.
                        if (MessageContextSoapWriter.isErrorProcessingStage(policyStageKey)
                                && soapEnv.getBody().getFault() == null
                                && (axisCtx.getFLOW() == 4
                                        || anyConsumerRejection != null)) {
                            MessageContextSoapWriter.prepareForOutFaultFlow(soapEnv);
                        }
                        synCtx.setEnvelope(soapEnv);
                    }
                    else {
                        soapEnv = MessageContextSoapWriter.getSOAPEnvelope(synCtx, updatedEnv);
                        Object anyConsumerRejection = axisCtx.getProperty("pg.rejection.anyConsumer");
                        // The uncached branch applies the same rule, and also converts when the
                        // context has no Axis2 operation.
                        if (MessageContextSoapWriter.isErrorProcessingStage(policyStageKey)
                                && soapEnv.getBody().getFault() == null
                                && (axisCtx.getAxisOperation() == null || anyConsumerRejection != null
                                        || axisCtx.getFLOW() == 4)) {
                            MessageContextSoapWriter.prepareForOutFaultFlow(soapEnv);
                        }
                        synCtx.setEnvelope(soapEnv);
                    }
                }
            }
        }
    }

    public void callISServiceUsingSpec(MessageContext synCtx, ESBService esbService, boolean isSoapToRest) {
        boolean isWebSocketsMsgContext = (synCtx instanceof WebSocketMessageContext);
        boolean isRestMessageContext = (synCtx instanceof RestMessageContext);
        String currentSpanName = GatewayTracer.instance.get().getCurrentSpanName();
        String esbServiceSpanName = (currentSpanName != null ? currentSpanName + "-" : "") + esbService.getServiceName();
        try (GatewayTracer.RequestResponseTracer reqRespTracer = new GatewayTracer.RequestResponseTracer(esbServiceSpanName)) {
            if (StringUtils.isNotEmpty(esbService.getService()) && StringUtils.isNotEmpty(esbService.getInterfaceName())) {
                // The pipeline is created outside the try so the catch blocks can still apply what
                // the service wrote before it failed.
                IData pipeline = IDataFactory.create(0);
                try {
                    if (isWebSocketsMsgContext) {
                        writeWebSocketsValuesSpec(synCtx, pipeline);
                    }
                    else if (isRestMessageContext) {
                        writeRestValuesSpec(synCtx, pipeline);
                    }
                    else {
                        writeAxisValuesSpec(synCtx, pipeline, isSoapToRest);
                    }
                    // The common variables are added after the type-specific entries, so on a
                    // shared key they are inserted after the earlier ones.
                    writeCommonVariables(synCtx, pipeline);
                    pipeline.getCursor().destroy();

                    if (LOG_RES.logger().isDebugEnabled()) {
                        LOG_RES.logger().debug("0103.0001", new Object[] {esbService.getServiceName()});
                    }

                    // Make sure a valid InvokeState exists for websocket contexts.
                    if (isWebSocketsMsgContext) {
                        InvokeState is = InvokeState.getCurrentState();
                        if (is == null) {
                            is = new InvokeState();
                            InvokeState.setCurrentState(is);
                        }
                    }
                    tracePipelineRequest(synCtx, esbService, reqRespTracer, pipeline);
                    invokeISService(esbService, pipeline, synCtx);
                    tracePipelineResponse(synCtx, reqRespTracer, pipeline);
                    // Values are read back on success and also in both catch blocks. A read
                    // failure here throws a SynapseException from handleException, which the
                    // general catch below receives, so the read-back is attempted a second time.
                    readValuesSpec(synCtx, isWebSocketsMsgContext, isRestMessageContext, pipeline, esbService.getServiceName());
                    LOG_RES.logger().debug("0103.0002", new Object[] {esbService.getServiceName()});
                }
                catch (ServiceException | FlowException e) {
                    readValuesSpec(synCtx, isWebSocketsMsgContext, isRestMessageContext, pipeline, esbService.getServiceName());
                    handleException(synCtx, esbService.getServiceName(), e, true);
                }
                catch (Exception e) {
                    readValuesSpec(synCtx, isWebSocketsMsgContext, isRestMessageContext, pipeline, esbService.getServiceName());
                    handleException(synCtx, esbService.getServiceName(), e, false);
                }
            }
            else {
                LOG_RES.logger().warn("0103.0004");
            }
        }
    }

    // A failure while applying the service's output is reported as a service exception, so a
    // custom status on the context still applies.
    private void readValuesSpec(MessageContext synCtx, boolean isWebSocketsMsgContext, boolean isRestMessageContext, IData pipeline,
            String esbServiceName) {
        try {
            if (isWebSocketsMsgContext) {
                readWebsocketValuesSpec(synCtx, pipeline);
            }
            else if (isRestMessageContext) {
                readRestValuesSpec(synCtx, pipeline);
            }
            else {
                readAxisValuesSpec(synCtx, pipeline);
            }
        }
        catch (Exception e) {
            handleException(synCtx, esbServiceName, e, true);
        }
    }

    /**
     * Invokes the IS service in a fresh InvokeState and session, running as the current user or, if configured, the
     * run-as user.
     * 
     * @param esbService
     * @param pipeline
     * @throws Exception
     */
    private void invokeISService(ESBService esbService, IData pipeline, MessageContext synCtx) throws Exception {
        // The caller's state is restored in finally, and the temporary session is killed, whether
        // the service succeeds or throws.
        InvokeState originalState = InvokeState.getCurrentState();
        Session session = null;
        try {
            User currentUser = InvokeState.getCurrentUser();
            // A configured run-as user replaces the request's user; with none configured, the
            // current user is kept.
            User runAsUser = getRunAsUser(esbService);
            if (runAsUser != null) {
                currentUser = runAsUser;
            }
            InvokeState state = InvokeState.create();
            // Only the protocol info is carried into the fresh state. This requires originalState
            // to be non-null, which is why the WebSocket guard exists.
            state.setProtocolInfoIf(originalState.getProtocolInfoIf());
            InvokeState.setCurrentState(state);
            session = StateManager.createContext(Integer.MAX_VALUE, "system", currentUser);
            // If no session is created, null is still installed as the current session, and
            // cleanup in finally is skipped.
            if (session != null) {
                session.setUser(currentUser);
            }
            InvokeState.setCurrentSession(session);
            InvokeState.setCurrentUser(currentUser);

            Map preEsbHeaders = null;

            // outside the request stage, snapshot the transport headers so that headers added or changed by the
            // service can be copied to the response headers
            if (!"requestPayloadProcessing".equals(policyStageKey)) {
                Map trHeaders = (Map) synCtx.getProperty("TRANSPORT_HEADERS");
                preEsbHeaders = trHeaders == null
                        ? new HashMap<>()
                        : new HashMap<>(trHeaders);
            }

            Service.doInvoke(esbService.getInterfaceName(), esbService.getService(), pipeline);

            if (preEsbHeaders != null) {
                Map postEsbHeaders = (Map) synCtx.getProperty("TRANSPORT_HEADERS");
                setNewAndModifiedHeaders(preEsbHeaders, postEsbHeaders, HttpUtils.getResponseHeaders(synCtx));
            }

            // Each row of customFieldsMap is read as key at index 0 and value at index 1, so every
            // row needs at least two columns.
            String[][] customFileds = IDataUtil.getStringTable(pipeline.getCursor(), CUSTOM_FIELDS_MAP);
            if (customFileds != null && customFileds.length > 0) {
                HashMap<String, String> customFieldMap = Arrays.stream(customFileds)
                        .collect(HashMap::new, (map, item) -> map.put(item[0], item[1]), HashMap::putAll);

                Map<String, String> existingCustomFieldMap = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent().getCustomFields();
                if (existingCustomFieldMap != null && !existingCustomFieldMap.isEmpty()) {
                    // Existing event fields are applied last, so they win on duplicate keys. For
                    // example, a row {"k","x"} with an existing k=y keeps k=y.
                    customFieldMap.putAll(existingCustomFieldMap);
                }
                ServiceInvokeEventHolder.getCurrentServiceInvokeEvent().setCustomFields(customFieldMap);
            }
        }
        finally {
            InvokeState.setCurrentState(originalState);
            if (session != null) {
                SessionManager.create().killContext(session);
            }
        }
    }

    // The policy-level parameter is checked first and the extended setting second. An invalid
    // policy user falls back to the request user, not to the extended setting. Returns null when
    // neither yields a known user.
    private User getRunAsUser(ESBService esbService) {
        String invokeESBAsUser = (String) Utils.getConfigurationPropertyValue("extended", "invokeESB_asUser");
        String runAsUserParam = esbService.getRunAsUser();
        if (StringUtils.isNotEmpty(runAsUserParam)) {
            LOG_RES.logger().debugString("'Run As User' parameter found at policy level.");
            // return run as user configured at policy level
            User runAsUser = UserManager.getUser(runAsUserParam);
            if (runAsUser != null) {
                LOG_RES.logger().debugString(() -> "Overriding the user identified from incoming request with user found in 'Run As User' policy parameter: "
                        + runAsUserParam + " before invoking IS Service : " + esbService.getServiceName());
                return runAsUser;
            }
            else {
                LOG_RES.logger().warnString("User configured in 'Run As User' policy parameter is invalid. Defaulting to user identified from incoming request!");
            }
        }
        else if (StringUtils.isNotEmpty(invokeESBAsUser)) {
            LOG_RES.logger().debugString("Value found for 'invokeESBAsUser' extended settings");
            // return run as user configured at Extended Settings
            User runAsUser = UserManager.getUser(invokeESBAsUser);
            if (runAsUser != null) {
                LOG_RES.logger().debugString(() -> "Overriding the user identified from incoming request with user found in 'invokeESBAsUser' extended settings: "
                        + invokeESBAsUser + " before invoking IS Service : " + esbService.getServiceName());
                return runAsUser;
            }
            else {
                LOG_RES.logger().warnString("User configured in 'invokeESBAsUser' extended settings is invalid. Defaulting to user identified from incoming request!");
            }
        }
        return null;
    }

    /**
     * Reads values updated to pipeline and updates them into MessageContext. For example: New Headers, Payload etc.
     * 
     * @param synCtx
     * @param pipeline
     * @throws Exception
     */
    private void readAxisValuesSpec(MessageContext synCtx, IData pipeline) throws Exception {
        // Each getter returns null when its key is absent or holds the wrong type, and that null
        // is passed on to the writer as is.
        IDataCursor idc = pipeline.getCursor();
        MessageContextSoapWriter writer = new MessageContextSoapWriter(policyStageKey, synCtx);
        HashMap<String, String> headersMap = getMap(idc, "headers");
        writer.writeHeaders(headersMap);

        String payload = getString(idc, "payload");
        writer.writePayload(payload);

        // payloadObject is written whenever the key exists, even if its value is null.
        boolean isPayloadObjectUpdated = idc.first("payloadObject");
        if (isPayloadObjectUpdated) {
            Object payloadObject = idc.getValue();
            writer.writePayloadObject(payloadObject);
        }
        // Status is applied only outside the request stage, mirroring writeAxisValuesSpec.
        if (!"requestPayloadProcessing".equals(policyStageKey)) {
            Integer statusCode = getInteger(idc, "statusCode");
            String statusMessage = getString(idc, "statusMessage");
            writer.writeStatus(statusCode, statusMessage);
        }
    }

    /**
     * Reads values updated to pipeline and updates them into MessageContext. For example: New Headers, Payload etc.
     * 
     * @param synCtx
     * @param pipeline
     * @throws Exception
     */
    private void readWebsocketValuesSpec(MessageContext synCtx, IData pipeline) throws Exception {
        // WebSocket read-back covers headers, payload and binary message only; there is no status,
        // query or path.
        IDataCursor idc = pipeline.getCursor();
        MessageContextWebSocketWriter writer = new MessageContextWebSocketWriter(policyStageKey, synCtx);
        HashMap<String, String> headersMap = getMap(idc, "headers");
        writer.writeHeaders(headersMap);

        String payload = getString(idc, "payload");
        writer.writePayload(payload);

        boolean isBinaryMessageUpdated = idc.first("payloadObject");
        if (isBinaryMessageUpdated) {
            Object binaryMessage = idc.getValue();
            writer.writePayloadObject(binaryMessage);
        }

    }

    /**
     * Reads values updated to pipeline(<code>IData</code>) and updates them into MessageContext. For example: New Headers,
     * Payload
     * 
     * @param synCtx
     * @param pipeline
     * @throws Exception
     */
    private void readRestValuesSpec(MessageContext synCtx, IData pipeline) throws Exception {
        IDataCursor idc = pipeline.getCursor();
        MessageContextRestWriter writer = new MessageContextRestWriter(policyStageKey, synCtx);
        HashMap<String, String> headersMap = getMap(idc, "headers");
        writer.writeHeaders(headersMap);

        String payload = getString(idc, "payload");
        writer.writePayload(payload);

        boolean isPayloadObjectUpdated = idc.first("payloadObject");
        if (isPayloadObjectUpdated) {
            Object payloadObject = idc.getValue();
            writer.writePayloadObject(payloadObject);
        }

        // The request stage applies query, path and HTTP method; every other stage applies status
        // code and message instead.
        if ("requestPayloadProcessing".equals(policyStageKey)) {
            // Request processing
            HashMap<String, Object> queryMap = getQueryMap(idc, "query");
            // The query map is converted into a query part with RuntimeHttpUtils before writing.
            writer.writeQuery(RuntimeHttpUtils.getQueryPart(queryMap, synCtx));
            String path = getString(idc, "path");
            writer.writePath(path);
            String httpMethod = getString(idc, "httpMethod");
            writer.writeHttpMethod(httpMethod);
        }
        else {
            // Response processing
            Integer statusCode = getInteger(idc, "statusCode");
            String statusMessage = getString(idc, "statusMessage");
            writer.writeStatus(statusCode, statusMessage);
        }
    }

    /**
     * Prepares the pipeline with headers, payload and, depending on the stage, query, path and HTTP method or status code
     * and message.
     * 
     * @param synCtx
     * @param pipeline
     * @throws Exception
     */
    private void writeRestValuesSpec(MessageContext synCtx, IData pipeline) throws Exception {
        // Builds the REST spec pipeline, mirroring the keys readRestValuesSpec reads back, plus
        // the context itself.
        IDataCursor idc = pipeline.getCursor();
        MessageContextRestReader reader = new MessageContextRestReader(policyStageKey, synCtx);
        Map<String, String> headers = reader.getHeaders();
        IData idata = new IDataMap(headers).getIData();
        idc.insertAfter("headers", idata);
        idc.insertAfter("payload", reader.getPayload());
        idc.insertAfter("payloadObject", reader.getPayloadObject());
        if ("requestPayloadProcessing".equals(policyStageKey)) {
            // Request processing
            Map<String, Object> queryParams = RuntimeHttpUtils.getRepeatQueryParametersMap(synCtx);
            IData idataQuery = new IDataMap(queryParams).getIData();
            idc.insertAfter("query", idataQuery);
            idc.insertAfter("path", reader.getPath());
            idc.insertAfter("httpMethod", reader.getHttpMethod());
        }
        else {
            // Response processing
            int statusCode = reader.getStatusCode();
            String statusMessage = reader.getStatusMessage();
            // An empty or null reason phrase is filled from the code, for example 404 gives "Not
            // Found".
            if (statusMessage == null || statusMessage.isEmpty()) {
                statusMessage = HttpStatus.getStatusText(statusCode);
            }
            idc.insertAfter("statusCode", statusCode);
            idc.insertAfter("statusMessage", statusMessage);
        }
        idc.insertAfter("MessageContext", synCtx);
    }

    /**
     * Sets Headers, Payload, status etc.
     * 
     * @param synCtx
     * @param pipeline
     * @throws AxisFault
     */
    private void writeAxisValuesSpec(MessageContext synCtx, IData pipeline, boolean isSoapToRest) throws AxisFault {
        // Precondition: the context is an Axis2MessageContext, as the cast on the next line
        // requires.
        MessageContextSoapReader reader = new MessageContextSoapReader(policyStageKey, synCtx);
        org.apache.axis2.context.MessageContext axisCtx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
        if (isSoapToRest) {
            axisCtx.setProperty("pg_isRestInvoke", "true");
        }
        else {
            axisCtx.setProperty("pg_isRestInvoke", "false");
        }

        // setting IS specific properties such as $IS.SOAP.VERSION
        setISProperties(synCtx);

        IDataCursor idc = pipeline.getCursor();
        Map<String, String> headers = reader.getHeaders();
        IData idata = new IDataMap(headers).getIData();

        idc.insertAfter("headers", idata);
        idc.insertAfter("payload", reader.getPayload());
        idc.insertAfter("payloadObject", reader.getPayloadObject());
        // Unlike the REST path, the status message is passed as the reader returns it, with no
        // fallback to the standard text.
        if (!"requestPayloadProcessing".equals(policyStageKey)) {
            idc.insertAfter("statusCode", reader.getStatusCode());
            idc.insertAfter("statusMessage", reader.getStatusMessage());
        }
        idc.insertAfter("MessageContext", axisCtx);
        idc.insertAfter("SynMessageContext", synCtx);
    }

    /**
     * Adding variables that are required during the processing stage(inbound/outbound).
     * 
     * @param synCtx
     * @param pipeline
     */
    private void writeCommonVariables(MessageContext synCtx, IData pipeline) {
        IDataCursor idc = pipeline.getCursor();
        // The authorization document is offered only in the request stage.
        if ("requestPayloadProcessing".equals(policyStageKey)) {
            idc.insertAfter(AUTHORIZATION, getAuthorizationIdata(synCtx));
        }
        idc.insertAfter("apiName", synCtx.getProperty("proxy.name"));
        // The cast means every context reaching the spec path must be a GatewayMessageContext;
        // when it has no service, apiVersion becomes "".
        com.zallador.pg.service.Service svc = ((GatewayMessageContext) synCtx).getService();
        idc.insertAfter("apiVersion", (svc == null ? "" : svc.getApiVersion()));
        writeTransportVariables(idc);
        idc.insertAfter("correlationID", PGUuidStringGenerator.getCorrelationIDFromCntxWrapper(LoggingContextSupplier.getInstance().getContextForCurrentThread()));
    }

    private IData getAuthorizationIdata(MessageContext synCtx) {
        AuthStrategyResponse authResponse = (AuthStrategyResponse) synCtx.getProperty("gateway.authResponse");
        IData authorizationIdata = IDataFactory.create();
        IDataCursor idc = authorizationIdata.getCursor();
        // Identity fields are added only when an auth response exists; the API key and
        // certificates are attempted either way.
        if (authResponse != null) {
            idc.insertAfter(CLIENT_ID, authResponse.getClientId());
            idc.insertAfter(USER_NAME, authResponse.getUserName());
            idc.insertAfter(ISSUER, authResponse.getIssuer());
            idc.insertAfter(AUTH_HEADER, authResponse.getAuthHeader());
            idc.insertAfter(INCOMING_TOKEN, authResponse.getIncomingToken());
            idc.insertAfter(AUDIENCE, authResponse.getAudience());
            idc.insertAfter(CLAIMS, new IDataMap(getClaims(authResponse.getClaimsSet())).getIData());
        }
        idc.insertAfter(APIKEY, synCtx.getProperty("incomingAPIKeyHeader"));
        ISSLTransport sslTransport = (ISSLTransport) ConfigProvider.getInstance().getBeanProvider().getBean("sslTransport");
        // A failure to fetch certificates is logged and leaves the "certificates" key absent; it
        // does not stop the invocation.
        try {
            X509Certificate[] transportCertificates = sslTransport.getTransportCertificates((GatewayMessageContext) synCtx);
            idc.insertAfter(CERTIFICATES, transportCertificates);
        }
        catch (SSLPeerUnverifiedException e) {
            LOG_RES.logger().debugString(() -> "Unable to retrieve certificate from transport : " + e.getMessage());
        }
        catch (Exception e) {
            LOG_RES.logger().infoString((ILogger.LazyDebugString) () -> "Exception occurred while fetching transport certificates in InvokeESBMediator." + e.getMessage());
            LOG_RES.logger().debugStackTrace("Exception occurred while fetching transport certificates in InvokeESBMediator.", e);
        }
        return authorizationIdata;
    }

    public Map<String, String> getClaims(ClaimsSet claimsSet) {
        // A null claims set gives an empty map, not null.
        if (claimsSet == null)
            return new HashMap<>();

        // Parsed claim values are turned into strings, and a null value or claim value is kept as
        // a null entry.
        Map<String, String> claims = (Map) claimsSet.getClaims().entrySet().stream().collect(HashMap::new, (m, x) -> {
            m.put(x.getKey(), x.getValue() == null || x.getValue().getClaimValue() == null ? null : x.getValue().getClaimValue().toString());
        }, HashMap::putAll);
        Map<String, String> rawClaims = claimsSet.getRawClaims() == null ? new HashMap<>()
                : (Map) claimsSet.getRawClaims().entrySet().stream().collect(HashMap::new, (m, x) -> {
                    m.put(x.getKey(), x.getValue() == null ? null : x.getValue().toString());
                }, HashMap::putAll);

        // Parsed claims override raw claims on the same key. For example, raw {sub:"a", x:1} and
        // parsed {sub:"b"} give {sub:"b", x:"1"}.
        rawClaims.putAll(claims);

        return rawClaims;
    }

    private void writeTransportVariables(IDataCursor idc) {
        IData idata = IDataFactory.create();
        // If the server reports no transport or no http section, nothing is added. Otherwise
        // requestUrl and ipInfo are copied, possibly as nulls.
        HTTPServerUtil.getTransportInfo(idata, false);
        IData transport = (IData) IDataUtil.get(idata.getCursor(), "transport");
        if (transport == null) {
            return;
        }
        IData http = (IData) IDataUtil.get(transport.getCursor(), "http");
        if (http == null) {
            return;
        }
        IDataCursor httpCursor = http.getCursor();
        IData ipInfo = (IData) IDataUtil.get(httpCursor, "ipInfo");
        String requestUrl = (String) IDataUtil.get(httpCursor, "requestUrl");
        idc.insertAfter("requestUrl", requestUrl);
        idc.insertAfter("ipInfo", ipInfo);
    }

    // Along with headers and payload, the message type and Origin header go into a nested
    // "websocketInfo" document.
    private void writeWebSocketsValuesSpec(MessageContext synCtx, IData pipeline) {
        IDataCursor idc = pipeline.getCursor();
        MessageContextWebSocketReader reader = new MessageContextWebSocketReader(policyStageKey, synCtx);
        Map<String, String> headers = reader.getHeaders();
        IData idata = new IDataMap(headers).getIData();
        idc.insertAfter("headers", idata);
        idc.insertAfter("payload", reader.getPayload());
        idc.insertAfter("payloadObject", reader.getBinaryMessage());
        String msgType = (String) synCtx.getProperty("messageType");
        String origin = (String) synCtx.getProperty("Origin");
        IData websocketInfo = IDataFactory.create();
        IDataCursor websocketCursor = websocketInfo.getCursor();
        websocketCursor.insertAfter("messageType", msgType);
        websocketCursor.insertAfter("Origin", origin);
        idc.insertAfter("websocketInfo", websocketInfo);
    }

    // Only an actual Integer is accepted; a String "404" in the pipeline yields null.
    private Integer getInteger(IDataCursor idc, String key) {
        boolean isUpdated = idc.first(key);
        if (!isUpdated) {
            return null;
        }
        Object object = idc.getValue();
        if (object == null) {
            return null;
        }
        if (object instanceof Integer) {
            return (Integer) object;
        }
        return null;
    }

    // Returns null for an absent key or a non-String value, so the writers cannot tell "not set"
    // from "wrong type".
    private String getString(IDataCursor idc, String key) {
        boolean isUpdated = idc.first(key);
        if (!isUpdated) {
            return null;
        }
        Object object = idc.getValue();
        if (object instanceof String) {
            return (String) object;
        }
        return null;
    }

    // An empty headers document is treated the same as a missing one and returns null.
    private HashMap<String, String> getMap(IDataCursor idc, String key) {
        boolean isUpdated = idc.first(key);
        if (!isUpdated) {
            return null;
        }
        IData idata = IDataUtil.getIData(idc);
        if (idata == null) {
            return null;
        }
        HashMap<String, String> map = constructMapFromIdata(idata);
        if (map.size() == 0) {
            return null;
        }
        return map;
    }

    private HashMap<String, Object> getQueryMap(IDataCursor idc, String key) {
        boolean isUpdated = idc.first(key);
        if (!isUpdated) {
            return null;
        }
        IData idata = IDataUtil.getIData(idc);
        if (idata == null) {
            return null;
        }
        // A LinkedHashMap keeps the pipeline's parameter order, and values are kept as the service
        // put them.
        HashMap<String, Object> map = new LinkedHashMap<String, Object>();
        IDataCursor cursor = idata.getCursor();

        while (cursor.hasMoreData()) {
            cursor.next();
            map.put(cursor.getKey(), cursor.getValue());
        }
        if (map.size() == 0) {
            return null;
        }
        return map;
    }

    // Values are stored as found, without conversion to String, despite the declared map type.
    protected HashMap<String, String> constructMapFromIdata(IData idata) {
        HashMap map = new HashMap();
        IDataCursor cursor = idata.getCursor();
        while (cursor.hasMoreData()) {
            cursor.next();
            String key = cursor.getKey();
            Object value = cursor.getValue();
            map.put(key, value);
        }
        return map;
    }

    private void setISProperties(MessageContext synCtx) {
        org.apache.axis2.context.MessageContext axis2MessageContext = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
        // Any message that is not SOAP 1.1 is labelled SOAP 1.2.
        if (synCtx.isSOAP11()) {
            axis2MessageContext.setProperty("$IS.SOAP.VERSION", "SOAP 1.1 Protocol");
        }
        else {
            axis2MessageContext.setProperty("$IS.SOAP.VERSION", "SOAP 1.2 Protocol");
        }

        setStyleAndUse(axis2MessageContext);

        String soapAction = axis2MessageContext.getSoapAction();
        if (soapAction != null) {
            axis2MessageContext.setProperty("$IS.SOAP.ACTION", soapAction);
        }
        // $IS.SOAP.ACTION is set only when a SOAP action exists, while $IS.INBOUND is always set
        // to true.
        axis2MessageContext.setProperty("$IS.INBOUND", true);
    }

    private void setStyleAndUse(org.apache.axis2.context.MessageContext axis2MessageContext) {
        String existingStyle = (String) axis2MessageContext.getProperty("style");
        // An existing style is kept. Otherwise the operation's style is copied, with "doc" mapped
        // to "document".
        if (existingStyle == null || existingStyle.isEmpty()) {
            AxisOperation axisOperation = axis2MessageContext.getAxisOperation();
            if (axisOperation != null) {
                String style = axisOperation.getStyle();
                if (style != null) {
                    if ("doc".equals(style)) {
                        axis2MessageContext.setProperty("style", "document");
                    }
                    else if ("rpc".equals(style)) {
                        axis2MessageContext.setProperty("style", "rpc");
                    }
                    else {
                        axis2MessageContext.setProperty("style", style);
                    }
                }
            }
        }
        String use = (String) axis2MessageContext.getProperty("use");
        // use defaults to "literal" when it is missing or empty.
        if (use == null || use.isEmpty()) {
            axis2MessageContext.setProperty("use", "literal");
        }
    }

    private void setNewAndModifiedHeaders(Map preEsbHeaders, Map postEsbHeaders, Map responseHeaders) {
        // Headers removed by the service are not reflected, since only entries of the post-call
        // map are examined.
        if (postEsbHeaders == null || postEsbHeaders.isEmpty()) {
            return;
        }
        // With an empty snapshot, every post-call header is copied.
        if (preEsbHeaders == null || preEsbHeaders.isEmpty()) {
            responseHeaders.putAll(postEsbHeaders);
        }
        else {
            postEsbHeaders.forEach((k, v) -> {
                if (!preEsbHeaders.containsKey(k)) {
                    responseHeaders.put(k, v);
                }
                else {
                    Object val = preEsbHeaders.get(k);
                    // Null-safe equality: a header counts as unchanged only when both values are
                    // null or equal.
                    boolean equals = v == null ? val == null : (val != null && (v == val || v.equals(val)));
                    if (!equals) {
                        responseHeaders.put(k, v);
                    }
                }
            });
        }
    }


    @Override
    public String getIdentifierType() {
        return "InvokeESBMediator";
    }

    public void setLazyInitialized(boolean isLazyInitialized) {
        this.isLazyInitialized = isLazyInitialized;
    }

    public boolean isLazyInitialized() {
        return isLazyInitialized;
    }

    public List<ESBService> getEsbServices() {
        return esbServices;
    }

    public void setEsbServices(List<ESBService> esbServices) {
        this.esbServices = esbServices;
    }

    public void setPolicyStageKey(String policyStageKey) {
        this.policyStageKey = policyStageKey;
    }

    public String getPolicyStageKey() {
        return policyStageKey;
    }

    private void tracePipelineRequest(MessageContext synCtx, ESBService esbService, GatewayTracer.RequestResponseTracer reqRespTracer,
            IData pipeline) {
        if (!GatewayTracer.instance.get().isActive()) {
            return;
        }
        // The lambdas are evaluated lazily by the tracer, so JSON conversion costs nothing when no
        // one reads them.
        reqRespTracer.request("payload", () -> EsbServicePipelineTracer.getPipelineAsJson(pipeline, synCtx));
        reqRespTracer.request("esbServiceConfig", () -> esbService);
    }

    private void tracePipelineResponse(MessageContext synCtx, GatewayTracer.RequestResponseTracer reqRespTracer, IData pipeline) {
        if (!GatewayTracer.instance.get().isActive()) {
            return;
        }
        reqRespTracer.response("payload", () -> EsbServicePipelineTracer.getPipelineAsJson(pipeline, synCtx));
        // Reached only after doInvoke returned, so the response is always recorded as SUCCESS with
        // status 200.
        reqRespTracer.response("Result", () -> "SUCCESS");
        reqRespTracer.statusCode(Integer.toString(HttpStatus.SC_OK));
        reqRespTracer.response("statusCode", () -> HttpStatus.SC_OK);
        reqRespTracer.response("statusMessage", () -> HttpStatus.getStatusText(HttpStatus.SC_OK));
    }

    // Produces a JSON view of the pipeline for tracing, with contexts and secrets replaced by
    // fixed placeholder strings.
    private static class EsbServicePipelineTracer {

        /**
         * Keys whose non-null values are replaced by these placeholders in the traced copy.
         */
        private static final Map<String, String> KEY_VALUES_MAP = new HashMap<>();

        static {
            KEY_VALUES_MAP.put("MessageContext", "MessageContext Object");
            KEY_VALUES_MAP.put("SynMessageContext", "Synapse MessageContext Object");
            KEY_VALUES_MAP.put("SOAPEnvelope", "SOAPEnvelope Object");
            KEY_VALUES_MAP.put("payloadObject", "Payload as Object");
            KEY_VALUES_MAP.put(AUTH_HEADER, "********************************");
            KEY_VALUES_MAP.put(INCOMING_TOKEN, "********************************");
            KEY_VALUES_MAP.put(APIKEY, "********************************");
            KEY_VALUES_MAP.put(CERTIFICATES, "********************************");
        }

        /**
         * A shallow copy: only the nested "authorization" document is copied recursively, so its
         * token, header, key and certificate entries are masked. Other nested documents are kept
         * as is.
         */
        private static IData createIDataCopy(IData pipeline) {
            IData tracedIData = IDataFactory.create();
            IDataCursor cursor = pipeline.getCursor();
            IDataCursor tracedCursor = tracedIData.getCursor();
            tracedCursor.first();
            // The cursor starts before the first entry, so next() visits every entry once.
            while (cursor.next()) {
                String key = cursor.getKey();
                Object value = cursor.getValue();
                if (AUTHORIZATION.equals(key) && value instanceof IData) {
                    value = createIDataCopy((IData) value);
                }
                else if (KEY_VALUES_MAP.containsKey(key) && value != null) {
                    value = KEY_VALUES_MAP.get(key);
                }
                tracedCursor.insertAfter(key, value);
            }
            cursor.destroy();
            tracedCursor.destroy();
            return tracedIData;
        }

        /**
         * Prepares the input document IData required by the "pub.json:documentToJSONString" service. Obtains the JSON String
         * representation of the ESB service pipeline Idata.
         */
        static String getPipelineAsJson(IData pipeline, MessageContext context) {
            String jsonString = "";
            try {
                IData inputDocument = IDataFactory.create();
                IDataCursor inputDocumentCursor = inputDocument.getCursor();
                IData copy = createIDataCopy(pipeline);
                IDataUtil.put(copy.getCursor(), "contextVariables", getContextVariablesPipeline(context));
                IDataUtil.put(inputDocumentCursor, "document", copy);
                inputDocumentCursor.destroy();
                // The masked copy, plus context variables, is serialised by the pub.json
                // documentToJSONString service.
                IData outputData = CommonUtils.invokeISServiceRuntime("pub.json", "documentToJSONString", inputDocument);
                IDataCursor jsonStringOutputCursor = outputData.getCursor();
                jsonString = IDataUtil.getString(jsonStringOutputCursor, "jsonString");
                jsonStringOutputCursor.destroy();
            }
            catch (Exception e) {
                LOG_RES.logger().debugString(() -> "Could not convert the ESB service pipeline to JSON. Error Message: " + e.getMessage());
            }
            // Any failure is logged at debug and returns "", so tracing never breaks the
            // invocation.
            return jsonString;
        }

        private static IData getContextVariablesPipeline(MessageContext context) {
            IData ctxVarsPipeline = IDataFactory.create();
            try {
                IDataCursor ctxVarsCursor = ctxVarsPipeline.getCursor();
                // Context variables are gathered only for GatewayMessageContext; other contexts
                // give an empty document.
                if (context instanceof GatewayMessageContext) {
                    Object property = context.getProperty("mediator.ctxMap");
                    if (property instanceof Map) {
                        IData predefinedCtxVars = IDataFactory.create();
                        IDataCursor cursor = predefinedCtxVars.getCursor();
                        Map<QName, ContextVariable> variableMap = (Map<QName, ContextVariable>) property;
                        if (variableMap != null && !variableMap.isEmpty()) {
                            // Variables whose value is null are skipped, and each QName key is
                            // stored under its toString form.
                            variableMap.entrySet().forEach(entry -> {
                                Serializable value = entry.getValue().getValue();
                                if (value != null) {
                                    IDataUtil.put(cursor, entry.getKey().toString(), value);
                                }
                            });
                        }
                        cursor.destroy();
                        IDataUtil.put(ctxVarsCursor, "predefinedContextVariables", predefinedCtxVars);
                    }

                    Object mashupVariablesProperty = context.getProperty("mashup.custom.pipeline.variables");
                    if (mashupVariablesProperty instanceof Map) {
                        IDataUtil.put(ctxVarsCursor, "customContextVariables", new IDataMap((Map) mashupVariablesProperty).getIData());
                    }

                    Object readonlyVariablesProperty = context.getProperty("variables.custom.context.readonly");
                    if (readonlyVariablesProperty instanceof Set) {
                        IDataUtil.put(ctxVarsCursor, "readonlyCustomContextVariables", readonlyVariablesProperty);
                    }
                }
                ctxVarsCursor.destroy();
            }
            catch (Exception e) {
                LOG_RES.logger().debugString(() -> "Cannot obtain the context variables. Error Message: " + e.getMessage());
            }
            return ctxVarsPipeline;
        }

    }

}
