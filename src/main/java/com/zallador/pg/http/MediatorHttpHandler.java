/*
 * Serves gateway REST requests that arrive either as a server HTTP request (ProtocolState) or as a
 * JMS message, and writes a response for each. Both entry points build a RestMessageContext
 * through a lazily created factory and pass it to processContext. processContext finds the target
 * service and either runs an internal service directly or validates the resource, answers CORS
 * preflights, runs the bulkhead, and mediates the in and out policy sequences. Failures go to
 * setFaultStack, which pops and runs the fault handler that processContext pushed earlier. In each
 * entry point's finally block, analytics, tracing and metrics are updated, the bulkhead in-flight
 * count is decremented, the response is written to the HTTP response or sent to the JMS reply
 * destination, and thread-local logging and invoke-event state is cleared.
 */
package com.zallador.pg.http;

import com.zallador.apigateway.api.DefaultSupplierContext;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.ParserTypes;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.microgateway.GatewayDetails;
import com.zallador.apigateway.api.model.protocol.HttpMessage;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.core.cluster.AbstractNotificationResolver;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.core.tracer.sources.ServerLogSource;
import com.zallador.apigateway.is.util.FreeForeverUtils;
import com.zallador.apigateway.runtime.provider.service.internal.InternalService;
import com.zallador.apigateway.runtime.provider.service.internal.InternalServiceManager;
import com.zallador.apigateway.runtime.provider.service.internal.JSONRequest;
import com.zallador.apigateway.runtime.provider.service.internal.JSONResponse;
import com.zallador.apigateway.runtime.provider.service.internal.VoidRequest;
import com.zallador.apigateway.runtime.provider.service.rest.RestService;
import com.zallador.apigateway.runtime.tracer.TraceSource;
import com.zallador.pg.APIGatewayFilterProcessorDataProviderIS;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IAnalyticsManager;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.cors.CORSPreflightHandler;
import com.zallador.pg.dispatch.ResourceFinderMatch;
import com.zallador.pg.dispatch.RestResourceFinder;
import com.zallador.pg.dispatch.RestServiceFinder;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.exceptions.APIGatewayFilterProcessorException;
import com.zallador.pg.exceptions.FreeForeverProcessorException;
import com.zallador.pg.exceptions.InvalidRequestException;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.filter.APIGatewayFilterProcessorData;
import com.zallador.pg.filter.APIGatewayFilterProcessorDataProvider;
import com.zallador.pg.filter.FilterProcessorFactory;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.jms.IMediatorHttpHandler;
import com.zallador.pg.jms.JMSMessageHandler;
import com.zallador.pg.logging.LoggerState;
import com.zallador.pg.logging.LoggingContextSupplier;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.PGHttpExceptionMediator;
import com.zallador.pg.mediators.PGMediatorFaultHandler;
import com.zallador.pg.mediators.enforce.InternalServiceAppFinder;
import com.zallador.pg.mediators.mashup.MashupAggregatorMediator;
import com.zallador.pg.mediators.mashup.MashupCompositeMediator;
import com.zallador.pg.mediators.mashup.MashupSendMediator;
import com.zallador.pg.mediators.utils.MessageContextRestReader;
import com.zallador.pg.mediators.utils.MessageContextRestWriter;
import com.zallador.pg.metering.MeteringReporter;
import com.zallador.pg.metrics.APIMetricsUtils;
import com.zallador.pg.metrics.MetricsCounter;
import com.zallador.pg.pgmen.PgMenHandlerHelper;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.cache.result.ResultCacheManager;
import com.zallador.pg.policy.IBulkheadProcessor;
import com.zallador.pg.policy.IPolicySequence;
import com.zallador.pg.protocol.ProtocolConvertorFactory;
import com.zallador.pg.protocol.RestToJMSProtocolConvertor;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.Service;
import com.zallador.pg.tracer.GatewayTracerSession;
import com.zallador.pg.util.AuthHelper;
import com.zallador.pg.util.GZipUtil;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.zallador.pg.utils.Utils;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.base.SequenceMediator;

/**
 * Instance state is the directive, the cached message-context factory and the metrics counter, so
 * every request handled by one instance shares them; per-request data lives only on the
 * RestMessageContext and in thread locals.
 */
public class MediatorHttpHandler implements HTTPHandler, IMediatorHttpHandler {

    /**
     * Logging is under the transport-listener facility; LOG_RES is also used in writeHttpBody to
     * render a caught exception's stack as text.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(MediatorHttpHandler.class, ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);
    private static final PGLogger logger = LOG_RES.logger();
    /**
     * Holds one of "gateway", "mediator" or "ws" (or null), which initializeMessageContextFactory
     * uses to choose how the factory and its service finder are built. The JMS entry point always
     * forces "gateway", and the HTTP entry point stops early for "mediator" unless the redirect
     * property is on.
     */
    private String directive;
    /**
     * Either injected through setMessageContextFactory or built on first use by
     * getMessageContextFactory. Once set, it is reused for every later request on this instance.
     */
    private RestMessageContextFactory messageContextFactory;
    /**
     * Started at the top of both process methods and applied in their finally blocks with the
     * final status code.
     */
    private MetricsCounter metricsCounter = new MetricsCounter();
    /**
     * Maps upper-case HTTP method names to numeric request types. The JMS path uses it to turn its
     * METHOD_TYPE property into the same kind of number that the HTTP path reads from the request
     * header. processContext then uses that number as an index into HttpHeader.reqStrType.
     */
    private static HashMap<String, Integer> HTTPMethodsMap = new HashMap<String, Integer>();

    static {
        // These numbers are also compared directly in setDefaultContentTypeIfNotPresent, where 0,
        // 1, 2 and 6 are GET, PUT, POST and DELETE.
        HTTPMethodsMap.put("GET", 0);
        HTTPMethodsMap.put("PUT", 1);
        HTTPMethodsMap.put("POST", 2);
        HTTPMethodsMap.put("HEAD", 3);
        HTTPMethodsMap.put("CONNECT", 4);
        HTTPMethodsMap.put("OPTIONS", 5);
        HTTPMethodsMap.put("DELETE", 6);
        HTTPMethodsMap.put("TRACE", 7);
        HTTPMethodsMap.put("PATCH", 8);
    }
    
    /**
     * The bulkhead processor is looked up from the bean provider by its simple interface name on
     * every call instead of being cached in a field.
     */
    private IBulkheadProcessor getBulkheadProcessor() {
        return (IBulkheadProcessor) ConfigProvider.getInstance().getBeanProvider().getBean(IBulkheadProcessor.class.getSimpleName());
    }

    /**
     * Leaves directive null. initializeMessageContextFactory matches no branch for null, so a
     * factory then exists only if setMessageContextFactory supplied one.
     */
    public MediatorHttpHandler() {
    }

    /**
     * Fixes the directive that selects the service-finder mode used by this handler.
     */
    public MediatorHttpHandler(String directive) {
        this.directive = directive;
    }

