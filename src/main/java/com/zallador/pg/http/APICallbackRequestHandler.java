/*
 * Handles HTTP requests that arrive on a callback listener and sends each one on to the client
 * callback URL taken from the request. process() runs the incoming filter processors and builds a
 * REST message context. It then finds the API service, validates the resource, the bulkhead and
 * the callback settings, runs the service out-sequence, and finally runs a straight-through
 * routing policy built for the callback URL. Any failure becomes an exception: helpers first store
 * an HTTP status on the message, and the exception is then handed to the fault handler on top of
 * the message's fault stack. Whenever a message context was created, the finally block writes the
 * status, headers and body from that context to the HTTP response, decrements the bulkhead
 * in-flight count, and clears the thread's logging context and invoke event.
 */
package com.zallador.pg.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.administration.APICallbackSettings;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.cluster.AbstractNotificationResolver;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.core.policy.PolicyUtils;
import com.zallador.apigateway.is.util.FreeForeverUtils;
import com.zallador.pg.APIGatewayFilterProcessorDataProviderIS;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.consumers.utils.IPRange;
import com.zallador.pg.consumers.utils.IPStartStop;
import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.dispatch.RestServiceFinder;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.exceptions.APIGatewayFilterProcessorException;
import com.zallador.pg.exceptions.FreeForeverProcessorException;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.filter.APIGatewayFilterProcessorData;
import com.zallador.pg.filter.APIGatewayFilterProcessorDataProvider;
import com.zallador.pg.filter.FilterProcessorFactory;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.LoggingContextSupplier;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.PGHttpExceptionMediator;
import com.zallador.pg.mediators.PGMediatorFaultHandler;
import com.zallador.pg.pgmen.BasePgMenHandlerHelper;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.policy.IBulkheadProcessor;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IPolicySequence;
import com.zallador.pg.policy.IRuntimePolicyManager;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.Service;
import com.zallador.pg.util.AuthHelper;
import com.zallador.pg.util.GZipUtil;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.zallador.pg.utils.VersioningUtils;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.HTTPHandler;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.net.HttpHeader;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.FaultHandler;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.base.SequenceMediator;

public class APICallbackRequestHandler implements HTTPHandler {

	/**
	 * Shared logging resources under the transport-listener facility; besides the logger, they
	 * render exceptions as strings in writeHttpBody.
	 */
	@SuppressWarnings("resource")
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(APICallbackRequestHandler.class,
			ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);

	private static final PGLogger logger = LOG_RES.logger();

	/**
	 * Message property key under which process() stores the raw request URL; getAPIMethod and
	 * getApplication read it back, so it must be set before either runs.
	 */
	private static String CALLBACK_REQUEST_URL = "callback.requestUrl";
	/**
	 * Exposed through its getter and setter only; the service finder built in
	 * initializeMessageContextFactory uses the literal "callback" directive instead.
	 */
	private String directive;
	/**
	 * Compared case-insensitively with the request's sub-protocol when callback settings demand
	 * HTTPS-only access.
	 */
	private static String HTTPS_TRANSPORT = "https";

	/**
	 * Null until injected through setMessageContextFactory or built lazily by
	 * getMessageContextFactory.
	 */
	private RestMessageContextFactory messageContextFactory;

	/**
	 * Resolved from the bean registry once per handler instance; mediate uses it to turn the
	 * routing PolicyAction into a runnable IPolicy.
	 */
	private IRuntimePolicyManager rpm = ((IRuntimePolicyManager) BeanConfigUtil.getInstance()
			.getBean("runtimePolicyManager"));
	/**
	 * Supplies the "apiCallBackSettings" configuration that validateCallbackSettings checks on
	 * every request.
	 */
	private ConfigurationManager configurationManager = (ConfigurationManager) BeanConfigUtil.getInstance()
			.getBean("configManager");

	/**
	 * Looks up the application whose id getApplication decodes from the request URL.
	 */
	IApplicationManager applicationManager = (IApplicationManager) BeanConfigUtil.getInstance()
			.getBean("applicationManager");

	/**
	 * Fetched from the bean provider on every call, keyed by the interface's simple name;
	 * process() uses it to run the bulkhead mediator and, in its finally block, to decrement the
	 * in-flight count.
	 */
	private IBulkheadProcessor getBulkheadProcessor() {
		return (IBulkheadProcessor) ConfigProvider.getInstance().getBeanProvider()
				.getBean(IBulkheadProcessor.class.getSimpleName());
	}

