/*
 * Handles HTTP requests for a gateway directive: it runs the registered filter processors,
 * resolves the target service from the request URL, and answers CORS preflight requests either by
 * forwarding them to the native endpoint or by building the CORS response itself. process builds a
 * RestMessageContext through a lazily created factory. processContext then sets up the logging
 * context and the fault handler and finds the service, and handleCORSPreFlight decides the result.
 * Once a context exists, the finally block in process copies its status, headers and body onto the
 * server response and clears per-thread state. Service lookup asks the REST service manager first
 * and otherwise wraps a matching SOAP service in a new RestService.
 */
package com.zallador.pg.http;

import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.core.cluster.AbstractNotificationResolver;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.is.util.FreeForeverUtils;
import com.zallador.apigateway.runtime.provider.manager.APIDeploymentManager;
import com.zallador.apigateway.runtime.provider.service.rest.RestService;
import com.zallador.apigateway.runtime.provider.service.soap.PGSOAPOperation;
import com.zallador.apigateway.runtime.provider.service.soap.PGService;
import com.zallador.pg.APIGatewayFilterProcessorDataProviderIS;
import com.zallador.pg.IConfigurationContextSupplier;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.cors.CORSPreflightHandler;
import com.zallador.pg.dispatch.PGServiceFinder;
import com.zallador.pg.dispatch.RestServiceFinder;
import com.zallador.pg.dispatch.model.Node;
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
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.policy.IPolicySequence;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.ServiceManager;
import com.zallador.pg.util.AuthHelper;
import com.zallador.pg.util.GZipUtil;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.zallador.pg.utils.Utils;
import com.zallador.pg.utils.VersioningUtils;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.HTTPHandler;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.net.HttpHeader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.base.SequenceMediator;

public class CORSHttpHandler implements HTTPHandler {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(CORSHttpHandler.class,
			ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);
	private static final PGLogger logger = LOG_RES.logger();