    /**
     * JMS entry point. It builds the context from the message and its string properties, runs
     * processContext, and in finally sends the response to the message's reply-to destination. It
     * returns true in every path that does not throw.
     */
    @Override
    public boolean process(Message message, HashMap<String, String> properties) throws IOException, AccessException {
        metricsCounter.startMetrics();
        // Forcing "gateway" before the factory lookup means that a factory created here is the
        // shared "restMessageContextFactory" bean rather than a mediator or ws factory with its
        // own finder.
        setDirective("gateway");
        final RestMessageContextFactory factory = getMessageContextFactory();
        RestMessageContext context = null;
        LoggingContextSupplier loggingContextSupplier = LoggingContextSupplier.getInstance();
        //Getting the JMS connection alias value
        String connectionALias = properties.get("CONNECTION_ALIAS");

        // The session and tracer are closed by try-with-resources after the finally block below
        // has written the tracer response.
        try (GatewayTracerSession session = new GatewayTracerSession(Arrays.asList(new TraceSource[]{new ServerLogSource()}));
                GatewayTracer.RequestResponseTracer tracer = new GatewayTracer.RequestResponseTracer("clientRequestResponse")) {
            try {
                context = factory.createInstance(message, properties);
                // The correlation id comes from the context, so it can only be set once
                // createInstance has succeeded.
                session.setCorrelationID(PGUuidStringGenerator.getCorrelationIDFromMsgCntx(context));
                // METHOD_TYPE is upper-cased before the lookup, so "post" becomes "POST" and maps
                // to 2.
                int requestType = HTTPMethodsMap.get(StringUtils.upperCase(properties.get("METHOD_TYPE")));
                // A null result from processContext is treated as handled and reported as true.
                Boolean result = processContext(requestType, context, loggingContextSupplier, session);
                if (null == result) {
                    return true;
                }
                return result;
            } catch (final Exception e) {
                setFaultStack(context, e);
            } catch (final Throwable e) {
                // Non-Exception throwables are wrapped in a plain Exception that keeps only their
                // message, so setFaultStack can handle them.
                setFaultStack(context, new Exception(e.getMessage()));
            } finally {
                // The context is null when createInstance failed. In that case no reply is sent
                // and no bulkhead, analytics or metrics updates are made; only the thread-local
                // cleanup below runs.
                if (context != null) {
                    getBulkheadProcessor().decrementInFlightCount(context.getService(), context);
                    // Update the analytics manager with the end of request event (if available)
                    if (!context.isPreflightRequest()) {
                        context.getAnalyticsMgr().updateResponseEvent(context);
                    }
                    // The reply message is built before the reply-to check, so it is converted
                    // even when there is no destination to send it to.
                    Message jmsMessage = convertResponseToMessage(context, connectionALias);
                    try {
                        // sending response back message to reply Q.
                        Destination jmsReplyTo = message.getJMSReplyTo();
                        // A reply is sent only when the incoming message named a reply-to
                        // destination. It is sent persistently, at default priority and with the
                        // default time-to-live, which in JMS means no expiry.
                        if (jmsReplyTo != null) {
                            JMSMessageHandler.getInstance().sendMessage(jmsMessage, connectionALias, jmsReplyTo,
                                    DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
                        }
                    } catch (JMSException e) {
                        // Send failures are logged as warnings only; the method still returns
                        // true.
                        logger.warnString(e.getMessage());
                    }
                    setTracerResponse(tracer, context);
                    // Metrics
                    metricsCounter.applyMetrics(context, getStatusCode(context));
                }
                // Cleanup runs even without a context, so a pooled thread does not carry this
                // request's logging context or invoke event into the next one.
                loggingContextSupplier.clearContextForCurrentThread();
                // Clear the reference for thread local variable
                ServiceInvokeEventHolder.removeCurrentServiceInvokeEvent();
            }
            // Reached after a caught exception. The fault handler has already written the error
            // into the context, and finally has sent it.
            return true;
        }
    }

    /**
     * HTTP entry point. It runs the incoming filter processors, applies the directive and port
     * checks, reports metering, then builds and processes the context. In finally it writes the
     * status, headers and body to the server response.
     */
    @Override
    public boolean process(ProtocolState state) throws IOException, AccessException {
        metricsCounter.startMetrics();
        try (GatewayTracerSession session = new GatewayTracerSession(Arrays.asList(new TraceSource[]{new ServerLogSource()}));
                GatewayTracer.RequestResponseTracer tracer = new GatewayTracer.RequestResponseTracer("clientRequestResponse")) {
            try {

                // A single provider wraps the protocol state. Each filter processor receives its
                // own data object built around it.
                APIGatewayFilterProcessorDataProvider apiGatewayFilterProcessorDataProvider = new APIGatewayFilterProcessorDataProviderIS(state);

                // Processors run in list order. The first one that throws stops the rest, and the
                // request goes no further than the catch blocks below.
                FilterProcessorFactory.getFilterProcessors().stream().forEach(filterProcessor -> filterProcessor.handleIncoming(new APIGatewayFilterProcessorData(apiGatewayFilterProcessorDataProvider)));
            } catch (APIGatewayFilterProcessorException e) {
                // A filter rejection becomes a bare 403 without a message context. Any Set-Cookie
                // header already on the response is removed first.
                HTTPResponse response = state.getResponse();
                response.getHeader().clearField("Set-Cookie");
                response.getHeader().setResponse(HttpStatus.SC_FORBIDDEN, HttpStatus.getStatusText(HttpStatus.SC_FORBIDDEN));
                return true;
            } catch (final FreeForeverProcessorException e) {
                // The status code and message carried by the exception are handed to the utility,
                // and its result becomes this method's return value.
                return FreeForeverUtils.handleFreeForeverProcessorException(state.getResponse(), e.getStatusCode(),
                        e.getStatusMessage());
            }
            // For the mediator directive, only continue if the REST service redirect is enabled
            if ("mediator".equals(directive) && !Utils.getPropertyAsBoolean("extended", "apig_rest_service_redirect")) {
                return false;
            }

            // PgMen:Add port access check and invocation count starts
            String listenerKey = state.getInvokeState().getListenerKey();

            // Validate port access of admin-security related port
            PortAccessCheckUtil.validatePortAccessCheck(listenerKey, state.getRequestUrl());

            // Metering counts the invocation before the service is looked up, so requests for
            // unknown services are counted too.
            MeteringReporter.reportInvocation();

            final RestMessageContextFactory factory = getMessageContextFactory();
            RestMessageContext context = null;
            LoggingContextSupplier loggingContextSupplier = LoggingContextSupplier.getInstance();

            try {
                // The finder is given this handler's directive on every request, before the
                // context is built from the protocol state.
                factory.getServiceFinder().setDirective(this.directive);
                context = factory.createInstance(state);
                session.setCorrelationID(PGUuidStringGenerator.getCorrelationIDFromMsgCntx(context));
                // Here the numeric request type comes straight from the parsed request header,
                // where the JMS path uses HTTPMethodsMap.
                Boolean result = processContext(state.getReqHdr().getRequestType(), context, loggingContextSupplier, session);
                if (null == result) {
                    return true;
                }
                return result;
            } catch (final Exception e) {
                // With a context, the fault handler writes the error. Without one, the overload
                // sets a 500 directly on the server response.
                setFaultStack(state, context, e);
            } catch (final Throwable e) {
                // Non-Exception throwables are logged with the request URL, then wrapped so that
                // only their message survives.
                logger.info("0101.0020", new Object[]{state.getRequestUrl()});
                setFaultStack(state, context, new Exception(e.getMessage())); // wrap the exception to Java exception
            } finally {
                if (context != null) {
                    // The inner try/finally makes sure the bulkhead in-flight count is decremented
                    // even when the analytics update, response writing, tracing or metrics throw.
                    try {
                        // Update the analytics manager with the end of request event (if available)
                        if (!context.isPreflightRequest()) {
                            context.getAnalyticsMgr().updateResponseEvent(context);
                        }

                        // The status, headers and body are copied from the context to the server
                        // response in that order; see updateResponse.
                        updateResponse(context);
                        setTracerResponse(tracer, context);
                        metricsCounter.applyMetrics(context, getStatusCode(context));
                    } finally {
                        getBulkheadProcessor().decrementInFlightCount(context.getService(), context);
                    }
                }
                // Logging context and invoke-event thread locals are cleared for every request,
                // including ones that never got a context.
                loggingContextSupplier.clearContextForCurrentThread();
                // PgMen:Clear the reference for thread local variable
                ServiceInvokeEventHolder.removeCurrentServiceInvokeEvent();
            }

            return true;
        }
    }

    /**
     * Records the request side for the current thread's tracer, and does nothing if that tracer is
     * inactive. Each value is given as a supplier, so the tracer, not this method, decides when it
     * is computed.
     */
    private void setTracerRequest(RestMessageContext restMessageContext, String incomingOperation) {

        GatewayTracer tracer = GatewayTracer.instance.get();

        if (!tracer.isActive()) {
            return;
        }

        // Only a Map-typed header property is traced. Cookie values are masked under both "Cookie"
        // and "cookie", because computeIfPresent matches keys exactly.
        tracer.request("headers", () ->
        {
            final Object property = restMessageContext.getProperty("incoming.transport.headers");
            if (property instanceof Map) {
                Map<String, String> headers = HttpUtils.maskUnNecessaryTransportHeadersForSIE((Map<String, String>) property);
                if (headers != null) {
                    headers.computeIfPresent("Cookie", (k, v) -> "********************************");
                    headers.computeIfPresent("Cookie".toLowerCase(), (k, v) -> "********************************");
                }
                return headers;
            }
            return null;
        });

        tracer.request("url", () ->
        {
            // The URL is the address of the context's From endpoint, or null when there is no From
            // endpoint.
            return Optional.ofNullable(restMessageContext.getFrom()).map(epr -> epr.getAddress()).orElse(null);
        });

        tracer.request("method", () ->
        {
            return incomingOperation;
        });

        // path param
        tracer.request("resourcePath", () ->
        {
            return restMessageContext.getResourcePath();
        });

        // query param
        tracer.request("queryParameters", () ->
        {
            // An "APIKey" query parameter is masked; the key match is exact, so other spellings
            // are left unmasked.
            Map<String, String> map = RuntimeHttpUtils.getQueryParametersMap(restMessageContext);
            if (map != null) {
                map.computeIfPresent("APIKey", (k, v) -> "********************************");
            }
            return map;
        });

        IContent requestContent = restMessageContext.getRequestContent();
        // Content parsed as STREAM gets neither payload nor MIME type traced; all other parser
        // types have both recorded as text.
        if (requestContent != null && ParserTypes.STREAM != requestContent.getParserType()) {
            tracer.request("payload", () ->
            {
                return requestContent.getAsString();
            });
            tracer.request("payloadMimeType", () ->
            {
                return requestContent.getContentType();
            });
        }

    }

    /**
     * Records the response side on the given request/response tracer. It returns early when the
     * thread's GatewayTracer is inactive, so nothing is traced for muted sessions.
     */
    private void setTracerResponse(GatewayTracer.RequestResponseTracer tracer, RestMessageContext restMessageContext) {

        if (!GatewayTracer.instance.get().isActive()) {
            return;
        }

        tracer.response("headers", () ->
        {
            // Response headers are filtered by the utility, and Set-Cookie values are masked under
            // both capitalizations.
            Map<String, String> headers = HttpUtils.maskUnNecessaryTransportHeadersForSIE(RuntimeHttpUtils.getResponseHeaders(restMessageContext));
            if (headers != null) {
                headers.computeIfPresent("Set-Cookie", (k, v) -> "********************************");
                headers.computeIfPresent("Set-Cookie".toLowerCase(), (k, v) -> "********************************");
            }
            return headers;
        });

        Integer statusCode = (Integer) restMessageContext.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
        // An unset status is traced as 200; for example, a response whose mediation never set
        // MC_HTTP_STATUS_CODE shows "200".
        if (statusCode == null) {
            statusCode = HttpStatus.SC_OK;
        }
        tracer.statusCode(statusCode.toString());

        // The lambdas below need an effectively final copy of the status code, because statusCode
        // is reassigned above.
        Integer finalStatusCode = statusCode;
        tracer.response("statusCode", () ->
        {
            return finalStatusCode;
        });

        tracer.response("statusMessage", () ->
        {
            return HttpStatus.getStatusText(finalStatusCode);
        });
        // A status message set on the context takes precedence over the standard reason phrase for
        // the code, which is used only as a fallback.
        Object statusMessage = restMessageContext.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE);
        tracer.response("statusMessage", () ->
        {
            return (statusMessage == null) ? HttpStatus.getStatusText(finalStatusCode) : statusMessage;
        });

        IContent responseContent = restMessageContext.getResponseContent();
        // As on the request side, STREAM-parsed responses are not turned into text for tracing.
        if (responseContent != null && ParserTypes.STREAM != responseContent.getParserType()) {
            tracer.response("payload", () ->
            {
                return responseContent.getAsString();
            });
            tracer.response("payloadMimeType", () ->
            {
                return responseContent.getContentType();
            });
        }
    }