	public APICallbackRequestHandler(String directive) {
		this.directive = directive;
	}

	/**
	 * A filter processor exception ends the request before any message context exists, so the
	 * finally cleanup further down does not run for it. The FreeForever path returns whatever its
	 * helper yields; the other paths shown return true.
	 */
	@Override
	public boolean process(ProtocolState protocolState) throws IOException, AccessException {
		try {
			// Each filter processor gets its own data wrapper, and all wrappers share one provider
			// built over this protocol state.
			APIGatewayFilterProcessorDataProvider apiGatewayFilterProcessorDataProvider = new APIGatewayFilterProcessorDataProviderIS(
					protocolState);
			FilterProcessorFactory.getFilterProcessors().stream().forEach(filterProcessor -> filterProcessor
					.handleIncoming(new APIGatewayFilterProcessorData(apiGatewayFilterProcessorDataProvider)));
		} catch (APIGatewayFilterProcessorException e) {
			// A filter rejection strips any Set-Cookie header and answers 403 with no body.
			HTTPResponse response = protocolState.getResponse();
			response.getHeader().clearField("Set-Cookie");
			response.getHeader().setResponse(HttpStatus.SC_FORBIDDEN, HttpStatus.getStatusText(HttpStatus.SC_FORBIDDEN));
			return true;
		} catch (FreeForeverProcessorException e) {
			return FreeForeverUtils.handleFreeForeverProcessorException(protocolState.getResponse(), e.getStatusCode(),
					e.getStatusMessage());
		}
		// This local shadows the field; the getter builds the field lazily on first use.
		RestMessageContextFactory messageContextFactory = getMessageContextFactory();
		RestMessageContext message = null;
		LoggingContextSupplier loggingContextSupplier = LoggingContextSupplier.getInstance();
		String portName = protocolState.getInvokeState().getListenerKey();
		// Runs outside the try block, so an exception thrown here skips both the catch blocks and
		// the finally cleanup below.
		PortAccessCheckUtil.validatePortAccessCheck(portName, protocolState.getRequestUrl());
		try {
			// If creation throws, message stays null, and the catch blocks write a bare 500
			// instead of running a fault handler.
			message = messageContextFactory.createInstance(protocolState);
			MessageContextUtils.ContextWrapper contextWrapper = MessageContextUtils.createContextWrapper(message);
			// The wrapper carries the session id and becomes the thread's logging context; the
			// finally block clears that context.
			contextWrapper.setProperty("API-Gateway.Session.ID",
					InvokeState.getCurrentSession().getSessionID());
			loggingContextSupplier.setContextForCurrentThread(contextWrapper);
			logger.debugString(() -> "process() start");
			ServiceFinderMatch finderMatch = (ServiceFinderMatch) message
					.getProperty("client.request.url-parts");
			Service service = getService(finderMatch);
			// Replaces the top of the fault stack instead of stacking on it, so setFaultStack pops
			// exactly this handler. It is pushed before checkServiceExists; a null service gets
			// the default handler, which holds only the exception mediator.
			PGMediatorFaultHandler faultHandler = createFaultHandler(service, message);
			if (!message.getFaultStack().isEmpty()) {
				message.getFaultStack().pop();
			}
			message.pushFaultHandler(faultHandler);
			message.setProperty("isCallbackRequest", true);
			RuntimeHttpUtils.validateHostHeader(message);
			checkServiceExists(service, message);
			message.setProperty("proxy.name", service.getGatewayAPI().getApiName());
			setDefaultContentTypeIfNotPresent(message, protocolState.getReqHdr());
			logger.debugString(() -> "process(): " + service);
			message.setService(service);
			// Turns the numeric request type into the method name; mediate later sends that
			// method, in lower case, to the callback URL.
			String incomingMethod = HttpHeader.reqStrType[protocolState.getReqHdr().getRequestType()];
			String invokeId = BasePgMenHandlerHelper.getInvocationId();
			// The invoke event is thread-bound for this request and marked as a callback; the
			// finally block removes it.
			ServiceInvokeEvent sie = new ServiceInvokeEvent(service.getApiId(), service.getApiVersion(), invokeId);
			ServiceInvokeEventHolder.setCurrentServiceInvokeEvent(sie);
			sie.setCallbackRequest(true);
			String requestUrl = protocolState.getRequestUrl();
			message.setProperty(CALLBACK_REQUEST_URL, requestUrl);
			// Uses the method named in the URL when there is one and falls back to the incoming
			// HTTP method. For example, a URL ending in "/" yields "", so the incoming method is
			// used.
			String methodType = getAPIMethod(message);
			if (methodType == null || "".equals(methodType)) {
				methodType = incomingMethod;
			}
			// When serviceDocumentAdded returns true, the whole validation and routing pipeline is
			// skipped, but the finally block still writes the response.
			if (!service.serviceDocumentAdded(message, finderMatch, methodType)) {
				try {
					service.validateResource(message, finderMatch, methodType);
				} finally {
					// Runs even when validateResource throws, before that exception reaches the
					// catch blocks.
					createNewRequestEvent(message);
				}

				getBulkheadProcessor().runBulkheadMediator(service, message);

				// Rebuilt now that the resource is validated, because the fault sequence is chosen
				// from the context for the current invoke; the new handler again replaces the top
				// of the stack.
				faultHandler = createFaultHandler(service, message);
				if (!message.getFaultStack().isEmpty()) {
					message.getFaultStack().pop();
				}
				message.pushFaultHandler(faultHandler);
				message.getAnalyticsMgr().checkForRejectionByPolicy(message);

				// Callback settings are read from configuration on each request, so a settings
				// change applies to the next request without rebuilding the handler.
				Configuration configuration = configurationManager.getConfiguration("apiCallBackSettings");
				validateCallbackSettings(configuration, message, protocolState);
				// The application is optional; only when the URL names a known one is it recorded
				// on the message and the invoke event.
				Application application = getApplication(message);
				if (application != null) {
					message.setProperty("gateway.identifiedApplication", application);
					sie.setApplicationId(application.getApplicationID());
					sie.setApplicationName(application.getName());
					sie.setApplicationIP(InetAddrUtil.getRemoteAddress(message));
				}
				mediate(service, message, incomingMethod);
			}
		} catch (Exception e) {
			// The message's top fault handler and the analytics error event deal with the failure;
			// returning true still lets the finally block write the response the handler prepared.
			if (message == null) {
				writeFaultWithoutMessage(protocolState, e.getMessage());
			} else {
				setFaultStack(message, e);
			}
			return true;
		} catch (Throwable e) {
			// Any other Throwable is logged with the request URL and wrapped in a plain Exception,
			// which keeps only the original message.
			logger.info("0101.0020", new Object[] { protocolState.getRequestUrl() });
			if (message == null) {
				writeFaultWithoutMessage(protocolState, e.getMessage());
			} else {
				setFaultStack(message, new Exception(e.getMessage()));
			}
			return true;
		} finally {
			if (message != null) {
				try {
					// Preflight requests get no analytics response event, but they still get a
					// written response.
					if (!message.isPreflightRequest()) {
						message.getAnalyticsMgr().updateResponseEvent(message);
					}
					// The in-flight decrement sits in an inner finally, so it runs even if writing
					// the response throws.
					updateResponse(message);
				} finally {
					// decrement InFlightCount
					getBulkheadProcessor().decrementInFlightCount(message.getService(), message);
				}
			}
			// Thread-bound state is cleared on every path so it does not leak into the next
			// request handled on this thread.
			loggingContextSupplier.clearContextForCurrentThread();
			ServiceInvokeEventHolder.removeCurrentServiceInvokeEvent();
		}
		return true;
	}