	/**
	 * Set by the constructor or setDirective; the value "mediator" may end processing early, and
	 * on every request the value is pushed onto the factory's service finder.
	 */
	private String directive;
	/**
	 * Injected through setMessageContextFactory or created on first use by
	 * getMessageContextFactory; the one instance is reused for every request this handler serves.
	 */
	private RestMessageContextFactory messageContextFactory;
	/**
	 * Fixed table from HTTP method name to an index from 0 to 8, filled once by the static block
	 * below.
	 */
	private static HashMap<String, Integer> HTTPMethodsMap = new HashMap<String, Integer>();
	static {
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

	public CORSHttpHandler(String directive) {
		this.directive = directive;
	}

	@Override
	public boolean process(ProtocolState state) throws IOException, AccessException {
		// Filters run before any directive check, each with its own APIGatewayFilterProcessorData
		// over one shared provider; the returns in the two catch blocks skip the finally below, so
		// no message context is built or written for them.
		try {
			APIGatewayFilterProcessorDataProvider apiGatewayFilterProcessorDataProvider =
					new APIGatewayFilterProcessorDataProviderIS(state);
			FilterProcessorFactory.getFilterProcessors().stream().forEach(filterProcessor -> {
				filterProcessor.handleIncoming(new APIGatewayFilterProcessorData(apiGatewayFilterProcessorDataProvider));
			});

		} catch (APIGatewayFilterProcessorException e) {
			HTTPResponse response = state.getResponse();
			// Cookies already placed on the response are dropped so they are not sent with the
			// 403.
			response.getHeader().clearField("Set-Cookie");
			response.getHeader().setResponse(HttpStatus.SC_FORBIDDEN, HttpStatus.getStatusText(HttpStatus.SC_FORBIDDEN));
			return true;
		} catch (FreeForeverProcessorException e) {
			// The helper's boolean becomes the handler's result.
			return FreeForeverUtils.handleFreeForeverProcessorException(state.getResponse(), e.getStatusCode(),
					e.getStatusMessage());
		}

		// the mediator directive is handled here only when rest service redirect is enabled
		if ("mediator".equals(this.directive)
				&& !Utils.getPropertyAsBoolean("extended", "apig_rest_service_redirect")) {
			// Filters have already run by now, but no message context, logging context or fault
			// handler has been set up yet.
			return false;
		}

		RestMessageContextFactory factory = getMessageContextFactory();
		RestMessageContext context = null;
		LoggingContextSupplier loggingContextSupplier = LoggingContextSupplier.getInstance();

		try {
			// Overwrites the "ws" default given by initializeMessageContextFactory, so the finder
			// always uses this handler's directive.
			factory.getServiceFinder().setDirective(this.directive);
			context = factory.createInstance(state);
			Boolean processed = processContext(state, context, loggingContextSupplier);
			// Null means an ordinary CORS request passed its check, and true means a handled
			// preflight; both return true here, so false only comes from a preflight that threw.
			if (processed == null) {
				return true;
			}
			return processed;
		} catch (Exception e) {
			setFaultStack(state, context, e);
			return true;
		} catch (Throwable e) {
			logger.info("0101.0020", new Object[] { state.getRequestUrl() });
			setFaultStack(state, context, new Exception(e.getMessage()));
			return true;
		} finally {
			// Runs after success and failure alike, so statuses set by fault handlers or the
			// preflight logic reach the real response.
			if (context != null) {
				updateResponse(context);
			}
			// Clears the logging context and invoke event so later work on this thread starts
			// without this request's state.
			loggingContextSupplier.clearContextForCurrentThread();
			ServiceInvokeEventHolder.removeCurrentServiceInvokeEvent();
		}
	}

	/**
	 * Returns true for a handled preflight, false when preflight handling threw, and null for an
	 * accepted non-preflight request; throws when no service matches (with 404 recorded) or when
	 * the CORS check rejects the request.
	 */
	public Boolean processContext(ProtocolState state, RestMessageContext context,
							   LoggingContextSupplier loggingContextSupplier)
			throws Exception {
		MessageContextUtils.ContextWrapper wrapperContext = MessageContextUtils.createContextWrapper(context);

		// Fall back to a fixed session id when there is no current session
		String sessionId;
		if(InvokeState.getCurrentSession() == null) {
			sessionId = "sdfsf";
		} else {
			sessionId = InvokeState.getCurrentSession().getSessionID();
		}

		// Stored on the wrapper before it is installed as the thread's logging context.
		wrapperContext.setProperty("API-Gateway.Session.ID", sessionId);
		loggingContextSupplier.setContextForCurrentThread(wrapperContext);

		logger.debugString(() -> "process() start");

		// May be null; the fault handler is pushed before the existence check so that the 404
		// thrown by checkServiceExists is answered by a handler, and createFaultHandler copes with
		// a null service.
		Service service = getService(state);

		createAndPushFaultHandler(context, service);

		checkServiceExists(service, context);
		// Safe to dereference only because checkServiceExists has thrown for a null service.
		context.setProperty("proxy.name", service.getGatewayAPI().getApiName());

		logger.debugString(() -> "process(): " + service);
		context.setService(service);
		// The numeric request type indexes HttpHeader.reqStrType to get the method name handed to
		// the preflight check.
		final int requestType = state.getReqHdr().getRequestType();
		String incomingOperation = HttpHeader.reqStrType[requestType];

		return handleCORSPreFlight(context, service, incomingOperation);
	}

	/**
	 * This method is responsible for handling CORS preflight Handling
	 *
	 * @param context MessageContext object
	 * @param service
	 * @param incomingOperation
	 * @return
	 */
	private Boolean handleCORSPreFlight(RestMessageContext context, Service service, String incomingOperation) {
		// A new handler per request, bound to the service resolved for this URL.
		CORSPreflightHandler handler = new CORSPreflightHandler(service);
		if (handler.isPreflightRequest(context, incomingOperation)) {
			try {
				// Set before either branch, so the context carries the preflight flag whichever
				// mode answers it.
				context.setPreflightRequest(true);
				if (handler.isTransparentCORSRequest(context)) {
					logger.debugString("CORS executing in transparent mode");
					handler.sendPreflightRequestToNative(context);
				} else {
					// In local mode the request header map is emptied before setCORSResponse
					// builds the answer.
					Map<String, String> httpHeaders = HttpUtils.getRequestHeaders(context);
					httpHeaders.clear();
					handler.setCORSResponse(context);
				}
				return true;
			} catch (Exception ex) {
				// The exception is logged at debug level only; returning false makes process
				// return false, and the finally block there still writes the context to the
				// response.
				logger.debugString("Exception while processing preflight request " + ex.getMessage());
				return false;
			}
		} else {
			// A rejected non-preflight request throws, which process turns into the fault-handler
			// path; an accepted one returns null so processing is reported as done.
			if(!handler.handleCORSRequest(context)){
				throw new PGException(MediatorHttpHandler.class, "0101.0002", new Object[0]);
			}
			return null;
		}
	}

	/**
	 * Replaces the topmost fault handler instead of stacking another, so only one handler from
	 * this class sits on top of the stack.
	 */
	private void createAndPushFaultHandler(RestMessageContext context, Service service) {
		final PGMediatorFaultHandler faultHandler = createFaultHandler(service, context);
		if (!context.getFaultStack().isEmpty())
			context.getFaultStack().pop();
		context.pushFaultHandler(faultHandler);
	}

	/**
	 * Without a message context there is no fault handler to answer, so the response is a 500.
	 */
	private void setFaultStack(ProtocolState state, RestMessageContext context, Exception e) {
		logger.error("0101.0018", new Object[] { e.getMessage() });

		if (context == null) {
			state.getResponse().getHeader().setResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, HttpStatus.getStatusText(HttpStatus.SC_INTERNAL_SERVER_ERROR));
			return;
		}
		// Only the top handler is popped and run; the analytics error event and every filter's
		// outgoing-fault hook run even when the stack was empty.
		if (context.getFaultStack() != null) {
			final boolean faultHandlerToRun = !context.getFaultStack().isEmpty();
			if (faultHandlerToRun) {
				context.getFaultStack().pop().handleFault(context, e);
			}
		}
		context.getAnalyticsMgr().updateErrorEvent(context, e);
		FilterProcessorFactory.getFilterProcessors().stream().forEach(filterProcessor -> {
			filterProcessor.handleOutgoingFault(context);
		});
	}

