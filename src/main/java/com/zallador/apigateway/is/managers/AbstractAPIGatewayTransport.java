/*
 * Runs one outbound call from the gateway to a native endpoint and leaves the result on the
 * message context. For an ordinary call, send first tries the result cache and returns early on a
 * hit. Otherwise it switches off the access check, pushes the endpoint as fault handler, converts
 * the message, resolves URL and method, records analytics and hands off to the subclass's send or
 * mockSend. Success converts the reply back and may cache it; failure goes through handleFault.
 * The finally block restores the access flag and pops the endpoint if it is still on top.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.event.ErrorOrigin;
import com.zallador.apigateway.api.model.event.ExternalCallDataHelper;
import com.zallador.pg.config.IAnalyticsManager;
import com.zallador.pg.config.downtime.DowntimeDetector;
import com.zallador.pg.config.endpoints.EndpointUtil;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.exceptions.DowntimeException;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.http.APIGatewayTransportExceptionHandler;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.pgmen.AnalyticsManager;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.cache.result.ResultCacheManager;
import com.zallador.pg.pgmen.util.DateRange;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.transports.APIGatewayTransport;
import com.zallador.pg.transports.ITransportDataConvertor;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.zallador.pg.utils.Utils;
import com.zallador.pg.utils.VersioningUtils;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.FaultHandler;
import org.apache.synapse.MessageContext;

/**
 * Subclasses supply the converter, the real and mock send and the logger; this class fixes the
 * order of the steps around them.
 */
public abstract class AbstractAPIGatewayTransport implements APIGatewayTransport {

	/**
	 * Created by getResultCacheManager on first use and then reused by every cache lookup and
	 * store on this instance.
	 */
	private ResultCacheManager resultCacheManager;

	static {
		// Runs once at class load; if the bean is missing or of another type the field stays null
		// and handleFault skips downtime mapping.
		Object bean = BeanConfigUtil.getInstance().getBean("downtimeDetector");
		if (bean instanceof DowntimeDetector) {
			downtimeDetector = (DowntimeDetector) bean;
		}
	}

	/**
	 * Declared without an initializer, so the value set by the static block above is kept.
	 */
	private static DowntimeDetector downtimeDetector;

