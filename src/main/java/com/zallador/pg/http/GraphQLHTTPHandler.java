/*
 * Serves GraphQL requests that arrive on the HTTP listener. Each call to process runs the
 * registered filter processors, checks port access and builds a GraphQL message context through a
 * lazily looked-up factory. processContext then finds the GraphQL service for the matched URL,
 * answers CORS preflights, validates the resource, applies the bulkhead and mediates the in and
 * out policy sequences. Errors are routed to a fault handler kept on the context's fault stack.
 * Once a context exists, a finally block writes status, headers and body to the HTTP response,
 * records trace, analytics and metrics data, and releases the bulkhead slot.
 */
package com.zallador.pg.http;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.microgateway.GatewayDetails;
import com.zallador.apigateway.core.cluster.AbstractNotificationResolver;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.tracer.sources.ServerLogSource;
import com.zallador.apigateway.is.util.FreeForeverUtils;
import com.zallador.pg.APIGatewayFilterProcessorDataProviderIS;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IAnalyticsManager;
import com.zallador.pg.cors.CORSPreflightHandler;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.exceptions.APIGatewayFilterProcessorException;
import com.zallador.pg.exceptions.FreeForeverProcessorException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.filter.APIGatewayFilterProcessorData;
import com.zallador.pg.filter.APIGatewayFilterProcessorDataProvider;
import com.zallador.pg.filter.FilterProcessorFactory;
import com.zallador.pg.graphql.GraphQLMessageContext;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.LoggerState;
import com.zallador.pg.logging.LoggingContextSupplier;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.PGHttpExceptionMediator;
import com.zallador.pg.mediators.PGMediatorFaultHandler;
import com.zallador.pg.metering.MeteringReporter;
import com.zallador.pg.metrics.MetricsCounter;
import com.zallador.pg.pgmen.BasePgMenHandlerHelper;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.policy.IBulkheadProcessor;
import com.zallador.pg.policy.IPolicySequence;
import com.zallador.pg.service.Service;
import com.zallador.pg.tracer.GatewayTracerSession;
import com.zallador.pg.util.AuthHelper;
import com.zallador.pg.util.GZipUtil;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.zallador.pg.utils.VersioningUtils;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.HTTPHandler;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.base.SequenceMediator;

/**
 * One instance serves many requests, so directive, the metrics counter and the cached factory are
 * instance state shared by every call to process.
 */
public class GraphQLHTTPHandler implements HTTPHandler {
    
    /**
     * Logging resources bound to the transport-listener facility; LOG_RES also formats stack
     * traces for the body-writing error log.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(GraphQLHTTPHandler.class, ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);
    private static final PGLogger LOGGER = LOG_RES.logger();
    /**
     * Given to the factory's service finder before each context is created, so setDirective
     * affects only requests that start afterwards.
     */
    private String directive;
    /**
     * Started at the top of process and applied with the final status code in its finally block.
     */
    private MetricsCounter metricsCounter = new MetricsCounter();
    
    /**
     * Fetched from the bean provider on every call rather than cached; the same bean admits a
     * request in processContext and decrements its in-flight count in process.
     */
    private IBulkheadProcessor getBulkheadProcessor(){
        return (IBulkheadProcessor) ConfigProvider.getInstance().getBeanProvider().getBean("IBulkheadProcessor");
    }
    
    public GraphQLHTTPHandler(String directive) {
        this.directive = directive;
    }
    