	protected PGMediatorFaultHandler createFaultHandler(final Service service, final MessageContext ctx) {
		final PGMediatorFaultHandler faultHandler;
		// A null service or a missing fault sequence both give the default sequence holding only
		// PGHttpExceptionMediator; otherwise the configured mediators come first and
		// PGHttpExceptionMediator is always appended last.
		if (service == null || service.getFaultsequenceForCurrentInvoke(ctx) == null) {
			logger.debugString(() -> "createFaultHandler(): Adding Gateway fault handlers for the virtual service: "
					+ VersioningUtils.getServiceNameWithVersion(service));
			final SequenceMediator med = new SequenceMediator();
			med.addChild(new PGHttpExceptionMediator());
			faultHandler = new PGMediatorFaultHandler(med);
		} else {
			final SequenceMediator faultSeq = new SequenceMediator();
			final IPolicySequence faultSequence = service.getFaultsequenceForCurrentInvoke(ctx);
			if (faultSequence.getAsSynapseMediators() != null) {
				faultSeq.addAll(faultSequence.getAsSynapseMediators());
			}
			faultSeq.addChild(new PGHttpExceptionMediator());
			faultHandler = new PGMediatorFaultHandler(faultSeq);
		}
		return faultHandler;
	}

	private Service getService(ProtocolState state) {
		Service service = null;
		// The request URL is reduced to the part after the configured service context path; a null
		// part leaves the service null, which later becomes a 404.
		final String requestUrl = state.getReqHdr().getRequestUrl();
		IConfigurationContextSupplier configContextSupplier = (IConfigurationContextSupplier) BeanConfigUtil.getInstance()
				.getBean("configurationcontextsupplier");
		ConfigurationContext configurationContext = configContextSupplier.getConfigurationContext();
		final String serviceOpPart = org.apache.axis2.util.Utils.getServiceAndOperationPart(requestUrl,
				configurationContext.getServiceContextPath());
		if (serviceOpPart != null) {
			final String serviceOpPartWithoutSlashes = VersioningUtils.removeLeadingAndTrailingSlash(serviceOpPart);
			// A trimmed part such as petstore/v1/pets splits into three path elements for the
			// finder.
			final String[] pathElementsArray = serviceOpPartWithoutSlashes.split("/");
			if (pathElementsArray.length > 0) {
				final ArrayList<String> pathElementsCollection = new ArrayList<String>(Arrays.asList(pathElementsArray));
				PGServiceFinder serviceFinder = new PGServiceFinder();
				try {
					// Two passes over the same path elements: first with the flag true, then with
					// false only when the first match yields no Axis service; an AxisFault from
					// either pass leaves the service null.
					Node nodeMatching = serviceFinder.findServiceFromURL(pathElementsCollection, true);
					AxisService axisService = getAxisService(serviceFinder, nodeMatching, configurationContext);

					if (axisService != null) {
						service = getService(axisService);
					} else {
						nodeMatching = serviceFinder.findServiceFromURL(pathElementsCollection, false);
						axisService = getAxisService(serviceFinder, nodeMatching, configurationContext);
						if (axisService != null) {
							service = getService(axisService);
						}
					}
				} catch (AxisFault fault) {
				}
			}
		}
		return service;
	}