	/**
	 * An IOException from analytics is logged and swallowed, so it does not abort the request.
	 */
	public void createNewRequestEvent(RestMessageContext message) {
		try {
			message.getAnalyticsMgr().createNewRequestEvent(message);
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * The "configuration" property can take three forms: absent, which yields a
	 * default-constructed settings object; an untyped value such as a map, which Jackson converts;
	 * or an APICallbackSettings instance, which is cast. Checks run in a fixed order and the first
	 * failure throws: denied callback IP gives 400, disabled processing gives 503, a non-HTTPS
	 * request under HTTPS-only gives 400, and a client IP outside the allow list gives 403.
	 */
	public void validateCallbackSettings(Configuration configuration, RestMessageContext message,
			ProtocolState protocolState) throws Exception {
		Object object = configuration.getProperties().get("configuration");
		APICallbackSettings apiCallbackSettings = null;
		if (object == null) {
			apiCallbackSettings = new APICallbackSettings();
		} else if (!(object instanceof APICallbackSettings)) {
			ObjectMapper objectMapper = new ObjectMapper();
			apiCallbackSettings = objectMapper.convertValue(configuration.getProperties().get("configuration"), APICallbackSettings.class);
		} else {
			apiCallbackSettings = (APICallbackSettings) object;
		}

		String callbackURL = CommonUtils.getClientCallBackURL(message);
		LOG_RES.logger().debugString("Client CallBack URL: " + callbackURL);
		if (BaseCommonUtils.isIPDenied(callbackURL)) {
			throwException(message, HttpStatus.SC_BAD_REQUEST, "Callback IP blocked for URL: " + callbackURL);
		}
		if (!apiCallbackSettings.isProcessCallbackRequests()) {
			throwException(message, HttpStatus.SC_SERVICE_UNAVAILABLE,
					"Service unavailable due to process callback set to false");
		}
		if (apiCallbackSettings.isAllowCallBackRequestsHTTPsAccessOnly()
				&& !APICallbackRequestHandler.HTTPS_TRANSPORT.equalsIgnoreCase(protocolState.getSubProtocol())) {
			throwException(message, HttpStatus.SC_BAD_REQUEST, "Protocol must be HTTPS");
		}
		if (!validateIPRange(message, apiCallbackSettings)) {
			throwException(message, HttpStatus.SC_FORBIDDEN, "Not Authorized");
		}
	}

	private boolean validateIPRange(RestMessageContext context, APICallbackSettings apiCallbackSettings) {
		if (apiCallbackSettings == null) {
			return true;
		}
		// So no need for an allowed range
		if (!apiCallbackSettings.isAllowCallbackRequestAccessToAllowedIPs()) {
			return true;
		}
		// So we required an allowed range
		List<String> allowedIPs = apiCallbackSettings.getAllowedIPs();
		// reject as no allowed list defined
		if (allowedIPs == null || allowedIPs.isEmpty()) {
			return false;
		}
		// get the IPAddress
		String clientIP = InetAddrUtil.getRemoteAddress(context);
		long ipAddress = InetAddrUtil.ipToLong(clientIP);

		// loop through looking a match
		for (String allowedIP : allowedIPs) {
			IPStartStop ipStartStop = new IPStartStop();
			ipStartStop.setIpStart(allowedIP);
			ipStartStop.setIpStop(allowedIP);

			if (InetAddrUtil.ipToLong(ipStartStop.getIpStart()) == -1) {
				continue;
			}

			IPRange r = new IPRange(ipStartStop.getIpStart(), ipStartStop.getIpStop());
			if (r.test(ipAddress)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only the top fault handler runs, and it is popped first; a null or empty stack skips that
	 * step. Then the analytics error event is updated and each filter processor's outgoing-fault
	 * hook runs.
	 */
	private void setFaultStack(RestMessageContext message, Exception e) {
		logger.error("0101.0018", new Object[] { e.getMessage() });
		if (message.getFaultStack() != null) {
			boolean faultHandler2Run = !message.getFaultStack().isEmpty();
			if (faultHandler2Run) {
				FaultHandler faultHandler = message.getFaultStack().pop();
				faultHandler.handleFault(message, e);
			}
		}
		message.getAnalyticsMgr().updateErrorEvent(message, e);
		FilterProcessorFactory.getFilterProcessors().stream()
				.forEach(filterProcessor -> filterProcessor.handleOutgoingFault(message));
	}

	/**
	 * Without a message context only the status line can be set: 500 with its standard text; the
	 * error text is logged, not sent.
	 */
	private void writeFaultWithoutMessage(ProtocolState protocolState, String errorMessage) {
		logger.error("0101.0018", new Object[] { errorMessage });
		protocolState.getResponse().getHeader().setResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, HttpStatus.getStatusText(HttpStatus.SC_INTERNAL_SERVER_ERROR));
	}

	/**
	 * Fetches the same configuration bean as the field, from the registry on each call.
	 */
	private ConfigurationManager getConfigManager() {
		return (ConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
	}

	/**
	 * Acts only when the consumer sent no Content-Type. Request-type codes 1 and 2 get
	 * application/json. Codes 0 and 6 get application/x-www-form-urlencoded only if the "extended"
	 * configuration's setDefaultContentType is "true". Other codes log a warning. The transport
	 * header map is changed in place, and the marker property records that a header was added.
	 */
	@SuppressWarnings("unchecked")
	private void setDefaultContentTypeIfNotPresent(RestMessageContext message, HttpHeader httpHeader) {
		Map<String, String> transportHeaders = (Map<String, String>) BaseUtils.getProperty(message,
				"TRANSPORT_HEADERS");
		String contentTypeFromConsumer = RuntimeHttpUtils.getHeaderValue(transportHeaders, "Content-Type", null);
		if (contentTypeFromConsumer == null) {
			int requestType = httpHeader.getRequestType();
			if (requestType == 2 || requestType == 1) {
				transportHeaders.put("Content-Type", "application/json");
				BaseUtils.setProperty(message, "pg.isContentType.added", "true");
			} else if (requestType == 0 || requestType == 6) {
				boolean setDefaultContentType = Boolean.parseBoolean(getConfigManager()
						.getConfiguration("extended").getProperties()
						.get("setDefaultContentType").toString());
				if (setDefaultContentType) {
					logger.debugString(() -> "Setting default content type -application/x-www-form-urlencoded, for method - "
							+ requestType);
					transportHeaders.put("Content-Type", "application/x-www-form-urlencoded");
					BaseUtils.setProperty(message, "pg.isContentType.added", "true");
				}
			} else {
				logger.warn("0101.0015");
			}
		}
	}

	/**
	 * A service fault sequence for the current invoke contributes its Synapse mediators first, and
	 * PGHttpExceptionMediator is always appended last. Without a service or fault sequence, the
	 * sequence holds only that exception mediator.
	 */
	protected PGMediatorFaultHandler createFaultHandler(Service service, MessageContext ctx) {
		PGMediatorFaultHandler faultHandler;
		if ((service != null) && (service.getFaultsequenceForCurrentInvoke(ctx) != null)) {
			SequenceMediator faultSeq = new SequenceMediator();
			IPolicySequence faultSequence = service.getFaultsequenceForCurrentInvoke(ctx);
			if (faultSequence.getAsSynapseMediators() != null) {
				faultSeq.addAll(faultSequence.getAsSynapseMediators());
			}
			faultSeq.addChild(new PGHttpExceptionMediator());
			faultHandler = new PGMediatorFaultHandler(faultSeq);
		} else {
			logger.debugString(() -> "createFaultHandler(): Adding Gateway fault handlers for the virtual service: "
					+ VersioningUtils.getServiceNameWithVersion(service));
			SequenceMediator med = new SequenceMediator();
			med.addChild(new PGHttpExceptionMediator());
			faultHandler = new PGMediatorFaultHandler(med);
		}
		return faultHandler;
	}

	/**
	 * The API manager cache is checked for consistency, and resynced if needed, before each
	 * lookup.
	 */
	private Service getService(ServiceFinderMatch finderMatch) {
		APIManager mgr = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");

		APIOutOfSyncResolver resolver = new APIOutOfSyncResolver(mgr);
		resolver.check();

		return locateService(mgr, finderMatch);
	}

	/**
	 * A null service fails with 404, and the message text names the incoming TransportInURL.
	 */
	private void checkServiceExists(Service service, MessageContext message) throws Exception {
		if (service == null) {
			Object url = message.getProperty("TransportInURL");
			throwException(message, HttpStatus.SC_NOT_FOUND, "Service not found: " + url);
		}
	}

	/**
	 * A null service key skips the lookup and yields null; otherwise the key is looked up as a
	 * REST service.
	 */
	private Service locateService(APIManager mgr, ServiceFinderMatch finderMatch) {
		String serviceKey = finderMatch.getServiceKey();
		logger.debugString(() -> "locateService(): serviceKey : " + serviceKey);
		Service service = serviceKey == null ? null : mgr.getService(serviceKey, ServiceType.REST);
		String serviceName = service == null ? "null" : service.getApiName();
		logger.debugString(() -> "locateService(): service : " + serviceName);
		return service;
	}

	/**
	 * Stores the status code on the message before throwing; writeHttpResponseCodeAndStatusMessage
	 * and getStatusCode later read that property to set the response line. It never returns
	 * normally.
	 */
	private void throwException(MessageContext message, int statusCode, String errorMessage) throws Exception {
		message.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, statusCode);
		throw new Exception(errorMessage);
	}

	/**
	 * The out-sequence runs first, and a false result aborts with PGException. The callback URL
	 * must then be non-blank, or the request fails with 400. The routing policy is built per
	 * request for the decoded callback URL, and the method is set before the policy runs, for
	 * example "POST" becomes "post".
	 */
	private void mediate(Service service, MessageContext context, String incomingMethod) throws Exception {
		// Mediate Outsequence
		boolean success = service.getOutsequenceForCurrentInvoke(context).mediate(context);
		if (!success) {
			throw new PGException(APICallbackRequestHandler.class, "0101.0002", new Object[0]);
		}
		// Mediate StraightThroughService
		String clientCallbackURL = CommonUtils.getClientCallBackURL((RestMessageContext) context);
		if (clientCallbackURL == null || "".equals(clientCallbackURL.trim())) {
			throwException(context, HttpStatus.SC_BAD_REQUEST, "Callback url missing");
		}

		IPolicy routingPolicy = rpm
				.createRuntimePolicyAction(createStraightThroughRouting(clientCallbackURL, service.getApiName()));
		((RestMessageContext) context).setMethodType(incomingMethod.toLowerCase());
		success = routingPolicy.run(context);
		if (!success) {
			throw new PGException(APICallbackRequestHandler.class, "0101.0002", new Object[0]);
		}
	}

	/**
	 * Keeps the text before any "__MethodType__" marker and returns its last path segment.
	 * Example: "/x/cb/post__MethodType__abc" becomes "/x/cb/post", which gives "post"; a URL with
	 * no '/' gives "".
	 */
	private String getAPIMethod(RestMessageContext context) throws Exception {
		String requestURL = (String) context.getProperty(CALLBACK_REQUEST_URL);
		int index = requestURL.indexOf("__MethodType__");
		if (index > -1) {
			requestURL = requestURL.substring(0, index);
		}
		index = requestURL.lastIndexOf('/');
		if (index < 0) {
			return "";
		}
		return requestURL.substring(index + 1);
	}

	/**
	 * The id's index is 3 plus the number of pieces split from the resource path. Example: URL
	 * "/a/b/c/orders/app1" splits into 6 pieces and resource path "/orders" into 2, so index 5
	 * gives "app1". A URL with too few segments yields no application. The id is URL-decoded with
	 * the gateway charset.
	 */
	private Application getApplication(RestMessageContext context) throws Exception {
		String requestURL = (String) context.getProperty(CALLBACK_REQUEST_URL);
		String[] paths = requestURL.split("/");
		String[] resourcePaths = context.getResourcePath().split("/");
		// the application id is the path segment that follows the resource path
		if (paths == null || paths.length <= 3 + resourcePaths.length) {
			return null;
		}
		String appId = URLDecoder.decode(paths[3 + resourcePaths.length], BaseUtils.getAPIGatewayCharsetEncoding());
		return applicationManager.getApplication(appId);
	}

	/**
	 * Order matters: headers are written after the status line, and writeBody then sets
	 * Content-Length and Content-Encoding for the bytes actually written, overriding the header
	 * step.
	 */
	private void updateResponse(RestMessageContext message) {
		logger.debugString(() -> "updateResponse():  prop_status_code = "
				+ message.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) + ", prop_status_message: "
				+ message.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));

		HTTPResponse response = (HTTPResponse) message.getHttpResponse();
		writeHttpResponseCodeAndStatusMessage(message, response);
		writeHttpHeaders(message, response);
		writeHttpBody(message, response);

	}

	private void writeHttpResponseCodeAndStatusMessage(RestMessageContext message, HTTPResponse response) {
		Integer mcHttpStatusCode = (Integer) message.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
		// The status line is touched only when the message return code or the status property is
		// 300 or more; successful responses keep the status line they already have.
		if ((message.getHttpReturnCode() >= 300) || ((mcHttpStatusCode != null) && (mcHttpStatusCode >= 300))) {
			int statusCode = getStatusCode(message);
			Object mcHTTPStatusMessage = message.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE);
			String statusMessage;
			if (mcHTTPStatusMessage == null) {
				statusMessage = HttpStatus.getStatusText(statusCode);
			} else {
				statusMessage = (String) mcHTTPStatusMessage;
			}
			response.getHeader().setResponse(statusCode, statusMessage);
		}
	}

	/**
	 * A non-preemptive auth scenario always gives 401. Otherwise the status property (default 200)
	 * wins when it is 400 or more. Below 400, any return code other than 200 replaces it and
	 * records its standard text as the status message. Example: property 302 with return code 500
	 * gives 500 "Internal Server Error"; property 404 with return code 500 stays 404.
	 */
	private int getStatusCode(RestMessageContext message) {
		MessageContextUtils.ContextWrapper contextWrapper = new MessageContextUtils.ContextWrapper(message);
		if (AuthHelper.isNonPrempScenario(contextWrapper)) { // check for
																// non-premptive
																// scenario
			return HttpStatus.SC_UNAUTHORIZED;
		}

		int value = HttpStatus.SC_OK;
		if (message.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) != null) {
			value = (Integer) message.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
		}
		int statusCode = message.getHttpReturnCode();
		if (value < 400) {
			if (statusCode != HttpStatus.SC_OK) {
				message.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, HttpStatus.getStatusText(statusCode));
				value = statusCode;
			}
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private void writeHttpHeaders(MessageContext message, HTTPResponse response) {
		Map<String, String> httpHeaders = RuntimeHttpUtils.getResponseHeaders(message);

		// Content-Length is dropped because writeBody recomputes it from the bytes actually
		// written, which may be compressed or decompressed.
		RuntimeHttpUtils.removeUnNecessaryTransportHeaders(httpHeaders);
		RuntimeHttpUtils.removeHeader(httpHeaders, "Connection");
		RuntimeHttpUtils.removeHeader(httpHeaders, "Server");
		RuntimeHttpUtils.removeHeader(httpHeaders, "Date");
		RuntimeHttpUtils.removeHeader(httpHeaders, "Content-Length");

		for (Map.Entry<String, String> pair : httpHeaders.entrySet()) {
			response.getHeader().setField(pair.getKey(), pair.getValue());

		}

		List<String> setCookieList = (List<String>) message.getProperty("SET_COOKIES_HEADERS");
		if (setCookieList != null) {
			// addField keeps one Set-Cookie header per cookie, where setField would leave only the
			// last.
			for (String cookie : setCookieList) {
				response.getHeader().addField("Set-Cookie", cookie);
			}
		}
	}

	/**
	 * Exception text, encoded as UTF-8, takes priority over response content. Content that is not
	 * a byte array is not written, and an empty body writes nothing, not even Content-Length. A
	 * write failure turns the status into 500 with the exception's message.
	 */
	private void writeHttpBody(RestMessageContext message, HTTPResponse response) {
		byte[] body = null;
		String text = (String) message.getProperty("exception.message.text");
		if (text != null) {
			body = text.getBytes(StandardCharsets.UTF_8);
		} else if ((message.getResponseContent() != null) && (message.getResponseContent().getContent() != null)) {
			if (message.getResponseContent().getContent() instanceof byte[]) {
				body = (byte[]) message.getResponseContent().getContent();
			}
		}
		try {
			if ((body != null) && (body.length > 0)) {
				writeBody(message, response, body);
			}
		} catch (IOException ex) {
			logger.error("0101.0017", new Object[] { ex.getLocalizedMessage(), LOG_RES.getExceptionAsString(ex) });
			response.getHeader().setResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, ex.getLocalizedMessage());
		}
	}