    /**
     * Check if strict resource matching turned on under extended properties.
     *
     * @return true if strict resource matching turned on.
     */
    private boolean isStrictResourceMatch() {
        // The "extended" configuration is read on every call, so a change to it takes effect for
        // the next request.
        IConfigurationManager configuration = (IConfigurationManager) ConfigProvider.getInstance().getBeanProvider()
                .getBean("configManager");
        Configuration extendedConfigurations = configuration.getConfiguration("extended");
        boolean strictResourceMatch = false;
        if (extendedConfigurations != null) {
            Map<String, Object> properties = extendedConfigurations.getProperties();
            // The property is stored as a string. Only "true" in any letter case enables strict
            // matching; an absent property parses as false.
            strictResourceMatch = Boolean.parseBoolean((String) properties.get("strictResourceMatching"));
        }
        return strictResourceMatch;
    }

    /**
     * Resolves and runs the service for an already-built context. It returns true when handled
     * (internal service, preflight or normal mediation) and false when an internal service cannot
     * identify the calling application. Missing services, invalid resources and failed mediation
     * are thrown to the caller's fault handling.
     */
    public Boolean processContext(int requestType, RestMessageContext context, LoggingContextSupplier loggingContextSupplier, GatewayTracerSession tracerSession) throws Exception {

        // The wrapper carries the session id and becomes this thread's logging context. Both
        // process methods clear that context in finally.
        MessageContextUtils.ContextWrapper wrapperContext = MessageContextUtils.createContextWrapper(context);
        String sessionId;
        // When no server session is bound to the thread, the property gets a fixed literal instead
        // of a session id.
        if (InvokeState.getCurrentSession() == null) {
            sessionId = "sdfsf";
        } else {
            sessionId = InvokeState.getCurrentSession().getSessionID();
        }
        wrapperContext.setProperty("API-Gateway.Session.ID", sessionId);

        loggingContextSupplier.setContextForCurrentThread(wrapperContext);
        logger.debugString(() -> "process() start");

        // The finder match stored on the context during creation holds the service key and
        // resource path used for both lookup and validation.
        final ServiceFinderMatch finderMatch = (ServiceFinderMatch) context
                .getProperty("client.request.url-parts");
        Service service = getService(finderMatch,
                HttpHeader.reqStrType[requestType]);
        // An unknown service mutes the tracer session, so the 404 that follows from
        // checkServiceExists is not traced.
        if (null == service) {
            tracerSession.muteSession();
        }

        // Pushing a fault handler before anything else that can fail means even a missing service
        // is answered; with a null service, createFaultHandler returns the default
        // exception-mediator sequence.
        createAndPushFaultHandler(context, service);

        // Host-header validation runs before the internal-service branch, so it applies to both
        // kinds of service.
        RuntimeHttpUtils.validateHostHeader(context);
        // Check for internal services
        if (service instanceof InternalService) {
            context.setProperty("isInternalServiceInvoke", "true");
            context.setService(service);
            //PgMen: Create service invoke event.
            final String invokeId = PgMenHandlerHelper.getInvocationId();
            final ServiceInvokeEvent sie = new ServiceInvokeEvent(service.getApiId(), service.getApiVersion(), invokeId);
            ServiceInvokeEventHolder.setCurrentServiceInvokeEvent(sie);

            InternalService internalService = (InternalService) service;
            JSONRequest request = new JSONRequest();
            Class<? extends InternalService.InternalServiceRequest> clazz = internalService.getInputClass();
            IdentityContext identityContext = new InternalServiceAppFinder().identifyApplication(context);
            // Without an identified application, false is returned without writing a response
            // here; the caller returns that false.
            if (identityContext == null) {
                // Check the application based security
                return false;
            }
            // A VoidRequest input class means the service receives null. Otherwise the request
            // body and query parameter values are converted to the declared input class.
            InternalService.InternalServiceRequest isr = clazz == VoidRequest.class
                    ? null
                    : clazz.cast(request.convertContent(context.getRequestContent(), clazz, request.getQueryParameterValuesMap(context)));

            InternalService.InternalServiceResponse response = internalService.executeService(isr, identityContext, DefaultSupplierContext.getInstance());
            JSONResponse res = new JSONResponse();
            context.setResponseContent(res.convetToJson(response));
            setResponseHeadersForInternalService(context);
            return true;
        }

        // A null service leads to a thrown exception with a 404 status on the context, which the
        // fault handler pushed above turns into the error response.
        checkServiceExists(service, context);
        context.setProperty("proxy.name",
                service.getGatewayAPI().getApiName());
        logger.debugString(() -> "process(): " + service);
        context.setService(service);

        // The per-API tracing flag mutes the session, but the API id is still attached to it.
        if (!service.getGatewayAPI().isTracingEnabled()) {
            tracerSession.muteSession();
        }
        tracerSession.setApiId(service.getApiId());

        String incomingOperation = HttpHeader.reqStrType[requestType];
        // A preflight is answered completely inside handleCORSPreFlight, including its errors. It
        // returns before the analytics request event, the bulkhead and mediation.
        if (handleCORSPreFlight(context, finderMatch, service, incomingOperation)) {
            return true;
        }

        // The default Content-Type is added to the transport headers before policies run, so the
        // in-sequence sees it.
        setDefaultContentTypeIfNotPresent(context, requestType);
        //PgMen: Create service invoke event.
        final String invokeId = PgMenHandlerHelper.getInvocationId();
        final ServiceInvokeEvent sie = new ServiceInvokeEvent(service.getApiId(), service.getApiVersion(), invokeId);
        ServiceInvokeEventHolder.setCurrentServiceInvokeEvent(sie);

        GatewayDetails gatewayDetails = GatewayDetails.getInstance();

        // The source gateway is set on the shared GatewayDetails instance for every non-internal
        // request.
        gatewayDetails.setSourceGateway("APIGateway");     // indicate as transaction initiated from API Gateway

        IAnalyticsManager analyticsManager = context.getAnalyticsMgr();
        // When serviceDocumentAdded returns true, validation, the bulkhead and mediation are all
        // skipped, and only the response event below is updated.
        if (!service.serviceDocumentAdded(context, finderMatch, incomingOperation)) {

            try {
                // Any validation failure is rethrown as InvalidRequestException with the same
                // message. The status code that validation left on the context stays in place for
                // the fault handler.
                validateResource(context, finderMatch, service, incomingOperation);
            } catch (Exception e) {
                throw new InvalidRequestException(e.getMessage());
            } finally {
                // Running in finally means the analytics request event and request tracing are
                // recorded even for requests that failed validation. An IOException from them is
                // only logged at debug level.
                try {
                    analyticsManager.createNewRequestEvent(context);
                    setTracerRequest(context, incomingOperation);
                } catch (IOException e) {
                    logger.debugString(() -> "unexpected exception: " + e);
                }
            }
            // Check if the API uses a bulkhead policy and run the bulkhead
            getBulkheadProcessor().runBulkheadMediator(service, context);
            // The handler pushed at the start was built before setService and resource validation.
            // This call swaps it for one built from the context as it now stands; the pop inside
            // keeps the stack at a single handler.
            createAndPushFaultHandler(context, service);
            // Policy rejection is checked after the bulkhead has run and before any policy
            // sequence mediates.
            analyticsManager.checkForRejectionByPolicy(context);
            mediate(service, context);
        }
        analyticsManager.updateResponseEvent(context);
        return true;
    }