	private Service getService(AxisService axisService) {
		Service result = null;
		APIDeploymentManager deploymentManager = (APIDeploymentManager) ConfigProvider.getInstance()
				.getBeanProvider().getBean("runtimeServiceProvider");
		// Look up the rest service by name from the rest services manager
		// if the service exists, use it, return.
		// Otherwise look up the soap based services to see whether the service exists
		// Create a rest service from the soap based service and return
		String serviceId = axisService.getName();
		// The Axis service name is the key for both managers: the REST manager looks it up by
		// name, while SOAP services are matched on their Axis service id.
		ServiceManager restManager = deploymentManager.getServiceManager(ServiceType.REST);
		result = restManager.get(serviceId);
		if (result == null) {
			ServiceManager soapManager = deploymentManager.getServiceManager(ServiceType.SOAP);
			// Every SOAP service with a matching id gets a new RestService added to the REST
			// manager, and the last one created is returned.
			for (Service service : soapManager.getServices()) {
				if (service.getAxisServiceId().equals(serviceId)) {
					RestService rs = new RestService(serviceId, service.getGatewayAPI());
					initializeService(rs, service);
					// Once registered, later requests for the same id are found directly in the
					// REST manager.
					restManager.add(rs);
					result = rs;
				}
			}
		}
		return result;
	}

	/**
	 * Store pgservice in the RESTService as a parameter.
	 * checks whether options operation is configured with In line sequence, if so
	 * set it to the RESTService.
	 * 
	 * @param rs
	 * @param service
	 */
	private void initializeService(RestService rs, Service service) {
		// Only PGService instances contribute; for any other service type the RestService gets no
		// parameter and no inline sequences.
		if (service instanceof PGService) {
			PGService pgService = (PGService) service;
			rs.addParameter("PGService", pgService);
			PGSOAPOperation optionsOp = pgService.getOptionsOperation();
			if (optionsOp != null) {
				rs.setTargetInLineInSequence(optionsOp.getTargetInLineInSequence());
				rs.setTargetInLineOutSequence(optionsOp.getTargetInLineOutSequence());
				rs.setTargetInLineFaultSequence(optionsOp.getTargetInLineFaultSequence());
			}
		}
	}

	/**
	 * Returns null for a missing, root or untyped node. A SERVICE_NAME node resolves through its
	 * version, and a VERSION node resolves by the Axis id of the service stored under its key, or
	 * by the key itself when no such service exists. Every other node type gives null.
	 */
	public AxisService getAxisService(PGServiceFinder serviceFinder, Node nodeMatching,
									  ConfigurationContext configurationContext) throws AxisFault {
		AxisService service = null;

		if (nodeMatching == null || nodeMatching.isRoot() || nodeMatching.getType() == null) {
			return service;
		}

		switch (nodeMatching.getType()) {
			case SERVICE_NAME:
				service = serviceFinder.getServiceVersion(nodeMatching, configurationContext);
				break;
			case VERSION:
				Service tempService = MessageContextUtils.getService(nodeMatching.getServiceKey());
				if (tempService != null) {
					service = serviceFinder.getServiceForName(tempService.getAxisServiceId(), configurationContext);
				} else {
					service = serviceFinder.getServiceForName(nodeMatching.getServiceKey(), configurationContext);
				}
				break;
			default:
				break;
		}
		return service;
	}

	private void checkServiceExists(Service service, MessageContext message) throws Exception {
		if (service == null) {
			throwException(message, HttpStatus.SC_NOT_FOUND,
					"Service not found: " + message.getProperty("TransportInURL"));
		}
	}