	/**
	 * Compresses when the client accepts gzip and the response is not yet encoded. Decompresses
	 * when the client sent no Accept-Encoding and the response is gzip. Content-Length follows the
	 * written length unless the response is chunked. Strict-Transport-Security is added only when
	 * the system property is non-blank.
	 */
	private void writeBody(MessageContext message, HTTPResponse response, byte body[]) throws IOException {
		int length;
		@SuppressWarnings("unchecked")
		Map<String, String> responseHttpHeaders = RuntimeHttpUtils.getResponseHeaders(message);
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

		if (!RuntimeHttpUtils.isChunkedResponse(message)) {
			response.getHeader().setField("Content-Length", Integer.toString(length));
		}
		String strictTransportSecurityPolicy = System.getProperty("watt.server.http.Strict-Transport-Security");
		if ((strictTransportSecurityPolicy != null) && (!strictTransportSecurityPolicy.trim().isEmpty())) {
			response.getHeader().setField("Strict-Transport-Security", strictTransportSecurityPolicy);
		}
	}

	/**
	 * A substring test, so an Accept-Encoding of "gzip, deflate" counts as accepting gzip.
	 */
	private boolean gzipResponse(MessageContext message, Map<String, String> responseHttpHeaders) {
		final String acceptEncoding = determineIncomingHeaderValue(message, "Accept-Encoding");
		final String contentEncoding = RuntimeHttpUtils.getHeaderValue(responseHttpHeaders, "Content-Encoding", "");
		return (acceptEncoding.contains("gzip")) && (StringUtils.isEmpty(contentEncoding));
	}

