/*
 * Sends gateway traffic to backends by invoking server services, and records backend timing and
 * error metrics for each call. send passes a prepared IData pipeline to the
 * apigateway:gatewayClient service. mockSend can instead run a configured mock service, optionally
 * as another user. The invokeTargetEndpoint overloads build a pipeline from an endpoint
 * definition, call gatewayClient or pub.client:http, and return an EndpointResponse under the
 * "response" key. For https URLs, enableSSL puts client credentials on the current InvokeState
 * before the call, and a finally block calls disableSSL afterwards, so credentials never outlive
 * one request.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.MockService;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.core.security.http.AbstractHttpClient;
import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.config.endpoints.address.SSLConfig;
import com.zallador.pg.config.endpoints.address.ServerManager;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.http.MockTransportSender;
import com.zallador.pg.http.RestAPIDataConvertor;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.metrics.APIMetricsCollector;
import com.zallador.pg.metrics.APIMetricsUtils;
import com.zallador.pg.metrics.MetricsTimer;
import com.zallador.pg.response.EndpointResponse;
import com.zallador.pg.security.ISPGKeystoreManager;
import com.zallador.pg.transports.APIGatewayReceiveData;
import com.zallador.pg.transports.ITransportDataConvertor;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.util.IDataMap;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.wss.HTTPTransportSender;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.security.ClientSecurityCredentials;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.axis2.transport.TransportSender;
import org.apache.synapse.MessageContext;

public class ISServerManager extends AbstractAPIGatewayTransport implements ServerManager {
	
	private static PGLoggingResources logResource = new PGLoggingResources(ISServerManager.class, ILoggerProvider.LoggingFacility.ROUTING);
    private static PGLogger logger = logResource.logger();
    /**
     * The converter is looked up once, when the class loads, and is shared by every instance. It
     * supplies the timeouts, headers and method validation, and getConvertor returns it.
     */
    private static RestAPIDataConvertor dataConvertor =
    	     (RestAPIDataConvertor) BeanConfigUtil.getInstance().getBean("restAPIDataConvertor");

    private static final APIMetricsCollector apimc = APIMetricsCollector.getInstance();
	
	/**
	 * Any call throws; this class has no inbound receive path.
	 */
	public boolean receive(APIGatewayReceiveData data) {
		throw new UnsupportedOperationException();
	}
	
	public boolean shldRegisterToAxis2() {
		return false;
	}

	@Override
	public ITransportDataConvertor getConvertor() {
		return dataConvertor;
	}

	/**
	 * objectToSend must be an IData pipeline and is changed in place: url, proxyAlias and
	 * invokingClient are added to it before the gateway client runs. A malformed url throws
	 * URISyntaxException before anything is recorded.
	 */
	@Override
	public Object send(Object objectToSend, String url, BaseEndpoint endpoint, MessageContext msgCtx) throws Exception {
		IData idataObject = (IData) objectToSend;

		URI uri = new URI(url);
		IDataCursor idc = idataObject.getCursor();
	    // Positioning on the first entry means url is inserted after it, or becomes the only entry
	    // when the pipeline is empty.
	    idc.first();
	    idc.insertAfter("url", url);

		// Only http and https pass; any other scheme throws before SSL state is touched.
		validateURL(uri);

		IData result = null;
	    boolean isSSL = "https".equals(uri.getScheme());
		// SSL is enabled from the endpoint's own SslConfig; when that has no keystore alias,
		// enableSSL falls back to the outbound keystore settings.
		if (isSSL) {
			enableSSL(endpoint.getSslConfig());
		}

		IDataCursor proxyCursor = null;
		// Starts timing before the backend call; both metric paths read the elapsed time from this
		// timer.
		MetricsTimer timer = new MetricsTimer();

		try {
			// proxyAlias is read from the nested headers record and copied to the top level of the
			// same pipeline; the header entry itself is left in place.
			IData headers = IDataUtil.getIData(idc, "headers");
			if (headers != null) {
				proxyCursor = headers.getCursor();
				if (proxyCursor != null) {
					String proxyAlias = IDataUtil.getString(proxyCursor, "proxyAlias");
					if (proxyAlias != null) {
						IDataUtil.put(idc, "proxyAlias", proxyAlias);
					}
				}
			}
			trace("*********************************************");
			trace("send(): native service, url: " + url);
			trace("*********************************************");

			result = performRequestViaIS(idc, idataObject);
			calculateMetrics(msgCtx, result, timer);
		}catch(Exception e) {
			calculateErrorMetrics(e, msgCtx, timer);
			throw e;
		}
		finally {
			if (proxyCursor != null) {
				proxyCursor.destroy();
			}
			
			// Clears the credentials set by enableSSL so they do not stay on the InvokeState for
			// later invocations.
			if (isSSL) {
				disableSSL();
			}
		}

		trace("send(): result: " + result);
		return result;
	}

	/**
	 * idc must be a cursor on preparedInput, or the invokingClient token lands in a different
	 * record from the one that is invoked. The token comes from the global "extended" property
	 * group.
	 */
	public static IData performRequestViaIS(IDataCursor idc, IData preparedInput) throws Exception {
		String gatewayClientInvokingToken = (String) BeanConfigUtil.getGlobalErrorProperty("gatewayClientInvokingToken",
				"extended");
		IDataUtil.put(idc, "invokingClient", gatewayClientInvokingToken);
		return Service.doInvoke("apigateway", "gatewayClient", preparedInput);
	}

	/**
	 * Returns the input unchanged when the "conditionSatisfied" property is Boolean true or when
	 * the API has no mock service. Otherwise the mock service's result replaces the backend
	 * response.
	 */
	@Override
	public Object mockSend(Object objectToSend, MessageContext msgCtx) throws Exception {        
		trace("mockSend");
		GatewayAPI api = getPGService(msgCtx).getGatewayAPI();
		MockService mockService = api.getMockService();
		Object conditionSatified = msgCtx.getProperty("conditionSatisfied");
		// The property must hold a Boolean; any other non-null type fails the cast.
		if ( (conditionSatified != null && (Boolean)conditionSatified) || mockService == null) {
		    return objectToSend;
		}

		final String esbService =  mockService.getService(); 

		if (esbService != null) {
			// The service name must take the form namespace:service; for example "a.b:svc" gives
			// parts "a.b" and "svc".
			String[] parts = esbService.split(":");
			final String runAsUser = mockService.getRunAsUser();
			// The caller's user is saved first so the finally block can put it back.
			final User currentUser = InvokeState.getCurrentUser();
			if(runAsUser != null) {
				// The run-as user is built from its name alone, with no user-store lookup.
				final User user = new User();
				user.setName(runAsUser);
				InvokeState.setCurrentUser(user);
				trace("mockSend(): Setting the runAsUser as current user");
			}
	
			try {
				return Service.doInvoke(parts[0], parts[1], (IData)objectToSend);
			}
			finally {
				if (runAsUser != null) {
				    InvokeState.setCurrentUser(currentUser);
				    trace("mockSend(): Resetting the current user");
				}
			}
		}
        return objectToSend;
	}	

    private com.zallador.pg.service.Service getPGService(MessageContext msgCtx) {
		return MessageContextUtils.getService(msgCtx);
	}

	/**
	 * The status string from the result header is turned into a backend code, which is counted
	 * with the elapsed time. Codes that APIMetricsUtils treats as failures are also counted as
	 * errors.
	 */
	private void calculateMetrics(MessageContext msgCtx, IData resultFromNativeServiceCall, MetricsTimer timer) {
    	String httpResponse = getHttpResponse(resultFromNativeServiceCall);
    	int httpRsp = APIMetricsUtils.getBackendResponse(httpResponse);
		apimc.countBackendTime(getPGService(msgCtx), timer.getElapsedMs(), httpRsp);
        if (APIMetricsUtils.isRequestFailure(httpRsp)){
        	countBackendError(msgCtx, httpRsp);
        }		
	}

	private void calculateErrorMetrics(Exception e, MessageContext msgCtx, MetricsTimer timer) {
		// Host connection failures are recorded as 999 and every other exception as 500. An error
		// count is always attempted.
		int httpRsp = APIMetricsUtils.isHostConnectionFailure(e) ? 999 : 500;
		apimc.countBackendTime(getPGService(msgCtx), timer.getElapsedMs(), httpRsp);
    	countBackendError(msgCtx, httpRsp);
	}

	/**
	 * Nothing is counted when no service can be resolved from the message context. Otherwise
	 * native.service.error is set to the string "true" for later stages.
	 */
	private void countBackendError(MessageContext msgCtx, int httpRsp) {
		if(getPGService(msgCtx) != null) {
			apimc.countBackendError(getPGService(msgCtx), httpRsp);
			msgCtx.setProperty("native.service.error", Boolean.TRUE.toString());			
		}
	}

	/**
	 * Reads result.header.status. Returns null when the result, its cursor or the header entry is
	 * missing.
	 */
	private String getHttpResponse(IData result) {
		if (result != null) {
			IDataCursor output = result.getCursor();
			if (output != null && output.first("header")) {
				IData header = IDataUtil.getIData(output, "header");
				IDataCursor headerCursor = header.getCursor();
				if (headerCursor != null) {
					return IDataUtil.getString(headerCursor, "status");
				}
			}
		}
		return null;
	}

	@Override
	public PGLogger getLogger() {
		return logger;
	}

	/**
	 * Sends a text payload through gatewayClient. A ServiceException becomes an EndpointResponse
	 * with a status and a localized message, while any other failure is logged and rethrown as
	 * PGException. The caller's httpHeaders map, if given, is changed.
	 */
	@Override
	public IData invokeTargetEndpoint(BaseEndpoint targetEndpoint, String payload,
									  String contentType, String accept,
									  byte[] credentials, Map<String, String> httpHeaders) {
		try {
			final String url = targetEndpoint.getDefinition().getAddress();
			URI uri = new URI(url);

			final MethodType httpMethod = targetEndpoint.getHttpMethod();
			dataConvertor.validateParameters(httpMethod);

			validateURL(uri);

			trace("invokeTargetEndpoint(): request: " + httpMethod + " " + url);

			IData input = IDataFactory.create(0);
			IDataCursor idc = input.getCursor();

			idc.insertAfter("url", url);
			idc.insertAfter("method", httpMethod.toString());
			// loadAs "bytes" asks for the response body as a byte array, which is read back from
			// body.bytes below.
			idc.insertAfter("loadAs", "bytes");

			if (payload != null) {
				// The payload is always encoded as UTF-8.
				idc.insertAfter("data", new IDataMap("bytes", payload.getBytes("UTF-8")).getIData());
			}

			// set socket timeout
			dataConvertor.configureConnectTimeout(idc, targetEndpoint);
			dataConvertor.configureReadTimeout(idc, targetEndpoint);

			// configure HttpHeaders
			Map<String, String> headers = dataConvertor.configureHttpHeaders(contentType, accept, credentials);
			// Converter headers are added to the caller's map and overwrite any keys it already
			// has.
			if (httpHeaders == null) {
				httpHeaders = new HashMap<String, String>();
			}
			if (headers != null && ! headers.isEmpty()) {
				httpHeaders.putAll(headers);
			}
			
			// The headers record is left out entirely when there are no headers at all.
			if (!httpHeaders.isEmpty()) {
				idc.insertAfter("headers", new IDataMap(httpHeaders).getIData());
			}
		   
			// The building cursor is released here; the token is added later through a fresh
			// cursor.
			idc.destroy();

			IData result = null;
			boolean isSSL = "https".equals(uri.getScheme());
			try {
				if (isSSL) {
					// The keystore comes from the global keystore properties, not from the
					// endpoint's SslConfig.
					String keyStoreHandle = (String) BeanConfigUtil.getGlobalErrorProperty("keystoreName", "keystore");
					String keyAlias = (String) BeanConfigUtil.getGlobalErrorProperty("signingAlias", "keystore");
					enableSSL(new SSLConfig(keyStoreHandle, keyAlias));
				}

				String gatewayClientInvokingToken = (String) BeanConfigUtil.getGlobalErrorProperty("gatewayClientInvokingToken", "extended");
				IDataCursor tokenCursor = input.getCursor();
				IDataUtil.put(tokenCursor, "invokingClient", gatewayClientInvokingToken);
				tokenCursor.destroy();
				result = Service.doInvoke("apigateway", "gatewayClient", input);

				EndpointResponse response = new EndpointResponse();
				IDataCursor resultCursor = result.getCursor();
				IDataCursor header = IDataUtil.getIData(resultCursor, "header").getCursor();

				// A missing or non-numeric status is not a ServiceException, so it reaches the
				// outer catch and becomes a PGException.
				response.setStatus(Integer.parseInt(IDataUtil.getString(header, "status")));
				response.setStatusMessage(IDataUtil.getString(header, "statusMessage"));
				response.setResponseData((byte[]) IDataUtil.get(IDataUtil.getIData(resultCursor, "body").getCursor(), "bytes"));
				// Only this overload copies encodedURL into the redirect URI.
				response.setRedirectURI(IDataUtil.getString(resultCursor, "encodedURL"));

				trace("invokeTargetEndpoint(): response: " + response.getStatus());

				IData output = IDataFactory.create(0);
				IDataCursor outputCursor = output.getCursor();
				outputCursor.insertAfter("response", response);
				outputCursor.destroy();

				return output;
			}
			catch(ServiceException e) {
				trace("invokeTargetEndpoint(): failed with exception: " + e);

				Throwable cause = e.getCause();
				EndpointResponse response = new EndpointResponse();
				// A NetException cause is reported as 403. Connect and unknown-host failures are
				// reported as 500 with a communication message, and all other service errors as
				// 500 carrying the exception's own message.
				if (cause instanceof com.wm.net.NetException){
					response.setStatus(403);
					LocalizedMessage msg = logResource.newMessage("0104.0031", new Object[] { "Portal authorization error" });
					response.setResponseData(msg.getMessage().getBytes("UTF-8"));
				}
				else if ((cause instanceof ConnectException) || (cause instanceof UnknownHostException)) {
					response.setStatus(500);
					LocalizedMessage msg = logResource.newMessage("0104.0031", new Object[] { "Portal communication error." });
					response.setResponseData(msg.getMessage().getBytes("UTF-8"));
				}
				else {
					response.setStatus(500);
					LocalizedMessage msg = logResource.newMessage("0104.0031", new Object[] { e.getLocalizedMessage() });
					response.setResponseData(msg.getMessage().getBytes("UTF-8"));
				}
		   
				IData output = IDataFactory.create(0);
				IDataCursor outputCursor = output.getCursor();
				outputCursor.insertAfter("response", response);
				outputCursor.destroy();
				return output;
			}
			finally {
				if (isSSL) {
					disableSSL();
				}
			}
		}
		catch(Exception e) {
			logger.error("0104.0031", new Object[] { e.getMessage() });
			throw new PGException(ISServerManager.class, e, "0104.0031", new Object[] { e });
		}
	}

    /**
     * Uses the global keystore properties and the form field name "api-package".
     */
    @Override
	public IData invokeTargetEndpoint(BaseEndpoint targetEndpoint, byte[] payload, byte[] credentials, Map<String, String> httpHeaders) {
    	String keyStoreHandle = (String) BeanConfigUtil.getGlobalErrorProperty("keystoreName", "keystore");
        String keyAlias = (String) BeanConfigUtil.getGlobalErrorProperty("signingAlias", "keystore");
        return invokeTargetEndpoint(targetEndpoint, payload, credentials, httpHeaders, "api-package", keyStoreHandle, keyAlias);
    }

	/**
	 * Unwraps the EndpointResponse that the IData overload stores under "response".
	 */
	@Override
	public EndpointResponse invokeEndpoint(BaseEndpoint targetEndpoint, byte[] payload, byte[] credentials, Map<String, String> httpHeaders, String formKey, String keyStoreHandle, String keyAlias) {
		IData idata = invokeTargetEndpoint(targetEndpoint, payload, credentials, httpHeaders, formKey, keyStoreHandle, keyAlias);
		return (EndpointResponse) IDataUtil.get(idata.getCursor(), "response");
	}

	/**
	 * Uses the default file name "acdl.zip".
	 */
	public EndpointResponse invokeEndpoint(BaseEndpoint targetEndpoint, byte[] payload, String user, String password, Map<String, String> httpHeaders, String formKey, String keyStoreHandle, String keyAlias) {
		return invokeEndpoint(targetEndpoint, payload, user, password, httpHeaders, formKey, keyStoreHandle, keyAlias, "acdl.zip");
    }

	@Override
	public EndpointResponse invokeEndpoint(BaseEndpoint targetEndpoint, byte[] payload, String user, String password, Map<String, String> httpHeaders, String formKey, String keyStoreHandle, String keyAlias, String fileName) {
		IData idata = invokeTargetEndpoint(targetEndpoint, payload, null, user, password, httpHeaders, formKey, keyStoreHandle, keyAlias, fileName);
		return (EndpointResponse) IDataUtil.get(idata.getCursor(), "response");
	}
	
	/**
	 * Passes null for user and password, so any Basic auth can only come from credentials.
	 */
	@Override
	public IData invokeTargetEndpoint(BaseEndpoint targetEndpoint, byte[] payload, byte[] credentials, Map<String, String> httpHeaders, String formKey, String keyStoreHandle, String keyAlias) {
		return invokeTargetEndpoint(targetEndpoint, payload, credentials, null, null, httpHeaders, formKey, keyStoreHandle, keyAlias);
	}

	private IData invokeTargetEndpoint(BaseEndpoint targetEndpoint, byte[] payload, byte[] credentials, String user, String password, Map<String, String> httpHeaders, String formKey, String keyStoreHandle, String keyAlias) {
		return invokeTargetEndpoint(targetEndpoint, payload, credentials, user, password, httpHeaders, formKey, keyStoreHandle, keyAlias, "acdl.zip");
	}
	
	/**
	 * Sends the payload as a multipart/form-data body through pub.client:http rather than
	 * gatewayClient, so no invokingClient token is added. The error mapping matches the text
	 * overload, but the messages name the destination.
	 */
	private IData invokeTargetEndpoint(BaseEndpoint targetEndpoint, byte[] payload, byte[] credentials, String user, String password, Map<String, String> httpHeaders, String formKey, String keyStoreHandle, String keyAlias, String fileName) {
		try {
			final String url = targetEndpoint.getDefinition().getAddress();
			URI uri = new URI(url);

			final MethodType httpMethod = targetEndpoint.getHttpMethod();
			dataConvertor.validateParameters(httpMethod);

			validateURL(uri);

			trace("invokeTargetEndpoint():  request: " + httpMethod + " " + url);

			IData input = IDataFactory.create(0);
			IDataCursor idc = input.getCursor();

			idc.insertAfter("url", url);
			idc.insertAfter("method", httpMethod.toString());
			if (payload != null) {
				// The envelope stream read from envStream becomes the request body under
				// data.mimeStream.
				IData mimeStreamIData = generateMimeMessage(payload, formKey, fileName);
				InputStream is = (InputStream) IDataUtil.get(mimeStreamIData.getCursor(), "envStream");
				idc.insertAfter("data", new IDataMap("mimeStream", is).getIData());
			}

			// Both timeouts are sent as the string "0" instead of the endpoint-configured values
			// used by the text overload.
			String zero = Long.toString(0);

			idc.insertAfter("connectTimeout", zero);
			idc.insertAfter("timeout", zero);

			if (httpHeaders != null && !httpHeaders.isEmpty()) {
				idc.insertAfter("headers", new IDataMap(httpHeaders).getIData());
			}
			
			Map<String, String> auth = new HashMap<String, String>();
			// credentials take precedence over user and password. The value must contain a colon;
			// for example "u:p:q" gives user "u" and password "p:q".
			if (credentials != null && credentials.length > 0) {
				// split at the first colon only, passwords may contain colons
				String[] authorization = new String(credentials, "UTF-8").split(":", 2);

				auth.put("type", "Basic");
				auth.put("user", authorization[0]);
				auth.put("pass", authorization[1]);
			}
			else if(user != null){
				auth.put("type", "Basic");
				auth.put("user", user);
				auth.put("pass", password);
			}

			if(!auth.isEmpty()) {
				idc.insertAfter("auth", new IDataMap(auth).getIData());
			}
			idc.destroy();

			IData result = null;
			boolean isSSL = "https".equals(uri.getScheme());
			try {
				if (isSSL) {
					enableSSL(new SSLConfig(keyStoreHandle, keyAlias));
				}

				result = Service.doInvoke("pub.client", "http", input);

				EndpointResponse response = new EndpointResponse();
				IDataCursor resultCursor = result.getCursor();
				IDataCursor header = IDataUtil.getIData(resultCursor, "header").getCursor();

				response.setStatus(Integer.parseInt(IDataUtil.getString(header, "status")));
				response.setStatusMessage(IDataUtil.getString(header, "statusMessage"));
				response.setResponseData((byte[]) IDataUtil.get(IDataUtil.getIData(resultCursor, "body").getCursor(), "bytes"));

				trace("invokeTargetEndpoint(): response: " + response.getStatus());

				IData output = IDataFactory.create(0);
				IDataCursor outputCursor = output.getCursor();
				outputCursor.insertAfter("response", response);
				outputCursor.destroy();

				return output;
			}
			catch(ServiceException e) {
				trace("invokeTargetEndpoint(): failed with exception: " + e);

				Throwable cause = e.getCause();
				EndpointResponse response = new EndpointResponse();
				// When formKey is "file", messages name "Destination stage"; otherwise they name
				// "Portal".
				String errorString = "file".equals(formKey) ? "Destination stage" : "Portal";
				if (cause instanceof com.wm.net.NetException){
					response.setStatus(403);
					LocalizedMessage msg = logResource.newMessage("0104.0031", new Object[] { errorString + " authorization error" });
					response.setResponseData(msg.getMessage().getBytes("UTF-8"));
				}
				else if ((cause instanceof ConnectException) || (cause instanceof UnknownHostException)) {
					response.setStatus(500);
					LocalizedMessage msg = logResource.newMessage("0104.0031", new Object[] { errorString + " communication error." });
					response.setResponseData(msg.getMessage().getBytes("UTF-8"));
				}
				else {
					response.setStatus(500);
					LocalizedMessage msg = logResource.newMessage("0104.0031", new Object[] { e.getLocalizedMessage() });
					response.setResponseData(msg.getMessage().getBytes("UTF-8"));
				}

				IData output = IDataFactory.create(0);
				IDataCursor outputCursor = output.getCursor();
				outputCursor.insertAfter("response", response);
				outputCursor.destroy();
				return output;
			}
			finally {
				if (isSSL) {
					disableSSL();
				}
			}
		}
		catch(Exception e) {
			logger.error("0104.0031", new Object[] { e.getMessage() });
			throw new PGException(ISServerManager.class, e, "0104.0031", new Object[] { e });
		}
	}
	
	/**
	 * Expects a current user on the invoke state.
	 */
	public String getCurrentInvokeStateUser() {
	      return InvokeState.getCurrentUser().getName();
	}

	/**
	 * Returns a new sender on every call.
	 */
	public TransportSender getTransportSenderInstance(boolean isMock) {
		return isMock ? new MockTransportSender() : new HTTPTransportSender();
	}
	
	/**
	 * Builds a multipart/form-data envelope around zipData using three mime services in order.
	 * createMimeData makes the container, addBodyPart adds the bytes as one part, and
	 * getEnvelopeStream returns a pipeline whose envStream entry callers read.
	 */
	public IData generateMimeMessage(byte[] zipData, String name, String fileName) throws Exception {
		try {
			IData primaryMimeHeader = IDataFactory.create(0);
			IDataUtil.put(primaryMimeHeader.getCursor(), "Content-Type", "multipart/form-data");
			IData input = IDataFactory.create(0);
			IDataUtil.put(input.getCursor(), "mimeHeader", primaryMimeHeader);
			IData output = Service.doInvoke("pub.mime", "createMimeData", input);
		    
			IData mimeData = IDataUtil.getIData(output.getCursor(), "mimeData");
			IData mimeHeader = IDataFactory.create(0);
			IDataCursor mimeHeaderCursor = mimeHeader.getCursor();
			
			// With name "file" and fileName "acdl.zip", the header is form-data; name="file";
			// filename="acdl.zip".
			IDataUtil.put(mimeHeaderCursor, "Content-Disposition", "form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"");

			IDataUtil.put(mimeHeaderCursor, "Content-Type", "application/octet-stream");

			IData bodyPart = IDataFactory.create(0);
			IDataCursor idc = bodyPart.getCursor();
			
			IDataUtil.put(idc, "mimeData", mimeData);
			IDataUtil.put(idc, "content", new ByteArrayInputStream(zipData));
			IDataUtil.put(idc, "isEnvStream", "no");
			IDataUtil.put(idc, "mimeHeader", mimeHeader);
			IDataUtil.put(idc, "multipart", "yes");
			// The output of addBodyPart is not read; the same mimeData record is passed on to
			// getEnvelopeStream.
			Service.doInvoke("pub.mime", "addBodyPart", bodyPart);

			IData output1 = IDataFactory.create(0);
			IDataCursor outputCursor = output1.getCursor();
			outputCursor.insertAfter("mimeData", mimeData);
			outputCursor.insertAfter("createMultipart", "yes");
			return Service.doInvoke("pub.mime", "getEnvelopeStream", output1);
		}
		catch (Exception e) {
			// Builds a localized message and then rethrows the original exception unchanged.
			logResource.newMessage("0150.0001", new Object[] { e.getMessage() });
			throw e;
		}
	}

	/**
	 * True only when the node exists and is of service type; folders and other node types give
	 * false.
	 */
	public boolean doesServiceExists(String service) {
		NSName svcNsName = NSName.create(service);
		NSNode svcNode = Namespace.current().getNode(svcNsName);
		return svcNode != null && svcNode.getNodeTypeObj().equals(NSService.TYPE);
	}

	public boolean validateEsbServiceSpec(String serviceName, String spec) {
		if(doesServiceExists(serviceName)){
			// The cast is safe here because doesServiceExists has already confirmed the node type.
			NSService esbSvc = (NSService) Namespace.current().getNode(NSName.create(serviceName));
			NSName nsSpec = NSName.create(spec);
			return EnterpriseGatewayUtil.checkServiceSpec(esbSvc, nsSpec);
		}
		return false;
	}

	/**
	 * Empty or null names give false, as do unknown or disabled users.
	 */
	public boolean isValidUser(String runAsUser) {
		if (runAsUser != null && runAsUser.length() > 0) {
			User user = UserManager.getUser(runAsUser);
			return user != null && user.isEnabled();
		}
		return false;
	}

	/**
	 * If sslCfg is null or has no keystore alias, both aliases are taken from the outbound
	 * keystore configuration, replacing any key alias that was set. When either alias is still
	 * empty, no credentials are set and the call proceeds without client credentials.
	 */
	private void enableSSL(SSLConfig sslCfg) throws Exception {
        trace("enableSSL(): " + sslCfg);

        String keyStoreAlias = null;
        String keyAlias = null;
        if (sslCfg != null) {
            keyStoreAlias = sslCfg.getKeyStoreAlias();
            keyAlias = sslCfg.getKeyAlias();
        }

        if (!CollectionUtils.neitherNullNorEmpty(keyStoreAlias)) {
            // fall back to the outbound keystore configuration
            Configuration keystoreOutboundConfig = ISPGKeystoreManager.getKeyStoreConfiguration();

            if (keystoreOutboundConfig != null) {
                final Map<String, Object> properties = keystoreOutboundConfig.getProperties();
                if (properties != null) {
                    keyStoreAlias = (String) properties.get("outboundKeystoreName");
                    keyAlias = (String) properties.get("outboundKeyAlias");
                }
            }
        }

        if (CollectionUtils.neitherNullNorEmpty(keyStoreAlias) && CollectionUtils.neitherNullNorEmpty(keyAlias)) {
            setKACtoInvokeState(new ClientSecurityCredentials(keyStoreAlias, keyAlias));
        }
	}

	/**
	 * Does nothing when there is no current InvokeState.
	 */
	private void disableSSL() throws Exception {
		InvokeState is = InvokeState.getCurrentState();

		trace("disableSSL(): InvokeState: " + is);
		
		if (is != null) {
			// set the key and chain in InvokeState to null
			is.setKeyAndChain(null);
			InvokeState.setClientSecurityCredentials(null);
		}
	}

	/**
	 * Creates and installs an InvokeState when the thread has none, so the credentials have
	 * somewhere to attach.
	 */
	private static void setKACtoInvokeState(ClientSecurityCredentials clientCreds) {
		InvokeState is;

		is = InvokeState.getCurrentState();

		if (is == null) {
			is = new InvokeState();
			InvokeState.setCurrentState(is);
		}

		InvokeState.setClientSecurityCredentials(clientCreds);
	}
	
	private void validateURL(URI uri) {
		if (uri == null) {
			throw new IllegalArgumentException("Endpoint URL not specified");
		}
		if (!AbstractHttpClient.isHttp(uri) && !AbstractHttpClient.isHttps(uri)) {
			throw new IllegalArgumentException("URI scheme " + uri);
		}
	}	
}