	/**
	 * For example, a missing service stores 404 here, so writeHttpResponseCodeAndStatusMessage
	 * sees a code of at least 300 and writes 404 with the standard status text.
	 */
	private void throwException(MessageContext message, int statusCode, String errorMessage) throws Exception {
		// Even if the exception is thrown, we may want to set the status code so that a
		// non-200 HTTP response will be recognized
		message.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, Integer.valueOf(statusCode));
		throw new Exception(errorMessage);
	}

	private void updateResponse(final RestMessageContext message) {
		logger.debugString(() -> "updateResponse():  prop_status_code = "
				+ message.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) + ", prop_status_message: "
				+ message.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));

		// Writes in a fixed order: the status line, then the headers, then the body; writeBody
		// sets Content-Length and Content-Encoding after the header copy, so its values are the
		// ones that stay.
		final HTTPResponse response = (HTTPResponse) message.getHttpResponse();
		writeHttpResponseCodeAndStatusMessage(message, response);
		writeHttpHeaders(message, response);
		writeHttpBody(message, response);
	}

	private void writeHttpResponseCodeAndStatusMessage(final RestMessageContext message,
													   final HTTPResponse response) {
		final Integer mcHttpStatusCode = (Integer) message.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
		// The status line is rewritten only when the transport return code or the stored code is
		// at least 300; otherwise the response keeps its status.
		if (message.getHttpReturnCode() >= 300 || (mcHttpStatusCode != null && mcHttpStatusCode >= 300)) {
			final int statusCode = getStatusCode(message);
			final String statusMessage = getStatusMessage(message, statusCode);

			response.getHeader().setResponse(statusCode, statusMessage);
		}
	}

	/**
	 * A stored status message wins; otherwise the standard reason text for the code is used, such
	 * as Not Found for 404.
	 */
	private String getStatusMessage(final RestMessageContext message, final int statusCode) {
		final Object mcHTTPStatusMessage = message.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE);
		final String statusMessage;
		if (mcHTTPStatusMessage == null) {
			statusMessage = HttpStatus.getStatusText(statusCode);
		} else {
			statusMessage = (String) mcHTTPStatusMessage;
		}
		return statusMessage;
	}

	/**
	 * Gets status code for the response.
	 *
	 * @param message the message
	 * @return already set status code unless any error occurs
	 */
	private int getStatusCode(final RestMessageContext message) {

		MessageContextUtils.ContextWrapper contextWrapper = new MessageContextUtils.ContextWrapper(message);

		// In the non-preemptive auth scenario 401 is returned whatever codes are stored.
		if (AuthHelper.isNonPrempScenario(contextWrapper)) {
			return HttpStatus.SC_UNAUTHORIZED;
		}

		int value = HttpStatus.SC_OK;
		if (message.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) != null) {
			value = ((Integer) message.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE)).intValue();
		}

		// check if the status code from the transport is a fault
		final int statusCode = message.getHttpReturnCode();

		// Worked cases: no stored code and transport 302 gives 302 with message Found; stored 500
		// and transport 302 stays 500; stored 201 and transport 404 gives 404.
		if (value < 400 && statusCode != HttpStatus.SC_OK) {
			// if the status code returned from the target is not a fault and if the status
			// code is not 200
			// go ahead and use it
			value = statusCode;
			// now when you send it out, don't forget to send the status message as well
			message.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, HttpStatus.getStatusText(statusCode));
		}
		return value;
	}

	private void writeHttpHeaders(final MessageContext message, final HTTPResponse response) {
		// Transport-level headers, Connection, Server, Date and Content-Length are removed before
		// copying, since writeBody sets Content-Length from the bytes it actually writes.
		Map<String, String> httpHeaders = HttpUtils.getResponseHeaders(message);
		removeUnnecessaryHeaders(httpHeaders);
		for (Map.Entry<String, String> pair : httpHeaders.entrySet()) {
			response.getHeader().setField(pair.getKey(), pair.getValue());
		}
		// Each stored cookie string is added as a separate Set-Cookie field after the other
		// headers.
		final List<String> setCookieList = (List<String>) message.getProperty("SET_COOKIES_HEADERS");
		if (setCookieList != null) {
			for (final String cookie : setCookieList) {
				response.getHeader().addField("Set-Cookie", cookie);
			}
		}
	}

	private void removeUnnecessaryHeaders(final Map<String, String> httpHeaders) {
		HttpUtils.removeUnNecessaryTransportHeaders(httpHeaders);
		HttpUtils.removeHeader(httpHeaders, "Connection");
		HttpUtils.removeHeader(httpHeaders, "Server");
		HttpUtils.removeHeader(httpHeaders, "Date");
		HttpUtils.removeHeader(httpHeaders, "Content-Length");
	}

	private void writeHttpBody(final RestMessageContext message, final HTTPResponse response) {
		final byte[] body = getBodyFromMessageContext(message);

		try {
			// A null or empty body writes nothing and sets no Content-Length; an IOException from
			// writing becomes a 500 whose status text is the exception message.
			if (body != null && body.length > 0) {
				writeBody(message, response, body);
			}
		} catch (final IOException ex) {
			logger.error("0101.0017", new Object[] { ex.getLocalizedMessage(), LOG_RES.getExceptionAsString(ex) });
			response.getHeader().setResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, ex.getLocalizedMessage());
		}
	}

	/**
	 * Gets the body from message context.
	 *
	 * @param message the message
	 * @return the body from message context
	 */
	private byte[] getBodyFromMessageContext(final RestMessageContext message) {
		byte[] body = null;
		// Exception text, encoded as UTF-8, takes precedence over the response content; content
		// that is not a byte array gives no body.
		final String text = (String) message.getProperty("exception.message.text");
		if (text != null) {
			body = text.getBytes(StandardCharsets.UTF_8);
		} else if (message.getResponseContent() != null && message.getResponseContent().getContent() != null) {
			if (message.getResponseContent().getContent() instanceof byte[]) {
				body = (byte[]) message.getResponseContent().getContent();
			}
		}
		return body;
	}

	private void writeBody(final MessageContext message, final HTTPResponse response, final byte[] body)
			throws IOException {
		final Map<String, String> responseHttpHeaders = HttpUtils.getResponseHeaders(message);
		final int length;
		// The client accepts gzip and the response has no Content-Encoding: compress. The client
		// sent no Accept-Encoding and the response is gzip: decompress and drop the header.
		// Otherwise the body is written unchanged.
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

		// Content-Length is the size of the bytes written, for example 300 after gzip shrinks a
		// 1000-byte body, and it is left out for chunked responses.
		if (!RuntimeHttpUtils.isChunkedResponse(message)) {
			response.getHeader().setField("Content-Length", Integer.toString(length));
		}
	}

	private boolean gzipResponse(final MessageContext message, final Map<String, String> responseHttpHeaders) {
		final String acceptEncoding = determineIncomingHeaderValue(message, "Accept-Encoding");
		final String contentEncoding = HttpUtils.getHeaderValue(responseHttpHeaders,
				"Content-Encoding", "");
		// A substring match on the incoming Accept-Encoding value, with an empty string standing
		// for an absent header.
		return acceptEncoding.contains("gzip") && StringUtils.isEmpty(contentEncoding);
	}

	private boolean gunzipResponse(final MessageContext message, final Map<String, String> responseHttpHeaders) {
		final String acceptEncoding = determineIncomingHeaderValue(message, "Accept-Encoding");
		final String contentEncoding = HttpUtils.getHeaderValue(responseHttpHeaders,
				"Content-Encoding", "");
		return StringUtils.isEmpty(acceptEncoding) && contentEncoding.contains("gzip");
	}

	/**
	 * Reads the request headers that were stored on the context under incoming.transport.headers,
	 * returning an empty string when the header is absent.
	 */
	private String determineIncomingHeaderValue(final MessageContext synCtx, final String headerName) {
		final Map<String, String> httpHeaders = (Map<String, String>) synCtx
				.getProperty("incoming.transport.headers");
		return HttpUtils.getHeaderValue(httpHeaders, headerName, "");
	}

	public void setDirective(String directive) {
		this.directive = directive;
	}

	public String getDirective() {
		return this.directive;
	}

	public void setMessageContextFactory(RestMessageContextFactory messageContextFactory) {
		this.messageContextFactory = messageContextFactory;
	}

	/**
	 * The default factory's finder starts with directive "ws", which process replaces with this
	 * handler's directive on each request.
	 */
	private void initializeMessageContextFactory() {
		messageContextFactory = new RestMessageContextFactory();
		RestServiceFinder serviceFinder = new RestServiceFinder();
		serviceFinder.setDirective("ws");
		messageContextFactory.setServiceFinder(serviceFinder);
	}

	public RestMessageContextFactory getMessageContextFactory() {
		if (this.messageContextFactory == null) {
			initializeMessageContextFactory();
		}
		return this.messageContextFactory;
	}

	/*
	 * Notification resolver for API Manager
	 */
	static class APIOutOfSyncResolver extends AbstractNotificationResolver {

		/**
		 * Manager whose cache solveCacheOutOfSync rebuilds.
		 */
		private APIManager mgr;

		APIOutOfSyncResolver(APIManager mgr) {
			this.mgr = mgr;
		}

		/**
		 * Passes the API manager notifier type and this resolver to the base class's cache check.
		 */
		public void check() {
			checkCacheReliable(NotifierType.API_MANAGER, this);
		}

		public void solveCacheOutOfSync() {
			mgr.resolveAPIManagerCache();
		}
	}
}