	/**
	 * Only a missing or empty Accept-Encoding triggers decompression; a client that sends any
	 * other encoding gets the body as stored.
	 */
	private boolean gunzipResponse(MessageContext message, Map<String, String> responseHttpHeaders) {
		final String acceptEncoding = determineIncomingHeaderValue(message, "Accept-Encoding");
		final String contentEncoding = RuntimeHttpUtils.getHeaderValue(responseHttpHeaders, "Content-Encoding", "");
		return (StringUtils.isEmpty(acceptEncoding)) && (contentEncoding.contains("gzip"));
	}

	/**
	 * Reads the headers the consumer sent; the "" default lets callers use contains and isEmpty
	 * without null checks.
	 */
	@SuppressWarnings("unchecked")
	private String determineIncomingHeaderValue(MessageContext synCtx, String headerName) {
		Map<String, String> httpHeaders = (Map<String, String>) synCtx.getProperty("incoming.transport.headers");
		return RuntimeHttpUtils.getHeaderValue(httpHeaders, headerName, "");
	}

	public void setDirective(String directive) {
		this.directive = directive;
	}

	public String getDirective() {
		return directive;
	}

	/**
	 * An injected factory is used as is and skips the lazy build.
	 */
	public void setMessageContextFactory(RestMessageContextFactory messageContextFactory) {
		this.messageContextFactory = messageContextFactory;
	}