    /**
     * Handles one request end to end and returns true once the response has been prepared,
     * including error responses. The tracer session and request tracer are closed by
     * try-with-resources only after the finally block has written the response, so their data
     * includes the status and payload.
     */
    @Override
    public boolean process(ProtocolState state) throws IOException, AccessException {
        metricsCounter.startMetrics();
        LOGGER.debugString("Handling GraphQL request:" + state.getRequestUrl());
        
        try (GatewayTracerSession session = new GatewayTracerSession(Collections.singletonList(new ServerLogSource()))) {    
            try (GatewayTracer.RequestResponseTracer tracer = new GatewayTracer.RequestResponseTracer("userRequest");) {
            
                // Every filter processor sees the request first. A filter rejection becomes a 403
                // with any Set-Cookie header dropped, and a free-tier rejection is answered by
                // FreeForeverUtils, both before a context is created or an invocation is metered.
                try {
                    APIGatewayFilterProcessorDataProvider apiGatewayFilterProcessorDataProvider =  new APIGatewayFilterProcessorDataProviderIS(state);
                    FilterProcessorFactory.getFilterProcessors().forEach(filterProcessor -> filterProcessor.handleIncoming(new APIGatewayFilterProcessorData(apiGatewayFilterProcessorDataProvider)));
                } catch (APIGatewayFilterProcessorException e) {
                    HTTPResponse response = state.getResponse();
                    response.getHeader().clearField("Set-Cookie");
                    response.getHeader().setResponse(HttpStatus.SC_FORBIDDEN, HttpStatus.getStatusText(HttpStatus.SC_FORBIDDEN));
                    return true;
                } catch (FreeForeverProcessorException e) {
                    return FreeForeverUtils.handleFreeForeverProcessorException(state.getResponse(), e.getStatusCode(), e.getStatusMessage());
                }
                
                // The port check runs before metering, so any exception it throws leaves the
                // request unmetered and without a context.
                String listenerKey = state.getInvokeState().getListenerKey();
                PortAccessCheckUtil.validatePortAccessCheck(listenerKey, state.getRequestUrl());
                
                MeteringReporter.reportInvocation();
                final GraphQLMessageContextFactory factory = getMessageContextFactory();
                // Stays null if createInstance fails; the catch and finally blocks branch on this
                // to choose between the fault stack and a bare 500.
                GraphQLMessageContext context = null;
                LoggingContextSupplier loggingContextSupplier = LoggingContextSupplier.getInstance();
                
                try {
                    // The directive is set on the finder before createInstance so that the context
                    // is built with it.
                    factory.getServiceFinder().setDirective(directive);
                    context = factory.createInstance(state);
                    // The correlation ID is taken from the new context, so the session's log lines
                    // can be tied to this message.
                    session.setCorrelationID(PGUuidStringGenerator.getCorrelationIDFromMsgCntx(context));
                    
                    processContext(state.getReqHdr().getRequestType(), context, loggingContextSupplier, session, tracer);
                    
                } catch (final Exception e) {
                    LOGGER.info("0101.0020", new Object[]{state.getRequestUrl()});
                    if (context != null) {
                        setFaultStack(context, e);
                    } else {
                        state.getResponse().getHeader().setResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, HttpStatus.getStatusText(HttpStatus.SC_INTERNAL_SERVER_ERROR));
                    }
                } finally {
                    if (context != null) {
                        try {
                            // Preflight requests skip the response analytics update. Other
                            // requests run it here even when processContext already updated it
                            // once on the success path.
                            if (!context.isPreflightRequest()) {
                                context.getAnalyticsMgr().updateResponseEvent(context);
                            }                            
                            // Writes status, headers and body for success and fault paths alike,
                            // since fault handling only fills the context.
                            updateResponse(context);
                            
                            final GraphQLMessageContext mc = context;
                            // Trace values are taken from the context after the response was
                            // written. The payload supplier yields an empty string when there is
                            // no content.
                            tracer.statusCode(mc.getResponseCode() == null ? "" : mc.getResponseCode().toString());
                            tracer.response("payload", () -> {
                                IContent responseContent = mc.getResponseContent();
                                return responseContent == null ? "" : responseContent.getAsString();
                            });

                            // Uses the same status logic as the response line. For example, a
                            // non-preemptive auth scenario yields 401 even when the status
                            // property says 200.
                            int statusCode = getStatusCode(context);
                            metricsCounter.applyMetrics(context, statusCode);
                            
                        } finally {
                            getBulkheadProcessor().decrementInFlightCount(context.getService(), context);
                        }
                    }
                    // Runs on every path, with or without a context, so the next request on this
                    // thread starts without this request's logging context or invoke event.
                    loggingContextSupplier.clearContextForCurrentThread();
                    ServiceInvokeEventHolder.removeCurrentServiceInvokeEvent();
                }
                return true;
            }
        }
    }
    
    /**
     * Runs the per-request pipeline on a created context. It returns normally after a handled
     * preflight or after mediation through both sequences. A failed preflight also returns
     * normally, because handleCORSPreFlight already ran the fault stack. Every other rejection is
     * thrown to process.
     */
    public void processContext(int requestType, GraphQLMessageContext context, LoggingContextSupplier loggingContextSupplier, GatewayTracerSession tracerSession, GatewayTracer.RequestResponseTracer tracer) throws Exception {
        LOGGER.debugString(()-> "processContext() start");
        
        // The logging context is set before the service lookup, so log lines from lookup and
        // validation already carry the session ID.
        MessageContextUtils.ContextWrapper wrapperContext = MessageContextUtils.createContextWrapper(context);
        String sessionId;
        
        // Without a current server session, a fixed literal is stored as the session ID.
        if (InvokeState.getCurrentSession() == null) {
            sessionId = "sdfsf";
        } else {
            sessionId = InvokeState.getCurrentSession().getSessionID();
        }
        
        wrapperContext.setProperty("API-Gateway.Session.ID", sessionId);
        loggingContextSupplier.setContextForCurrentThread(wrapperContext);
        
        // The URL match is read from the client.request.url-parts context property; a match
        // without a service key yields no service.
        final ServiceFinderMatch finderMatch = (ServiceFinderMatch) context.getProperty("client.request.url-parts");        
        final Service service = getService(finderMatch);
        // Unknown services are never traced: the session is muted before the 404 is thrown.
        if (service == null) {
            tracerSession.muteSession();
        }
        // The handler is pushed before the existence check, so with a null service the 404 thrown
        // next is rendered by the default handler holding only PGHttpExceptionMediator.
        createAndPushFaultHandler(context, service);
        checkServiceExists(service, context);
        
        // Reached only with a non-null service, since checkServiceExists throws otherwise.
        context.setProperty("proxy.name", service.getGatewayAPI().getApiName());
        LOGGER.debugString(()-> "processContext(): " + service);
        context.setService(service);
        if (!service.getGatewayAPI().isTracingEnabled()) {
            tracerSession.muteSession();
        }
        tracerSession.setApiId(service.getApiId());
        
        // Converts the numeric request type to the method string that preflight detection and
        // resource validation compare against.
        final String incomingOperation = HttpHeader.reqStrType[requestType];
        // A preflight is fully answered inside handleCORSPreFlight, so no invoke event, analytics
        // request event, bulkhead admission or mediation happens for it.
        if (handleCORSPreFlight(context, finderMatch, service, incomingOperation)) {
            return;
        }
        

        // The invoke event is bound to the current thread and removed by process in its finally
        // block.
        final String invokeId = BasePgMenHandlerHelper.getInvocationId();
        final ServiceInvokeEvent sie = new ServiceInvokeEvent(service.getApiId(), service.getApiVersion(), invokeId);
        ServiceInvokeEventHolder.setCurrentServiceInvokeEvent(sie);
        final GatewayDetails gatewayDetails = GatewayDetails.getInstance();
        gatewayDetails.setSourceGateway("APIGateway");
        final IAnalyticsManager analyticsManager = context.getAnalyticsMgr();

        
        // The request analytics event is created in a finally block so it exists even when
        // resource validation throws. An IOException there is only logged, so it cannot mask the
        // validation error.
        try {
            service.validateResource(context, finderMatch, incomingOperation);
        } finally {
            try {
                analyticsManager.createNewRequestEvent(context);
            } catch (IOException e) {
                LOGGER.errorStackTrace(e.getMessage(), e);
            }
        }
        
        // Bulkhead admission happens only after validation; the matching decrement lives in the
        // finally block of process.
        getBulkheadProcessor().runBulkheadMediator(service, context);
        // The fault handler is built again and replaces the earlier one, so the invocation's fault
        // sequence is looked up against the context as it stands after validation and the bulkhead
        // step.
        createAndPushFaultHandler(context, service);
        
        CORSPreflightHandler corsPreflightHandler = new CORSPreflightHandler(service);
        // When the service's CORS handling rejects the request, the result becomes a PGException,
        // which reaches the fault handler just pushed.
        boolean corsRequest = corsPreflightHandler.handleCORSRequest(context);
        
        if (!corsRequest){
            throw new PGException(GraphQLHTTPHandler.class, "0101.0002", new Object[0]);
        }
        
        mediate(service, context);
        
        // Updates the response event on success; process updates it once more in its finally
        // block.
        analyticsManager.updateResponseEvent(context);
        
        // Request trace fields are registered as suppliers after mediation. They reflect the
        // context when they are evaluated, not as it was on arrival.
        tracer.request("method", context::getMethodType);
        tracer.request("url", context::getResourcePath);
        tracer.request("headers", context::getRequestHeaders);
        tracer.request("payload", () -> context.getRequestContent().getAsString());
    }

    
    /**
     * Returns true for any preflight request, whether it was answered or failed. Failures go to
     * setFaultStack here, so the caller must not process the request further. In transparent mode
     * the preflight is forwarded to the native service; otherwise the gateway builds the CORS
     * response itself. Marking the context as preflight first lets process skip its response
     * analytics update.
     */
    private boolean handleCORSPreFlight(GraphQLMessageContext context, ServiceFinderMatch finderMatch, Service service, String incomingOperation ) {
        CORSPreflightHandler handler = new CORSPreflightHandler(service);
        boolean corsRequest = handler.isPreflightRequest(context, incomingOperation);
        if (corsRequest) {
            try {
                context.setPreflightRequest(true);
                handler.validateResourcePath(context, finderMatch);
                if (handler.isTransparentCORSRequest(context)) {
                    LOGGER.debugString("CORS executing in transparent mode");
                    handler.sendPreflightRequestToNative(context);
                } else {
                    handler.setCORSResponse(context);
                }
            } catch (Exception ex) {
                LOGGER.debugString("Exception while processing preflight request " + ex.getMessage());
                setFaultStack(context, ex);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Keeps only one handler from this class on the stack: any top entry is popped before the new
     * one is pushed, so the second call in processContext replaces rather than stacks.
     */
    private void createAndPushFaultHandler(GraphQLMessageContext context, Service service) {
        PGMediatorFaultHandler faultHandler = createFaultHandler(service, context);
        if (!context.getFaultStack().isEmpty()) {
            context.getFaultStack().pop(); // pop out the old fault handler. 
        }
        context.pushFaultHandler(faultHandler);
        
    }
    
    /**
     * Pops the top fault handler and lets it build the error response in the context, with the
     * logging stage set to responseFaultProcessing only while it runs. It then adds CORS error
     * headers, an analytics error event and the filters' outgoing-fault hooks. With a null or
     * empty stack no handler runs, but the remaining steps still do.
     */
    private void setFaultStack(final GraphQLMessageContext context, final Exception e) {
        LOGGER.info("0101.0018", new Object[]{e.getMessage()});
        if (context.getFaultStack() != null) {
            boolean faultStackEmpty = context.getFaultStack().isEmpty();
            
            LoggerState state = LoggingContextSupplier.getInstance().getStateForCurrentThread();
            if (state != null) {
                state.setStageKey("responseFaultProcessing");
            }
            
            if (!faultStackEmpty) {
                context.getFaultStack().pop().handleFault(context, e);
            }
            
            if (state != null) {
                state.setStageKey(null);
            }            
        }
        
        CORSPreflightHandler corsPreflightHandler = new CORSPreflightHandler(context);
        corsPreflightHandler.setCORSResponseForError();
        context.getAnalyticsMgr().updateErrorEvent(context, e);
        FilterProcessorFactory.getFilterProcessors().forEach(filterProcessor -> filterProcessor.handleOutgoingFault(context));
    }

    /**
     * Builds a sequence whose last mediator is always PGHttpExceptionMediator. When the service
     * has a fault sequence for this invocation, that sequence's Synapse mediators run first. A
     * null service, or no fault sequence, gives the exception mediator alone.
     */
    protected PGMediatorFaultHandler createFaultHandler(final Service service, final MessageContext ctx) {
        PGMediatorFaultHandler faultHandler;
        if (service != null && service.getFaultsequenceForCurrentInvoke(ctx) != null) {
            SequenceMediator faultSeq = new SequenceMediator();            
            IPolicySequence faultSequence = service.getFaultsequenceForCurrentInvoke(ctx);
            if (faultSequence.getAsSynapseMediators() != null) {
                faultSeq.addAll(faultSequence.getAsSynapseMediators());
            }
            faultSeq.addChild(new PGHttpExceptionMediator());
            faultHandler = new PGMediatorFaultHandler(faultSeq);
        } else {
            LOGGER.debugString(()-> "createFaultHandler(): Adding Gateway fault handlers for the virtual service: " + VersioningUtils.getServiceNameWithVersion(service));
            SequenceMediator med = new SequenceMediator();
            med.addChild(new PGHttpExceptionMediator());
            faultHandler = new PGMediatorFaultHandler(med);
        }
        return faultHandler;
    }

    /**
     * Before the lookup, the resolver passes itself to the inherited checkCacheReliable for the
     * API_MANAGER notifier. Its solveCacheOutOfSync callback asks the manager to resolve its
     * cache, so a resync happens ahead of locateService.
     */
    private Service getService(final ServiceFinderMatch finderMatch) {

        final APIManager mgr = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");

        APIOutOfSyncResolver resolver = new APIOutOfSyncResolver(mgr);
        resolver.check();

        return locateService(mgr, finderMatch);
    }

    /**
     * Records 404 as the HTTP status property before throwing, so getStatusCode reports 404 when
     * the fault response is written.
     */
    private void checkServiceExists(Service service, MessageContext message) {
        if (service == null) {
            message.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, HttpStatus.SC_NOT_FOUND);
            throw new NotFoundException("Service not found");
        }
    }
    
    /**
     * Returns null when the match has no service key; otherwise the manager is queried with the
     * GRAPHQL service type.
     */
    private Service locateService(final APIManager mgr, final ServiceFinderMatch finderMatch) {
        final String serviceKey = finderMatch.getServiceKey();
        LOGGER.debugString(()-> "locateService(): serviceKey : " + serviceKey);
        if (serviceKey == null) {
            return null;
        }
        final Service service = mgr.getService(serviceKey,  ServiceType.GRAPHQL);
        final String serviceName = (service == null) ? "null" : service.getApiName();
        LOGGER.debugString(()-> "locateService(): service : " + serviceName);
        return service;
    }


    /**
     * Runs the in sequence and, only if it reports success, the out sequence; a false from either
     * becomes a PGException handled by the fault stack. Results are copied into separate locals
     * because success is reassigned, and the trace lambdas need effectively final values.
     */
    private void mediate(final Service service, GraphQLMessageContext context) {
        try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(GraphQLHTTPHandler.class
                .getSimpleName())) {
            IPolicySequence insequenceForCurrentInvoke = service.getInsequenceForCurrentInvoke(context);
            boolean success = insequenceForCurrentInvoke.mediate(context);
            boolean insequenceResult = success;
            tracer.output("insequence", () -> insequenceResult);
            if (success) {
                success = service.getOutsequenceForCurrentInvoke(context).mediate(context);
                boolean outsequenceResult = success;
                tracer.output("outsequence", () -> outsequenceResult);
            }
            if (!success) {
                throw new PGException(MediatorHttpHandler.class, "0101.0002", new Object[0]);
            }
        }
    }
    
    /**
     * Order matters: headers are copied before the body is written, so the Content-Encoding and
     * Content-Length set by writeBody override what the context carried.
     */
    private void updateResponse(GraphQLMessageContext message) {
        LOGGER.debugString(()-> "updateResponse():  prop_status_code = " + message.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) + ", prop_status_message: " + message.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
        HTTPResponse response = (HTTPResponse) message.getHttpResponse();
        writeHttpResponseCodeAndStatusMessage(message, response);
        writeHttpHeaders(message, response);
        writeHttpBody(message, response);
    }
    
    /**
     * Only statuses of 300 or above are written, taken from either the context return code or the
     * status property. For example, a property of 404 with no status message gives 404 with
     * HttpStatus's text for 404; below 300 the response line is left untouched.
     */
    private void writeHttpResponseCodeAndStatusMessage(GraphQLMessageContext message, HTTPResponse response) {
        Integer mcHttpStatusCode = (Integer) message.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
        if (message.getHttpReturnCode() >= HttpStatus.SC_MULTIPLE_CHOICES ||
            (mcHttpStatusCode != null && mcHttpStatusCode >= HttpStatus.SC_MULTIPLE_CHOICES )) {
            int statusCode = getStatusCode(message);
            String statusMessage = getStatusMessage(message, statusCode);
            response.getHeader().setResponse(statusCode, statusMessage);
        }
    }

    /**
     * A message set in the status message property wins over the standard reason phrase.
     */
    private String getStatusMessage(GraphQLMessageContext message, int statusCode) {
        Object mcHTTPStatusMessage = message.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE);
        String statusMessage;
        if (mcHTTPStatusMessage == null) {
            statusMessage = HttpStatus.getStatusText(statusCode);
        } else {
            statusMessage = (String) mcHTTPStatusMessage;
        }
        return statusMessage;
    }

    /**
     * Non-preemptive authentication forces 401 regardless of the property; otherwise the status
     * property is used, defaulting to 200 when absent.
     */
    private int getStatusCode(GraphQLMessageContext message) {
        MessageContextUtils.ContextWrapper contextWrapper = new MessageContextUtils.ContextWrapper(message);
        if (AuthHelper.isNonPrempScenario(contextWrapper)) {
            return HttpStatus.SC_UNAUTHORIZED;
        }

        int value = HttpStatus.SC_OK;
        if (message.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) != null) {
            value = (Integer) message.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
        }

        return value;
    }
    
    /**
     * Context headers are filtered and set with setField, which replaces existing values. Cookies
     * use addField, so each stored cookie becomes its own Set-Cookie line.
     */
    private void writeHttpHeaders(MessageContext message, HTTPResponse response) {
        Map<String, String> httpHeaders = RuntimeHttpUtils.getResponseHeaders(message);
        removeUnnecessaryHeaders(httpHeaders);
        for (final Map.Entry<String, String> pair : httpHeaders.entrySet()) {
            response.getHeader().setField(pair.getKey(), pair.getValue());
        }
        @SuppressWarnings("unchecked")
        final List<String> setCookieList = (List<String>) message.getProperty("SET_COOKIES_HEADERS");
        if (setCookieList != null) {
            for (String cookie : setCookieList) {
                // ssnid cookies are only forwarded when their removal is disabled
                if (!cookie.startsWith("ssnid=")) {
                    response.getHeader().addField("Set-Cookie", cookie);
                } else {
                    boolean removeSSNID = BaseUtils.isRemoveSSNID();
                    if (!removeSSNID) {
                        response.getHeader().addField("Set-Cookie", cookie);
                    }
                }
            }
        }
    }
    
    /**
     * Content-Length is removed because writeBody sets it from the bytes it actually writes, and
     * omits it for chunked responses.
     */
    private void removeUnnecessaryHeaders( Map<String, String> httpHeaders ) {
        RuntimeHttpUtils.removeUnNecessaryTransportHeaders(httpHeaders);
        RuntimeHttpUtils.removeHeader(httpHeaders, "Connection");
        RuntimeHttpUtils.removeHeader(httpHeaders, "Server");
        RuntimeHttpUtils.removeHeader(httpHeaders, "Date");
        RuntimeHttpUtils.removeHeader(httpHeaders, "Content-Length");
    }
    
    
    /**
     * A streamed HttpInputStream body is copied through as is, with no gzip handling and no
     * Content-Length. Other content goes through writeBody only when it is non-empty. An
     * IOException turns the response into a 500 with the exception's message as status text.
     */
    private void writeHttpBody(GraphQLMessageContext message, HTTPResponse response) {
        try {
            IContent content = message.getResponseContent();
            if (content != null && content.getContent() != null && content.getContent() instanceof HttpInputStream) {
                HttpInputStream inputStream = (HttpInputStream) message.getResponseContent().getContent();
                writeStreamToOutput(inputStream, response.getOutputStream());
            } else {
                byte[] body = getBodyFromMessageContext(message);
                if (body != null && body.length > 0) {
                    writeBody(message, response, body);
                }
            }
        } catch (IOException ex) {
            LOGGER.error("0101.0017", new Object[]{ex.getLocalizedMessage(), LOG_RES.getExceptionAsString(ex)});
            response.getHeader().setResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, ex.getLocalizedMessage());
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1. An EOFException from the stream is also
     * taken as the end, and zero-length reads simply loop.
     */
    private void writeStreamToOutput(InputStream inputStream, OutputStream outputStream) throws IOException {
        int length = 0;
        byte[] tempInput = new byte[8192];
        while (length != -1) {
            try {
                length = inputStream.read(tempInput);
            } catch (EOFException e) {
                length = -1;
            }

            if (length > 0) {
                outputStream.write(tempInput, 0, length);
            }
        }
    }
    
    
    /**
     * Returns null when there is neither exception text nor byte-array content; the caller then
     * writes no body.
     */
    private byte[] getBodyFromMessageContext(GraphQLMessageContext message) {
        byte[] body = null;

        // error text stored in a property takes precedence over the response content
        String text = (String) message.getProperty("exception.message.text");
        if (text != null) {
            // convert to bytes using UTF-8 charset
            body = text.getBytes(StandardCharsets.UTF_8);
        } else if (message.getResponseContent() != null && message.getResponseContent().getContent() != null && message.getResponseContent().getContent() instanceof byte[]) {
            body = (byte[]) message.getResponseContent().getContent();
        }

        return body;
    }
    
    /**
     * Example: a 1000-byte body with Accept-Encoding "gzip, deflate" and no Content-Encoding in
     * the response headers is gzipped, and Content-Length becomes the compressed size. With no
     * Accept-Encoding and a gzip Content-Encoding, the body is inflated and the encoding header
     * cleared.
     */
    private void writeBody(MessageContext message, HTTPResponse response, byte[] body) throws IOException {
        Map<String, String> responseHttpHeaders = RuntimeHttpUtils.getResponseHeaders(message);
        int length;

        if (gzipResponse(message, responseHttpHeaders)) {
            byte[] compressed = GZipUtil.gzip(body);
            response.write(compressed);
            response.getHeader().setField("Content-Encoding", "gzip");
            length = compressed.length;
        } else if (gunzipResponse(message, responseHttpHeaders)) {
            byte[] uncompressed = GZipUtil.gunzip(body);
            response.write(uncompressed);
            response.getHeader().clearField("Content-Encoding");
            length = uncompressed.length;
        } else {
            response.write(body);
            length = body.length;
        }
        
        // Chunked responses get no Content-Length.
        if (!RuntimeHttpUtils.isChunkedResponse(message)) {
            response.getHeader().setField("Content-Length", Integer.toString(length));
        }
    }
    
    /**
     * Compresses only when the client accepts gzip and the response carries no Content-Encoding at
     * all.
     */
    private boolean gzipResponse(MessageContext message, Map<String, String> responseHttpHeaders) {
        String acceptEncoding = determineAcceptHeaderValue(message);
        String contentEncoding = RuntimeHttpUtils.getHeaderValue(responseHttpHeaders, "Content-Encoding", "");
        return acceptEncoding.contains("gzip") && StringUtils.isEmpty(contentEncoding);
    }

    /**
     * Inflates only when the client sent no Accept-Encoding and the response is gzip encoded. A
     * client accepting only deflate gets a gzip body unchanged, since neither test passes.
     */
    private boolean gunzipResponse(MessageContext message, Map<String, String> responseHttpHeaders) {
        String acceptEncoding = determineAcceptHeaderValue(message);
        String contentEncoding = RuntimeHttpUtils.getHeaderValue(responseHttpHeaders, "Content-Encoding", "");
        return StringUtils.isEmpty(acceptEncoding) && contentEncoding.contains("gzip");
    }

    /**
     * Reads Accept-Encoding from the incoming transport headers, giving an empty string when it is
     * absent.
     */
    private String determineAcceptHeaderValue(MessageContext synCtx) {
        @SuppressWarnings("unchecked")
        final Map<String, String> httpHeaders = (Map<String, String>) synCtx.getProperty("incoming.transport.headers");
        return RuntimeHttpUtils.getHeaderValue(httpHeaders, "Accept-Encoding", "");
    }

    public void setDirective(String directive) {
        this.directive = directive;
    }

    public String getDirective() {
        return directive;
    }
    
    /**
     * Ties the API manager cache check to a lookup; the base class decides whether
     * solveCacheOutOfSync is called.
     */
    private static class APIOutOfSyncResolver extends AbstractNotificationResolver{

        private final APIManager mgr;

        APIOutOfSyncResolver(final APIManager mgr) {
            this.mgr = mgr;
        }

        public void check(){
            checkCacheReliable(NotifierType.API_MANAGER, this);
        }

        @Override
        public void solveCacheOutOfSync() {
            mgr.resolveAPIManagerCache();
        }
    }
    
    private GraphQLMessageContextFactory messageContextFactory;

    public void setMessageContextFactory(GraphQLMessageContextFactory messageContextFactory) {
        this.messageContextFactory = messageContextFactory;
    }
    
    /**
     * Fetched from the bean config on first use and then cached; a factory set through
     * setMessageContextFactory is used without that lookup.
     */
    public GraphQLMessageContextFactory getMessageContextFactory() {
        if (messageContextFactory == null) {
            messageContextFactory = (GraphQLMessageContextFactory) BeanConfigUtil.getInstance().getBean("graphqlMessageContextFactory");
        }
        return messageContextFactory;
    }
}