    /**
     * Applies the same four-header filter as the other response writers, then sets a JSON
     * Content-Type.
     */
    private void setResponseHeadersForInternalService(RestMessageContext context) {
        Map<String, String> httpHeaders = HttpUtils.getResponseHeaders(context);
        removeUnnecessaryHeaders(httpHeaders);
        httpHeaders.put("Content-Type", "application/json");
    }

    /**
     * Delegates to the service, with a fallback for REST services when strict matching is off and
     * validation failed with 404 or 405. In that case the nearest configured path is found and
     * only the operation is checked. For example, GET on an unmatched sub-path of a REST API falls
     * back to the closest path and checks that "get" is allowed there. Any other failure, or any
     * non-REST service, rethrows the original exception.
     */
    private void validateResource(RestMessageContext context, ServiceFinderMatch finderMatch,
            Service service, String incomingOperation) throws Exception {
        try {
            service.validateResource(context, finderMatch, incomingOperation);
        } catch (Exception e) {
            // The failing validation is expected to have left a status code on the context; that
            // status code decides whether the fallback applies.
            int statusCode = (Integer) context.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
            if (HttpStatus.SC_NOT_FOUND == statusCode
                    || HttpStatus.SC_METHOD_NOT_ALLOWED == statusCode) {
                boolean strictResourceMatch = isStrictResourceMatch();
                // The fallback looks up REST paths; other services keep their own answer.
                if (strictResourceMatch || !(service instanceof RestService)) {
                    throw e;
                } else {
                    Path restPath = findPath(context, finderMatch, service);
                    service.checkOperationExists(context, restPath,
                            incomingOperation.toLowerCase());
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * Normalises the request's resource path, then matches it in the REST service's resource tree.
     * For example, "orders/12/" becomes "/orders/12" before the lookup. With no match, the API's
     * "/" path is used. If that is missing or explicitly disabled, the result is a 404 exception.
     */
    private Path findPath(RestMessageContext context, ServiceFinderMatch finderMatch,
            Service service) throws Exception {
        String resource = finderMatch.getResourcePath(false);
        resource = Utils.removeTrailingSlash(resource);
        resource = Utils.addLeadingSlash(resource);
        ResourceFinderMatch finderResult = RestResourceFinder
                .findResource(resource, ((RestService) service).getResourceTree().getRootNode());
        Path restPath = (Path) finderResult.getMatchedResource();
        if (restPath == null) {
            restPath = ((RestAPI) service.getGatewayAPI().getApiDefinition())
                    .getPath("/");
        }
        // A null enabled flag counts as enabled; only an explicit false rejects the path.
        if (restPath == null || (restPath.getEnabled() != null && !restPath.getEnabled())) {
            throwException(context, HttpStatus.SC_NOT_FOUND,
                    "Resource " + resource + " not found");
        }
        // The context's resource path becomes the matched location, or "/" when the finder reports
        // an empty one.
        context.setResourcePath(StringUtils.isEmpty(finderResult.getMatchedHTTPLocation()) ? "/"
                : finderResult.getMatchedHTTPLocation());
        return restPath;
    }

    // return boolean to indicate that preflight request has been handled and no further action is required.
    private boolean handleCORSPreFlight(RestMessageContext context, ServiceFinderMatch finderMatch,
            Service service, String incomingOperation) {
        // A new handler is built for each request. When the request is not a preflight, nothing on
        // the context is changed and false is returned.
        final CORSPreflightHandler handler = new CORSPreflightHandler(service);
        if (handler.isPreflightRequest(context, incomingOperation)) {
            try {
                // The flag is set first so that both finally blocks skip the analytics response
                // update, even if validation below fails.
                context.setPreflightRequest(true);
                try {
                    handler.validateResourcePath(context, finderMatch);
                } catch (Exception ex) {
                    int statusCode = (Integer) context.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
                    // Outside strict mode a 404 falls back to findPath. If that succeeds, the 404
                    // left on the context is cleared so it does not become the preflight's status.
                    if (HttpStatus.SC_NOT_FOUND == statusCode && !isStrictResourceMatch()) {
                        findPath(context, finderMatch, service);
                        context.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, null);
                    } else {
                        throw ex;
                    }
                }

                // In transparent mode the preflight is forwarded to the native endpoint; otherwise
                // the gateway builds the CORS response itself.
                if (handler.isTransparentCORSRequest(context)) {
                    logger.debugString("CORS executing in transparent mode");
                    handler.sendPreflightRequestToNative(context);
                } else {
                    handler.setCORSResponse(context);
                }
            } catch (final Exception ex) {
                logger.debugString("Exception while processing preflight request " + ex.getMessage());
                // Preflight failures are answered through the fault stack here, as
                // InvalidRequestException, so processContext still returns true.
                setFaultStack(context, new InvalidRequestException(ex.getMessage()));
            }
            return true;
        }
        return false;
    }

    /**
     * Each call pops at most one handler and pushes one, so a stack holding one handler still
     * holds one afterwards, with the top replaced by a handler built for the current service.
     */
    private void createAndPushFaultHandler(RestMessageContext context, Service service) {
        PGMediatorFaultHandler faultHandler = createFaultHandler(service, context);
        if (!context.getFaultStack().isEmpty()) {
            // if the stack is not empty, remove the last added fault handler
            context.getFaultStack().pop();
        }
        context.pushFaultHandler(faultHandler);
    }

    /**
     * As {@link #setFaultStack(RestMessageContext, Exception)}; without a message context there is
     * no fault handler to answer, so the response is a 500.
     */
    private void setFaultStack(ProtocolState state, RestMessageContext context, final Exception e) {
        setFaultStack(context, e);
        // Only when no context exists is the status written directly; otherwise the fault handler
        // run by the overload decides the response.
        if (context == null) {
            state.getResponse().getHeader().setResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, HttpStatus.getStatusText(HttpStatus.SC_INTERNAL_SERVER_ERROR));
        }
    }

    /**
     * Logs the failure, then, if a context exists, marks policy errors, runs the top fault
     * handler, sets CORS headers for the error, records the analytics error event and runs each
     * filter processor's outgoing-fault hook.
     */
    private void setFaultStack(RestMessageContext context, final Exception e) {
        logger.info("0101.0018", new Object[]{e.getMessage()});
        if (context == null) {
            return;
        }
        // The "runtime.policy.error" flag is set as the string "true" only for exceptions the
        // metrics utility classifies as policy errors.
        if (APIMetricsUtils.isToIndicatePolicyError(e)) {
            context.setProperty("runtime.policy.error", Boolean.TRUE.toString());
        }

        if (context.getFaultStack() != null) {
            // The handler is popped, not peeked, so each pushed handler runs at most once for a
            // request.
            boolean faultHandler2Run = !context.getFaultStack().isEmpty();
            LoggerState state = LoggingContextSupplier.getInstance().getStateForCurrentThread();
            // The logging stage is "responseFaultProcessing" while the handler runs and is reset
            // to null afterwards.
            if (state != null)
                state.setStageKey("responseFaultProcessing");

            if (faultHandler2Run)
                context.getFaultStack().pop().handleFault(context, e);

            if (state != null)
                state.setStageKey(null);
        }

        // CORS headers for the error are set even when no fault handler was on the stack.
        final CORSPreflightHandler corsPreflightHandler = new CORSPreflightHandler(context);
        corsPreflightHandler.setCORSResponseForError();
        context.getAnalyticsMgr().updateErrorEvent(context, e);
        FilterProcessorFactory.getFilterProcessors().stream().forEach(filterProcessor -> filterProcessor.handleOutgoingFault(context));
    }

    /**
     * Looked up from BeanConfigUtil; isStrictResourceMatch gets the same "configManager" name
     * through ConfigProvider instead.
     */
    private ConfigurationManager getConfigManager() {
        return (ConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
    }

    /**
     * Adds a Content-Type only when the consumer sent none. POST and PUT get "application/json".
     * GET and DELETE get "application/x-www-form-urlencoded" only when extended
     * "setDefaultContentType" is true. Other methods log a warning. Each addition sets
     * "pg.isContentType.added" to "true".
     */
    private void setDefaultContentTypeIfNotPresent(RestMessageContext context, int requestType) {
        Map<String, String> transportHeaders = (Map<String, String>) MessageContextUtils.getProperty(context, "TRANSPORT_HEADERS");
        String contentTypeFromConsumer = HttpUtils.getHeaderValue(transportHeaders, "Content-Type", null);

        if (contentTypeFromConsumer == null) {
            // 2 = POST, 1 = PUT
            if (requestType == 2 || requestType == 1) {
                transportHeaders.put("Content-Type", "application/json");
                MessageContextUtils.setProperty(context, "pg.isContentType.added", "true");
            // 0 = GET, 6 = DELETE
            } else if (requestType == 0 || requestType == 6) {
                // The property value is converted with toString and Boolean.valueOf, so only
                // "true" in any letter case enables the default.
                Boolean setDefaultContentType = Boolean
                        .valueOf(getConfigManager().getConfiguration("extended").getProperties().get("setDefaultContentType").toString());
                if (setDefaultContentType) {
                    logger.debugString(() -> "Setting default content type -application/x-www-form-urlencoded, for method - "
                            + requestType);
                    transportHeaders.put("Content-Type", "application/x-www-form-urlencoded");
                    MessageContextUtils.setProperty(context, "pg.isContentType.added", "true");
                }
            } else {
                logger.warn("0101.0015");
            }
        }
    }

    /**
     * Builds the fault sequence for a service. The service's per-invoke fault mediators come
     * first, and PGHttpExceptionMediator is always last. With no service or no per-invoke fault
     * sequence, the sequence holds only that mediator.
     */
    protected PGMediatorFaultHandler createFaultHandler(final Service service, final MessageContext ctx) {
        PGMediatorFaultHandler faultHandler = null;
        if (service == null || service.getFaultsequenceForCurrentInvoke(ctx) == null) {
            // The log message is built in a supplier, so the name lookup runs only when debug
            // logging is on.
            logger.debugString(() -> "createFaultHandler(): " + "Adding Gateway fault handlers for the virtual service: "
                    + VersioningUtils.getServiceNameWithVersion(service));
            SequenceMediator med = new SequenceMediator();
            med.addChild(new PGHttpExceptionMediator());
            faultHandler = new PGMediatorFaultHandler(med);
        } else {
            SequenceMediator faultSeq = new SequenceMediator();
            IPolicySequence faultSequence = service.getFaultsequenceForCurrentInvoke(ctx);
            // A fault sequence whose mediator list is null still gets the exception mediator, and
            // nothing else.
            if (faultSequence.getAsSynapseMediators() != null)
                faultSeq.addAll(faultSequence.getAsSynapseMediators());
            faultSeq.addChild(new PGHttpExceptionMediator());
            faultHandler = new PGMediatorFaultHandler(faultSeq);
        }
        return faultHandler;
    }

    /**
     * Before each lookup a new resolver checks whether the API manager's cache is reliable, which
     * can trigger a cache refresh through solveCacheOutOfSync.
     */
    private Service getService(ServiceFinderMatch finderMatch, String methodType) {
        APIManager mgr = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        APIOutOfSyncResolver resolver = new APIOutOfSyncResolver(mgr);
        resolver.check();
        return locateService(mgr, finderMatch, methodType);
    }

    private void checkServiceExists(Service service, MessageContext message) throws Exception {
        if (service == null) {
            throwException(message, HttpStatus.SC_NOT_FOUND,
                    "Service not found: " + message.getProperty("TransportInURL"));
        }
    }

    /**
     * A null service key means an internal service, looked up by finder match and method.
     * Otherwise a REST service is tried first, then an OData service under the same key; null
     * means neither exists.
     */
    private Service locateService(APIManager mgr, ServiceFinderMatch finderMatch, String methodType) {
        String serviceKey = finderMatch.getServiceKey();
        logger.debugString(() -> "locateService(): serviceKey : " + serviceKey);
        Service service = null;
        if (serviceKey == null) {
            service = InternalServiceManager.getInstance().getService(finderMatch, methodType);
        } else {
            service = mgr.getService(serviceKey, ServiceType.REST);
            if (service == null) {
                service = mgr.getService(serviceKey, ServiceType.ODATA);
            }
        }
        // The name is captured as the string "null" so that the deferred log message does not need
        // the service itself.
        final String serviceName = service == null ? "null" : service.getApiName();
        logger.debugString(() -> "locateService(): service : " + serviceName);
        return service;
    }

    /**
     * The status code is set on the context before throwing. validateResource, handleCORSPreFlight
     * and the fault handlers read it back to choose the response.
     */
    private void throwException(MessageContext message, int statusCode,
            String errorMessage)
            throws Exception {
        message.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, statusCode);
        throw new Exception(errorMessage);
    }

    /**
     * Runs the in-sequence. Only if it succeeds are the mashup response copied and the
     * out-sequence run. If either sequence returns false, a PGException with code "0101.0002" is
     * thrown into the caller's fault handling. Each result is recorded as a tracer output.
     */
    private void mediate(Service service, RestMessageContext context)
            throws Exception {
        try( GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(MediatorHttpHandler.class.getSimpleName())) {
            boolean success;
            IPolicySequence insequenceForCurrentInvoke = service.getInsequenceForCurrentInvoke(context);
            // The mashup flag is set on the context before the in-sequence runs.
            setMashupProperty(context, insequenceForCurrentInvoke);
            success = insequenceForCurrentInvoke.mediate(context);
            {
                // The braces scope a final copy of success for each lambda, because success is
                // reassigned between the two sequences.
                boolean finalSuccess = success;
                tracer.output("insequence", () ->
                {
                    return finalSuccess;
                });
            }
            if (success) {
                handleMashupResponse(context);
                success = service.getOutsequenceForCurrentInvoke(context).mediate(context);
                {
                    boolean finalSuccess = success;
                    tracer.output("outsequence", () ->
                    {
                        return finalSuccess;
                    });
                }
            }
            if (!success) {
                throw new PGException(MediatorHttpHandler.class, "0101.0002", new Object[0]);
            }
        }
    }

    /**
     * Sets "mashup.execution" when any in-sequence mediator is a mashup send, aggregator or
     * composite mediator. A null sequence does nothing. Any exception during the check, including
     * a null mediator list, is logged and leaves the flag unset.
     */
    private void setMashupProperty(MessageContext context, IPolicySequence insequenceForCurrentInvoke) {
        if (insequenceForCurrentInvoke == null) {
            return;
        }
        try {
            boolean mashupExecution = insequenceForCurrentInvoke.getAsSynapseMediators().parallelStream().anyMatch(policy -> {
                return policy instanceof MashupSendMediator || policy instanceof MashupAggregatorMediator
                        || policy instanceof MashupCompositeMediator;
            });

            if (mashupExecution) {
                context.setProperty("mashup.execution", true);
            }
        } catch (Exception ex) {
            logger.errorStackTrace("Not able to check the request is for mashup resource. Exception message - " + ex.getMessage(), ex);
        }
    }

    /**
     * Marks the context as a response, then, when mashup variables exist, copies headers, cookies,
     * payload and status from the last mashup invocation's context. That copied result is also
     * handed to the result cache.
     */
    @SuppressWarnings("unchecked")
    private void handleMashupResponse(RestMessageContext context) throws Exception {
        Object responseProperty = context.getProperty("mashup.response.variables");

        Object responseWritten = context.getProperty("mashup_response_written");

        // This runs even when no mashup variables are present, so the out-sequence always sees the
        // context in response mode.
        context.setResponse(true);
        if (responseProperty != null) {

            Map<String, RestMessageContext> map = (Map<String, RestMessageContext>) responseProperty;
            List<Map.Entry<String, RestMessageContext>> entryList = new ArrayList<>(map.entrySet());

            // The copied result is the last entry in the map's iteration order.
            Map.Entry<String, RestMessageContext> lastMessageContext = entryList.get(entryList.size() - 1);
            RestMessageContext lastInvoke = lastMessageContext.getValue();

            MessageContextRestReader restReader = new MessageContextRestReader("responseProcessing", lastInvoke);

            MessageContextRestWriter restWriter = new MessageContextRestWriter("responseProcessing", context);
            restWriter.writeHeaders(restReader.getHeaders());

            restWriter.writeCookies(restReader.getCookies());
            Object payloadObject = null;
            // If a mashup step already wrote the response, the payload is not copied, and the
            // existing response content is what gets cached.
            if (responseWritten == null) {
                String payload = restReader.getPayload();
                // A string payload is preferred; only when it is null is the payload object copied
                // instead.
                if (payload != null) {
                    restWriter.writePayload(payload);
                    payloadObject = payload;
                } else {
                    payloadObject = restReader.getPayloadObject();
                    restWriter.writePayloadObject(payloadObject);
                }
            } else {
                payloadObject = context.getResponseContent().getContent();
            }
            // The cache key, payload-size limit and time-to-live are copied from the main context
            // onto the last invocation, because caching is done against that invocation's context.
            MessageContextUtils.setProperty(lastInvoke, "pg.service.result.cache.key", context.getProperty("pg.service.result.cache.key"));
            MessageContextUtils.setProperty(lastInvoke, "Max_Payload_size", context.getProperty("Max_Payload_size"));
            MessageContextUtils.setProperty(lastInvoke, "ServiceResultCacheElementTimeToLive",
                    context.getProperty("ServiceResultCacheElementTimeToLive"));

            try {
                ResultCacheManager cacheManager = new ResultCacheManager();
                cacheManager.cacheResultIfEnabled(lastInvoke, payloadObject);
            } catch (Exception e) {
                logger.errorStackTrace("Exception occured while caching the Mashup Response", e);
            }

            restWriter.writeStatus(restReader.getStatusCode(), restReader.getStatusMessage());

            context.getAnalyticsMgr().updateNativeRequestEvent(context);
        }

    }

    /**
     * Builds the JMS reply. The body is the error text or byte[] response content, or empty. The
     * header map carries "statusCode", "statusMessage" and the filtered HTTP response headers. The
     * rest-to-jms convertor, given the connection alias, turns that into a JMS message.
     */
    private Message convertResponseToMessage(RestMessageContext message, String connectionAlias) {
        byte[] bodyFromMessageContext = getBodyFromMessageContext(message);
        if (bodyFromMessageContext == null) {
            bodyFromMessageContext = new byte[0];
        }
        // Turns the bytes into a String with the platform default charset, both for this trace log
        // and for the body handed to the convertor below.
        logger.traceString("JMS response::" + new String(bodyFromMessageContext));
        int statusCode = getStatusCode(message);
        String statusMessage = getStatusMessage(message, statusCode);
        Map<String, Object> headers = new HashMap<String, Object>();
        headers.put("statusCode", statusCode);
        headers.put("statusMessage", statusMessage);
        Map<String, String> httpHeaders = HttpUtils.getResponseHeaders(message);
        removeUnnecessaryHeaders(httpHeaders);
        headers.putAll(httpHeaders);
        ProtocolConvertorFactory protocolConvertorFactory = (ProtocolConvertorFactory) BeanConfigUtil.getInstance()
                .getBean("protocolConvertorFactory");
        RestToJMSProtocolConvertor protocolConvertor = protocolConvertorFactory.getConvertor("rest",
                "jms", RestToJMSProtocolConvertor.class);
        // setting the connection alias value 
        protocolConvertor.setConnectionAlias(connectionAlias);
        return protocolConvertor.convert(
                new HttpMessage().withBody(new String(bodyFromMessageContext)).withHeaders(headers));

    }

    /**
     * The status is written first, then headers, then the body. The body step can still set
     * Content-Encoding and Content-Length on top of the copied headers.
     */
    private void updateResponse(RestMessageContext message) {
        logger.debugString(() -> "updateResponse():  prop_status_code = "
                + message.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) + ", prop_status_message: "
                + message.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
        final HTTPResponse response = (HTTPResponse) message
                .getHttpResponse();

        writeHttpResponseCodeAndStatusMessage(message, response);
        writeHttpHeaders(message, response);
        writeHttpBody(message, response);
    }

    /**
     * The server response status is replaced only for errors or redirects (300 and above) from
     * either source. For example, with return code 200 and a status property of 404, it becomes
     * 404 "Not Found"; with 200 and no property, it is left alone.
     */
    private void writeHttpResponseCodeAndStatusMessage(RestMessageContext message, HTTPResponse response) {
        Integer mcHttpStatusCode = (Integer) message.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
        if (message.getHttpReturnCode() >= 300
                || (mcHttpStatusCode != null && mcHttpStatusCode >= 300)) {
            int statusCode = getStatusCode(message);
            String statusMessage = getStatusMessage(message, statusCode);

            response.getHeader().setResponse(statusCode, statusMessage);
        }
    }

    /**
     * An explicit message on the context wins; otherwise the standard reason phrase for the code
     * is used.
     */
    private String getStatusMessage(RestMessageContext message, int statusCode) {
        String statusMessage;
        Object mcHTTPStatusMessage = message.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE);
        if (mcHTTPStatusMessage == null) {
            statusMessage = HttpStatus.getStatusText(statusCode);
        } else {
            statusMessage = (String) mcHTTPStatusMessage;
        }
        return statusMessage;
    }

    /**
     * A non-preemptive authentication case always yields 401. Otherwise the status property is
     * used, or 200 when unset.
     */
    private int getStatusCode(RestMessageContext message) {
        int value = HttpStatus.SC_OK;

        MessageContextUtils.ContextWrapper contextWrapper = new MessageContextUtils.ContextWrapper(message);

        if (AuthHelper.isNonPrempScenario(contextWrapper)) {
            return HttpStatus.SC_UNAUTHORIZED;
        }

        if (message.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) != null) {
            value = (Integer) message.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
        }

        return value;
    }