	/**
	 * Builds a fresh factory whose own finder uses the "callback" directive but shares the service
	 * tree of the registered restMessageContextFactory bean, so callback URLs resolve against the
	 * same deployed services.
	 */
	private void initializeMessageContextFactory() {
		RestMessageContextFactory beanFactory = (RestMessageContextFactory) BeanConfigUtil.getInstance()
				.getBean("restMessageContextFactory");
		messageContextFactory = new RestMessageContextFactory();
		RestServiceFinder serviceFinder = new RestServiceFinder();
		serviceFinder.setDirective("callback");
		serviceFinder.setServiceTree(beanFactory.getServiceFinder().getServiceTree());
		messageContextFactory.setServiceFinder(serviceFinder);
	}

	/**
	 * Lazy: the first call builds the factory unless one was injected.
	 */
	public RestMessageContextFactory getMessageContextFactory() {
		if (messageContextFactory == null) {
			initializeMessageContextFactory();
		}
		return messageContextFactory;
	}

	/**
	 * check() asks the base class whether the API manager cache is reliable, passing this
	 * resolver. solveCacheOutOfSync refreshes the manager's cache through resolveAPIManagerCache.
	 */
	static class APIOutOfSyncResolver extends AbstractNotificationResolver {
		private APIManager mgr;

		APIOutOfSyncResolver(APIManager mgr) {
			this.mgr = mgr;
		}

		public void check() {
			checkCacheReliable(NotifierType.API_MANAGER, this);
		}

		public void solveCacheOutOfSync() {
			mgr.resolveAPIManagerCache();
		}
	}

	/**
	 * The endpoint URI is URL-decoded before use. The action id appends the API name as is, so API
	 * "Orders" gives "RoutingPolicyActionForCallbackRequestApiOrders".
	 */
	private PolicyAction createStraightThroughRouting(String uri, String apiName) throws Exception {
		String name = "Default Callback request Routing Action for API ";
		PolicyActionParameter endPointParamerter = PolicyUtils.createPolicyActionParameterFromTemplateKey("endpointUri",
				Collections.singletonList(URLDecoder.decode(uri, BaseUtils.getAPIGatewayCharsetEncoding())));
		PolicyAction action = PolicyUtils.createPolicyActionFromTemplateKey("straightThroughRouting", name, "",
				Collections.singletonList(endPointParamerter));
		action.setId("RoutingPolicyActionForCallbackRequestApi" + apiName);
		return action;
	}

}