	@SuppressWarnings("resource")
	public boolean send(MessageContext messageContext, BaseEndpoint endPoint) {
		RestMessageContext msgCtx = (RestMessageContext) messageContext;
		ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
		String tracerType;
		// A participating context uses the call type of the last external call on the current
		// event when one exists; otherwise the context's own external call type labels the tracer.
		if (!msgCtx.isParticipatingAPIContext())
			tracerType = msgCtx.getExternalCallType();
		else if (sie != null && sie.getLastExternalCallData() != null)
			tracerType = sie.getLastExternalCallData().getExternalCallType();
		else
			tracerType = msgCtx.getExternalCallType();

		// The inner finally below runs inside this resource block, so the response details it
		// records are in place before the tracer is closed.
		try (final GatewayTracer.RequestResponseTracer externalCallTracer = new GatewayTracer.RequestResponseTracer(
				tracerType)) {

			boolean isNormalAPIInvoke = !msgCtx.isParticipatingAPIContext();
			if (isNormalAPIInvoke) {
				// A cache hit marks the event as cached with an empty native URL and returns
				// before the inner try, so no conversion, fault-handler push or access-flag change
				// happens.
				if (sie != null && !msgCtx.isPreflightRequest() && populatFromCacheSafe(msgCtx)) {
					sie.setNativeURL("");
					sie.setCachedResponse("Cached");
					return true;
				} else if (sie != null && !msgCtx.isPreflightRequest()) {
					sie.setCachedResponse("Not-Cached");
				}
			}

			InvokeState invokeState = InvokeState.getCurrentState();
			// The original flag is saved here so the finally block can restore it after it is
			// switched off for the native call.
			boolean accessCheck = invokeState != null && invokeState.needAccessCheck();
			try {

				// to instruct IS to skip acl check
				if (invokeState != null) {
					invokeState.setCheckAccess(false);
				}

				ITransportDataConvertor convertor = getConvertor();
				Object convertedObject = null;
				Object returnObject = null;
				// Pushed before conversion so a failure from here on can be routed to this
				// endpoint.
				messageContext.pushFaultHandler(endPoint);
				convertedObject = convertor.convert(messageContext, endPoint);

				// The processed URL becomes the message destination and is the url the subclass
				// send receives.
				String url = EndpointUtil.getProcessedURL(messageContext, endPoint);
				messageContext.setTo(new EndpointReference(url));

				String nativeHttpMethod = EndpointUtil.getHttpMethod((RestMessageContext) messageContext, endPoint)
						.toString();
				if (isNormalAPIInvoke && sie != null) {
					sie.setNativeHttpMethod(nativeHttpMethod);
				}

				// Participating contexts skip request analytics and the mock-API flag.
				if (isNormalAPIInvoke)
					preSendUpdates(messageContext, sie);

				// Values are passed as suppliers, so headers, query parameters and payload are
				// read only if the tracer evaluates them. Cookie headers under both casings
				// checked and the APIKey query parameter are replaced with asterisks.
				if (GatewayTracer.instance.get().isActive()) {
					externalCallTracer.request("method", () -> nativeHttpMethod);
					externalCallTracer.request("externalURL", () -> url);
					externalCallTracer.request("resourcePath", () -> msgCtx.getResourcePath());
					externalCallTracer.request("headers", () -> {
						Map<String, String> headers = HttpUtils.maskUnNecessaryTransportHeadersForSIE(
								RuntimeHttpUtils.getRequestHeaders(msgCtx));
						if (headers != null) {
							headers.computeIfPresent("Cookie", (k, v) -> "********************************");
							headers.computeIfPresent("Cookie".toLowerCase(),
									(k, v) -> "********************************");
						}
						return headers;
					});
					externalCallTracer.request("queryParameters", () -> {
						Map<String, String> map = RuntimeHttpUtils.getQueryParametersMap(msgCtx);
						if (map != null) {
							map.computeIfPresent("APIKey", (k, v) -> "********************************");
						}
						return map;
					});
					externalCallTracer.request("payload",
							() -> Optional.of(msgCtx.getRequestContent()).map(IContent::getAsString).orElse(null));
					externalCallTracer.request("payloadMimeType",
							() -> Optional.of(msgCtx.getRequestContent()).map(IContent::getContentType)
									.orElse(null));
				}
				// Stays false while send or mockSend runs. Once it is true, an exception can only
				// come from postSendSuccessUpdates, and postSendFailureUpdates then skips its own
				// convertBack.
				boolean isSendComplete = false;
				try {
					if (MessageContextUtils.isMockAPI(messageContext)) {
						returnObject = mockSend(convertedObject, messageContext);
					} else {
						returnObject = send(convertedObject, url, endPoint, messageContext);
					}
					isSendComplete = true;
					postSendSuccessUpdates(messageContext, sie, returnObject);
				} catch (Exception e) {
					postSendFailureUpdates(messageContext, sie, isSendComplete, returnObject);
					// If the error is not rethrown here, a fault handler has taken it and send
					// still returns true.
					handleException((RestMessageContext) messageContext, e);
				}
			} catch (PGException e) {
				throw e;
			} catch (ServiceException e) {
				getLogger().info("0104.0003", new Object[] { e.getMessage() });
				throw new PGException(APIGatewayTransport.class, e, "0104.0003", new Object[] { e });
			} catch (Exception e) {
				getLogger().error("0104.0003", new Object[] { e.getMessage() });
				throw new PGException(APIGatewayTransport.class, e, "0104.0003", new Object[] { e });
			} finally {
				// Response tracing runs on success, failure and fault-handled paths alike, and the
				// status is recorded as an empty string when none was set.
				if (GatewayTracer.instance.get().isActive()) {
					Integer statusCode = (Integer) msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
					externalCallTracer.statusCode(statusCode != null ? Integer.toString(statusCode) : "");
					externalCallTracer.response("statusCode", () -> statusCode);
					externalCallTracer.response("statusMessage",
							() -> msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
					externalCallTracer.response("headers", () -> {
						Map<String, String> headers = HttpUtils.maskUnNecessaryTransportHeadersForSIE(
								RuntimeHttpUtils.getResponseHeaders(msgCtx));
						if (headers != null) {
							headers.computeIfPresent("Set-Cookie", (k, v) -> "********************************");
							headers.computeIfPresent("Set-Cookie".toLowerCase(),
									(k, v) -> "********************************");
						}
						return headers;
					});
					externalCallTracer.response("payload",
							() -> Optional.of(msgCtx.getResponseContent()).map(IContent::getAsString).orElse(null));
					externalCallTracer.response("payloadMimeType",
							() -> Optional.of(msgCtx.getResponseContent()).map(IContent::getContentType)
									.orElse(null));
				}
				// Puts back the access-check flag saved before the call.
				if (invokeState != null) {
					invokeState.setCheckAccess(accessCheck);
				}
				// The message is marked as a response whatever the outcome.
				messageContext.setResponse(true);
				Stack<FaultHandler> faultStack = messageContext.getFaultStack();
				// The identity comparison removes only this endpoint's entry, which handleFault
				// may already have popped, and leaves other handlers in place.
				if (faultStack != null && !faultStack.isEmpty() && faultStack.peek() == endPoint)
					faultStack.pop();
			}
			return true;
		}
	}

	/**
	 * Marks the message as a request before the native call. For a mock API the event, when
	 * present, is marked to skip the external call data update.
	 */
	public void preSendUpdates(MessageContext messageContext, ServiceInvokeEvent sie) {
		RestMessageContext msgCtx = (RestMessageContext) messageContext;
		// Installs a fresh analytics manager when none exists, so the later steps of the send
		// cycle find one.
		if (msgCtx.getAnalyticsMgr() == null) {
			msgCtx.setAnalyticsMgr(new AnalyticsManager());
		}
		IAnalyticsManager analyticsManager = msgCtx.getAnalyticsMgr();
		messageContext.setResponse(false);
		if (MessageContextUtils.isMockAPI(messageContext) && sie != null) {
			// A mock API makes no native call, so the external call data update is skipped
			sie.setSkipExternalCallData(true);
		}
		// Preflight requests are not recorded as native requests.
		if (analyticsManager != null && !msgCtx.isPreflightRequest()) {
			analyticsManager.updateNativeRequestEvent(messageContext);
		}
	}

	/**
	 * Stamps the response time, converts the reply back onto the message, clears the error origin,
	 * records the native response and offers the result to the cache. For participating contexts
	 * only the conversion runs; for preflight requests timing, analytics and caching are skipped.
	 */
	public void postSendSuccessUpdates(MessageContext messageContext, ServiceInvokeEvent sie, Object returnObject)
			throws Exception {
		RestMessageContext msgCtx = (RestMessageContext) messageContext;
		if (msgCtx.getAnalyticsMgr() == null) {
			msgCtx.setAnalyticsMgr(new AnalyticsManager());
		}
		IAnalyticsManager analyticsManager = msgCtx.getAnalyticsMgr();
		if (!msgCtx.isParticipatingAPIContext() && analyticsManager != null && !msgCtx.isPreflightRequest()
				&& sie != null) {
			sie.setResponseInMillis(new DateRange().now());
		}
		ITransportDataConvertor convertor = getConvertor();
		convertor.convertBack(messageContext, returnObject);
		if (!msgCtx.isParticipatingAPIContext() && sie != null) {
			sie.setErrorOrigin(null);
		}
		if (!msgCtx.isParticipatingAPIContext() && analyticsManager != null && !msgCtx.isPreflightRequest()) {
			analyticsManager.updateNativeResponseEvent(messageContext);
		}
		if (!msgCtx.isParticipatingAPIContext() && !msgCtx.isPreflightRequest()) {
			cacheResponseSafe(msgCtx);
		}
	}

	/**
	 * Marks the message as a response and records NATIVE as error origin. For participating
	 * contexts that marking is the only step, since every other step checks that flag.
	 */
	public void postSendFailureUpdates(MessageContext messageContext, ServiceInvokeEvent sie, boolean isSendComplete,
			Object returnObject) throws Exception {
		RestMessageContext msgCtx = (RestMessageContext) messageContext;
		if (msgCtx.getAnalyticsMgr() == null) {
			msgCtx.setAnalyticsMgr(new AnalyticsManager());
		}
		IAnalyticsManager analyticsManager = msgCtx.getAnalyticsMgr();
		if (!msgCtx.isParticipatingAPIContext() && analyticsManager != null && !msgCtx.isPreflightRequest()
				&& sie != null) {
			sie.setResponseInMillis(new DateRange().now());
		}
		ITransportDataConvertor convertor = getConvertor();
		messageContext.setResponse(true);
		if (!msgCtx.isParticipatingAPIContext() && sie != null) {
			sie.setErrorOrigin("" + ErrorOrigin.NATIVE);
		}
		// When send itself threw, returnObject is still null, so convertBack receives null here.
		if (!msgCtx.isParticipatingAPIContext() && !isSendComplete) {
			convertor.convertBack(messageContext, returnObject);
		}
		if (!msgCtx.isParticipatingAPIContext() && analyticsManager != null && !msgCtx.isPreflightRequest()) {
			analyticsManager.updateNativeResponseEvent(messageContext);
		}
	}

	/**
	 * Called instead of send when the message targets a mock API; its result goes through the same
	 * success and failure updates.
	 */
	protected abstract Object mockSend(Object convertedObject, MessageContext messageContext) throws Exception;

	/**
	 * Called both in send and again in the success or failure update of the same call.
	 */
	public abstract ITransportDataConvertor getConvertor();

	/**
	 * Receives the converted request and the processed URL; its return value is handed to
	 * convertBack.
	 */
	public abstract Object send(Object object, String url, BaseEndpoint endPoint, MessageContext messageContext)
			throws Exception;

	public abstract PGLogger getLogger();

	/**
	 * The shared handler sets the HTTP status from the exception before fault handling, so
	 * handleFault sees that status.
	 */
	private void handleException(RestMessageContext msgCtx, Exception exception) throws Exception {
		getLogger().traceString("Native service exception ==>" + exception.getMessage());
		APIGatewayTransportExceptionHandler.handleException(msgCtx, exception, HttpUtils::setHttpStatus);

		handleFault(msgCtx, exception);

		// Rethrow when an error origin has already been recorded for this invocation
		ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
		// postSendFailureUpdates sets an error origin for non-participating calls that have an
		// event, so those calls are rethrown after handleFault returns.
		if(sie != null && sie.getErrorOrigin() != null){
			throw exception;
		}
	}

	/**
	 * A downtime match replaces the exception with a DowntimeException and status 500. The status
	 * becomes 408 instead when the cause is a socket timeout or connect failure and the extended
	 * return408ForConnectionTimeout setting is true. For example a ConnectException cause with the
	 * setting true gives 408; with it false or missing, parseBoolean yields false and 500 stays.
	 */
	private static void handleFault(RestMessageContext msgCtx, Exception exception) throws Exception {
		Throwable toThrow = exception;
		Throwable cause = toThrow.getCause();
		// Only one level of cause is examined; an exception with no cause is tested itself.
		if (cause == null) {
			cause = toThrow;
		}
		if (downtimeDetector != null) {
			DowntimeException downtimeException = downtimeDetector.getDowntimeException(cause);
			if (downtimeException != null) {
				int httpStatus = 500;
				// check for the cause and if it is socketTimeout or connectionTimeout as root
				// cause return the status code back to 408 if the User configured
				// return408ForConnectionTimeout property to true else return the default 500
				// status code http.status = 500
				boolean return408ForConnectionTimeout = Boolean.parseBoolean((String) Utils
						.getConfigurationPropertyValue("extended", "return408ForConnectionTimeout"));
				if ((cause instanceof SocketTimeoutException || cause instanceof ConnectException)
						&& return408ForConnectionTimeout) {
					httpStatus = 408;

				}

				MessageContextUtils.setProperty(msgCtx, HTTPConstants.MC_HTTP_STATUS_CODE, httpStatus);
				downtimeException.setVsName(VersioningUtils.getServiceNameWithVersion(msgCtx));
				toThrow = downtimeException;
			}
		}

		ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();

		//Propagate response code to CallData object for AnalyticsManager event
		//We are not doing this in case of Composite API Request
		if(sie != null && !msgCtx.isParticipatingAPIContext()) {
			// Copies the status into the last external call data as text, or an empty string when
			// none is set.
			if (msgCtx.getProperty(  HTTPConstants.MC_HTTP_STATUS_CODE ) != null) {
				Integer responseCode = (Integer) msgCtx.getProperty( HTTPConstants.MC_HTTP_STATUS_CODE  );
				ExternalCallDataHelper.setResponseCode(sie.getLastExternalCallData(),Integer.toString(responseCode));
			}
			else
			{
				ExternalCallDataHelper.setResponseCode(sie.getLastExternalCallData(), "");
			}
		}

		// A ServiceException or an empty fault stack sends the exception back to the caller with
		// no handler and no error event.
		if (toThrow instanceof ServiceException || msgCtx.getFaultStack().isEmpty()) {
			throw (Exception) toThrow;
		}

		// The top handler is popped before it handles the exception, so send's finally block finds
		// it gone and does not pop it again.
		FaultHandler faultHandler = msgCtx.getFaultStack().pop();
		faultHandler.handleFault(msgCtx, (Exception) toThrow);

		IAnalyticsManager analyticsMgr = msgCtx.getAnalyticsMgr();
		Object statusCode = msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
		// An error event is recorded only for non-participating calls whose status after fault
		// handling is set and not 200, such as 408 or 500 from above.
		if (analyticsMgr != null && !msgCtx.isParticipatingAPIContext() && statusCode != null
				&& ((Integer) statusCode).intValue() != 200) {
			analyticsMgr.updateErrorEvent(msgCtx, (Exception) toThrow);
		}
	}

	private boolean populatFromCacheSafe(RestMessageContext message) {
		// Any cache failure is logged and treated as a miss, so the call goes on to the native
		// endpoint.
		try {
			final ResultCacheManager cacheManager = getResultCacheManager();
			return cacheManager.populateResponseFromCache(message);
		} catch (Exception e) {
			getLogger().errorStackTrace("Failed to populate response from cache. Exception message: ", e);
			return false;
		}
	}

	private void cacheResponseSafe(RestMessageContext message) {
		// Store failures are logged and swallowed so they never turn a successful call into an
		// error.
		try {
			final ResultCacheManager cacheManager = getResultCacheManager();
			cacheManager.cacheResultIfEnabled(message);
		} catch (Exception e) {
			getLogger().errorStackTrace("Failure occurred in result cache processing: ", e);
		}
	}

	public ResultCacheManager getResultCacheManager() {
		if (this.resultCacheManager == null) {
			this.resultCacheManager = new ResultCacheManager();
		}
		return this.resultCacheManager;
	}

	protected void trace(String txt) {
		// Adds the concrete subclass name and builds the message only when trace logging is on.
		if (getLogger().isTraceEnabled()) {
			getLogger().traceString(getClass().getSimpleName() + ". " + txt);
		}
	}
}