    @SuppressWarnings("unchecked")
    private void writeHttpHeaders(MessageContext message, HTTPResponse response) {
        Map<String, String> httpHeaders = HttpUtils.getResponseHeaders(message);
        removeUnnecessaryHeaders(httpHeaders);
        for (Map.Entry<String, String> pair : httpHeaders.entrySet()) {
            response.getHeader().setField(pair.getKey(),
                    pair.getValue());
        }

        List<String> setCookieList = (List<String>) message.getProperty("SET_COOKIES_HEADERS");
        if (setCookieList != null) {
            for (String s : setCookieList) {
                // A cookie starting with "ssnid=" is kept only when BaseUtils.isRemoveSSNID is
                // false; all other cookies are always added.
                if (!s.startsWith("ssnid=")) {
                    response.getHeader().addField("Set-Cookie", s);
                } else {
                    boolean removeSSNID = BaseUtils.isRemoveSSNID();
                    if (!removeSSNID) {
                        response.getHeader().addField("Set-Cookie", s);
                    }
                }
            }
        }
    }

    /**
     * Connection, Server, Date and Content-Length are dropped from the given map; writeBody sets
     * Content-Length again from the bytes it actually writes.
     */
    private void removeUnnecessaryHeaders(Map<String, String> httpHeaders) {
        HttpUtils.removeHeader(httpHeaders, "Connection");
        HttpUtils.removeHeader(httpHeaders, "Server");
        HttpUtils.removeHeader(httpHeaders, "Date");
        HttpUtils.removeHeader(httpHeaders, "Content-Length");
    }

    /**
     * A response whose content is an HttpInputStream is copied to the output as is, with no gzip
     * handling and no Content-Length. Otherwise byte content goes through writeBody, and a null or
     * empty body writes nothing. An IOException is logged and turned into a 500 carrying the
     * exception's message.
     */
    private void writeHttpBody(RestMessageContext message, HTTPResponse response) {
        try {
            if (message.getResponseContent() != null && message.getResponseContent().getContent() != null
                    && message.getResponseContent().getContent() instanceof HttpInputStream) {
                HttpInputStream inputStream = (HttpInputStream) message.getResponseContent().getContent();
                writeStreamToOutput(inputStream, response.getOutputStream());
            } else {
                byte[] body = getBodyFromMessageContext(message);
                if (body != null && body.length > 0) {
                    writeBody(message, response, body);
                }
            }
        } catch (IOException ex) {
            logger.error("0101.0017", new Object[]{ex.getLocalizedMessage(), LOG_RES.getExceptionAsString(ex)});
            response.getHeader().setResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, ex.getLocalizedMessage());
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1. An EOFException is treated as end of
     * stream, and zero-length reads are skipped without ending the loop. Neither stream is closed
     * here.
     */
    private void writeStreamToOutput(InputStream inputStream, OutputStream outputStream) throws IOException {
        int length = 0;
        byte tempInput[] = new byte[8 * 1024];
        while (length != -1) {
            try {
                length = inputStream.read(tempInput);
            } catch (EOFException e) {
                // EOF, ignore this exception
                length = -1;
            }

            if (length > 0) {
                outputStream.write(tempInput, 0, length);
            }
        }
    }

    /**
     * Error text under "exception.message.text" takes precedence and is encoded as UTF-8.
     * Otherwise only byte[] content counts, and any other content type gives null.
     */
    private byte[] getBodyFromMessageContext(RestMessageContext message) {
        byte[] body = null;
        String text = (String) message.getProperty("exception.message.text");
        if (text != null) {
            body = text.getBytes(StandardCharsets.UTF_8);
        } else if (message.getResponseContent() != null && message.getResponseContent().getContent() != null
                && message.getResponseContent().getContent() instanceof byte[]) {
            body = (byte[]) message.getResponseContent().getContent();
        }

        return body;
    }

    /**
     * Compresses the body when the client accepts gzip and the response has no Content-Encoding.
     * Decompresses it when the client sent no Accept-Encoding and the response is gzip. Otherwise
     * it writes the body unchanged. For example, with "gzip, deflate" accepted, an unencoded body
     * is sent compressed, with Content-Encoding gzip and Content-Length set to the compressed
     * size.
     */
    private void writeBody(MessageContext message, HTTPResponse response, byte[] body) throws IOException {
        final int length;

        final Map<String, String> responseHttpHeaders = HttpUtils.getResponseHeaders(message);

        if (gzipResponse(message, responseHttpHeaders)) {
            final byte[] compressed = GZipUtil.gzip(body);
            response.write(compressed);
            response.getHeader().setField("Content-Encoding", "gzip");
            length = compressed.length;
        } else if (gunzipResponse(message, responseHttpHeaders)) {
            final byte[] uncompressed = GZipUtil.gunzip(body);
            response.write(uncompressed);
            response.getHeader().clearField("Content-Encoding");
            length = uncompressed.length;
        } else {
            response.write(body);
            length = body.length;
        }

        // Content-Length is set from the bytes actually written, but only for non-chunked
        // responses.
        if (!RuntimeHttpUtils.isChunkedResponse(message)) {
            response.getHeader().setField("Content-Length", Integer.toString(length));
        }
    }

    private boolean gzipResponse(MessageContext message, Map<String, String> responseHttpHeaders) {
        String acceptEncoding = determineIncomingHeaderValue(message, "Accept-Encoding");
        String contentEncoding = HttpUtils.getHeaderValue(responseHttpHeaders, "Content-Encoding", "");

        // This is a substring test, so any Accept-Encoding value containing "gzip" qualifies.
        return acceptEncoding.contains("gzip") &&
                StringUtils.isEmpty(contentEncoding);
    }

    private boolean gunzipResponse(MessageContext message, Map<String, String> responseHttpHeaders) {
        String acceptEncoding = determineIncomingHeaderValue(message, "Accept-Encoding");
        String contentEncoding = HttpUtils.getHeaderValue(responseHttpHeaders, "Content-Encoding", "");

        // An empty value means the header was absent, because the lookup defaults to "".
        return StringUtils.isEmpty(acceptEncoding) && contentEncoding.contains("gzip");
    }

    private String determineIncomingHeaderValue(MessageContext synCtx, String headerName) {

        // The incoming headers come from the context's "incoming.transport.headers" property. A
        // missing header yields "" rather than null, so callers can test it without null checks.
        final Map<String, String> httpHeaders = (Map<String, String>) synCtx.getProperty("incoming.transport.headers");

        return HttpUtils.getHeaderValue(httpHeaders, headerName, "");

    }

    /**
     * Changing the directive does not rebuild an existing factory; it only affects later directive
     * checks and the next lazy initialisation.
     */
    public void setDirective(String directive) {
        this.directive = directive;
    }

    public String getDirective() {
        return this.directive;
    }

    /**
     * An injected factory is used as is, and initializeMessageContextFactory is then never run.
     */
    public void setMessageContextFactory(RestMessageContextFactory messageContextFactory) {
        this.messageContextFactory = messageContextFactory;
    }

    /**
     * "gateway" uses the shared factory bean. "mediator" and "ws" each get a fresh factory whose
     * own finder has that directive but shares the bean's service tree. Any other directive,
     * including null, leaves the factory unchanged.
     */
    private void initializeMessageContextFactory() {
        RestMessageContextFactory beanFactory = (RestMessageContextFactory) BeanConfigUtil
                .getInstance().getBean("restMessageContextFactory");
        if ("gateway".equals(directive)) {
            messageContextFactory = beanFactory;
        } else if ("mediator".equals(directive)) {
            messageContextFactory = new RestMessageContextFactory();
            RestServiceFinder serviceFinder = new RestServiceFinder();
            serviceFinder.setDirective("mediator");
            serviceFinder.setServiceTree(beanFactory.getServiceFinder().getServiceTree());
            messageContextFactory.setServiceFinder(serviceFinder);
        } else if ("ws".equals(directive)) {
            messageContextFactory = new RestMessageContextFactory();
            RestServiceFinder serviceFinder = new RestServiceFinder();
            serviceFinder.setDirective("ws");
            serviceFinder.setServiceTree(beanFactory.getServiceFinder().getServiceTree());
            messageContextFactory.setServiceFinder(serviceFinder);
        }
    }

    /**
     * The factory is created on the first call and reused afterwards.
     */
    public RestMessageContextFactory getMessageContextFactory() {
        if (messageContextFactory == null) {
            initializeMessageContextFactory();
        }
        return messageContextFactory;
    }

    /**
     * check passes this resolver to the inherited checkCacheReliable under the API manager
     * notifier type. The solveCacheOutOfSync override refreshes the API manager's cache.
     */
    static class APIOutOfSyncResolver extends AbstractNotificationResolver {

        private APIManager mgr;

        APIOutOfSyncResolver(APIManager mgr) {
            this.mgr = mgr;
        }

        public void check() {
            checkCacheReliable(NotifierType.API_MANAGER, this);
        }

        @Override
        public void solveCacheOutOfSync() {
            mgr.resolveAPIManagerCache();
        }
    }
}
