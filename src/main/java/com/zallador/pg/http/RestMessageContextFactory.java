package com.zallador.pg.http;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.protocol.HttpMessage;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.IContentFactory;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.axis2.PGSynapseEnvironment;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.dispatch.RestServiceFinder;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.pgmen.AnalyticsManager;
import com.zallador.pg.protocol.JMSToRestProtocolConvertor;
import com.zallador.pg.protocol.ProtocolConvertorFactory;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.wm.app.b2b.server.HTTPRequest;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.User;
import com.wm.net.HttpHeader;
import com.wm.net.HttpOutputStream;
import com.wm.util.Values;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.jms.Message;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.commons.lang.StringUtils;

/**
 * A factory class for creating PG requesting {@link RestMessageContext}
 * instance.
 *
 */
public final class RestMessageContextFactory {
	/**
	 * A constant storing restMessageContextFactory bean name.
	 */
	public static final String BEAN_NAME = "restMessageContextFactory";
	/**
	 * Both createInstance methods look up their service through this finder, so it must be set
	 * with setServiceFinder before either is called.
	 */
	private RestServiceFinder serviceFinder;

	/**
	 * Creates request content from the given bytes; throws an unchecked
	 * exception if the content cannot be created.
	 * 
	 * @param bytes
	 *            the content bytes, may be null
	 * @param contentType
	 *            the content type
	 * @return the created content or null
	 */
	private IContent getIContentFromBytes(byte[] bytes, String contentType) {
		// A null byte array is passed on as an empty one. Any exception from createContent is
		// rethrown as an unchecked exception, so the caller's processing stops.
		IContentFactory contentFactory = (IContentFactory) BeanConfigUtil.getInstance()
				.getBean("contentFactory");
		IContent requestContent = null;
		try {
			requestContent = contentFactory.createContent(contentType, bytes == null ? new byte[0] : bytes);
		} catch (Exception e) {
			throw new IllegalStateException("Request content could not be created", e);
		}
		return requestContent;
	}
	
	/**
	 * Builds and return a new instance of PG
	 * {@link RestMessageContext} from the given JMS {@link Message} and its
	 * properties. In case of error, throws {@link Exception}
	 * 
	 * @param message
	 *            the received JMS message
	 * @param properties
	 *            the properties describing the target API, resource and
	 *            request
	 * @return an instance of PG {@link RestMessageContext}
	 * @throws Exception
	 *             if the processing of request fails
	 */
	public RestMessageContext createInstance(Message message, HashMap<String, String> properties) throws Exception {
		final PGConfiguration config = PolicyGateway.getPGConfiguration();
		final PGSynapseEnvironment env = PolicyGateway.getPGSynapseEnvironment();
		final RestMessageContext msgCtx = new RestMessageContext(config, env);
		
		Service service = MessageContextUtils.getRestService(properties.get("API_ID"));
		String apiName = service.getApiName();
		String apiVersion = service.getApiVersion();
		String resource = properties.get("RESOURCE_ID");
		// For example, API name "orders", version "1.0" and resource "items" give
		// "gateway/orders/1.0/items".
		String url = "gateway" + "/" + apiName + "/" + apiVersion + "/" + resource;
		
		ServiceFinderMatch match = getServiceFinder().findServiceFromURL(url);

		// The match may be null; the TransportInURL step below falls back to "/" in that case.
		msgCtx.setProperty("client.request.url-parts", match);

		msgCtx.setProperty("is.currentUser", "user");

		// Built from the current thread id. The same value is reused as the session id below.
		final String corrID = getCorrelationId();
		msgCtx.setProperty("MedCorrelationID", "APIGW:" + corrID);
		
		final String fromEndpoint = "http://";

		msgCtx.setFrom(new EndpointReference(fromEndpoint));

		msgCtx.setTo(new EndpointReference(fromEndpoint));

		msgCtx.setTracingState(0);

		msgCtx.setDoingGET(true);

		msgCtx.setFaultResponse(false);

		msgCtx.setMessageID(properties.get("MESSAGE_ID"));

		msgCtx.setSessionId(corrID);

		// A null METHOD_TYPE makes valueOf throw NullPointerException, and an unknown name throws
		// IllegalArgumentException. Unlike getHttpMethod, there is no CUSTOM fallback here.
		final MethodType httpMethod = MethodType.valueOf(StringUtils.upperCase(properties.get("METHOD_TYPE")));

		msgCtx.setProperty("HTTP_METHOD_OBJECT", httpMethod);

		msgCtx.setProtocol("http");

		msgCtx.setProperty("input_protocol", "JMS");

		msgCtx.setProperty("TransportInURL", match == null ? "/" : match.toURL(true));

		ProtocolConvertorFactory protocolConvertorFactory = (ProtocolConvertorFactory) BeanConfigUtil.getInstance()
				.getBean("protocolConvertorFactory");
		JMSToRestProtocolConvertor protocolConvertor = protocolConvertorFactory.getConvertor("jms", "rest",
				JMSToRestProtocolConvertor.class);
		HttpMessage httpMessage = protocolConvertor.convert(message);
		
		String contentType = properties.get("Content-Type");
		
		// Overrides the converted Content-Type header before the headers are copied, so the copied
		// map carries the value from the properties.
		httpMessage.getHeaders().put("Content-Type", properties.get("Content-Type"));
		msgCtx.setProperty("ContentType", contentType);
		
		msgCtx.setRequestContent(getIContentFromBytes(CommonUtils.convertStringToBytes(httpMessage.getBody()), contentType));
		
		Map<String, String> headers = new HashMap<String, String>();

		// Each header value is converted to a string. TRANSPORT_HEADERS holds this mutable map,
		// and incoming.transport.headers is a read-only view of the same map, so changes through
		// the first show in the second.
		httpMessage.getHeaders().forEach((key, value) -> headers.put(key, BaseCommonUtils.convertObjectToString(value)));
		
		msgCtx.setProperty("TRANSPORT_HEADERS", headers);

		msgCtx.setProperty("incoming.transport.headers", Collections.unmodifiableMap(headers));

		String remoteHost = "0.0.0.0";

		msgCtx.setProperty("REMOTE_ADDR", remoteHost);

        msgCtx.setProperty("protocol", "http");
        
        // A JMS-sourced request has no client connection, so response output is written to
        // standard output.
        msgCtx.setHttpResponse(new HTTPResponse(new HttpOutputStream(System.out, new HttpHeader(2))));
        msgCtx.setAnalyticsMgr(new AnalyticsManager());
		PGMessageSerializationHandlerHttp serialHandler = new PGMessageSerializationHandlerHttp();
		msgCtx.setProperty("messageSerializationHandlerKey", serialHandler);
		// Called only after all properties above are set, so the saved sender context sees the
		// finished context.
		serialHandler.saveInitialSenderContext(msgCtx);
		// Installs a fresh InvokeState as the current state before the context is returned.
		InvokeState.setCurrentState(new InvokeState());
		return msgCtx;
	}

	/**
	 * Builds and return a new instance of PG
	 * {@link RestMessageContext} from the given {@link ProtocolState} instance
	 * argument. In case of error, throws {@link Exception}
	 * 
	 * @param protocolState
	 *            a given state instance holding current request processing
	 *            data
	 * @return an instance of PG {@link RestMessageContext}
	 * @throws Exception
	 *             if the processing of request fails
	 */
	public RestMessageContext createInstance(final ProtocolState protocolState) throws Exception {
		final PGConfiguration config = PolicyGateway.getPGConfiguration();
		final PGSynapseEnvironment env = PolicyGateway.getPGSynapseEnvironment();
		final RestMessageContext msgCtx = new RestMessageContext(config, env);

		// Store the service finder match result in the PG message
		// context.
		final ServiceFinderMatch match = putServiceFinderMatch(protocolState);

		msgCtx.setProperty("client.request.url-parts", match);

		final InvokeState invState = protocolState.getInvokeState();
		final User user = invState.getUser();
		// The invoke state must carry a user, because its name is read without a null check.
		msgCtx.setProperty("is.currentUser", user.getName());

		final String corrID = getCorrelationId();
		msgCtx.setProperty("MedCorrelationID", "APIGW:" + corrID);
		final String fromEndpoint = protocolState.getSubProtocol().toLowerCase(Locale.ENGLISH)
				+ "://" + protocolState.getHostAddr()
				+ ":" + protocolState.getPort() + "/"
				+ protocolState.getHttpRequestUrl();

		msgCtx.setFrom(new EndpointReference(fromEndpoint));

		msgCtx.setTo(new EndpointReference(fromEndpoint));

		msgCtx.setTracingState(0);

		msgCtx.setDoingGET(true);

		msgCtx.setFaultResponse(false);

		// Unlike the JMS path, no message id is available here, so an empty string is used.
		msgCtx.setMessageID("");

		msgCtx.setSessionId(invState.getSession().getSessionID());

		final MethodType httpMethod = getHttpMethod(protocolState);

		msgCtx.setProperty("HTTP_METHOD_OBJECT", httpMethod);

		msgCtx.setProtocol(protocolState.getProtocol());

		msgCtx.setProperty("TransportInURL", getInboundReqUrl(protocolState));

		final HTTPRequest request = protocolState.getRequest();
		final String contentType = request.getHeader().getFieldValue("Content-Type");
		msgCtx.setProperty("ContentType", contentType);

		final HttpHeader header = request.getHeader();
		InputStream streamToParse = null;
		// Stays -1 when Content-Length is missing or not a number; the parse failure is swallowed
		// below.
		long len = -1;

		// Get the input stream reference.
		final InputStream inputStream = request.getInputStream();

		try {
			final String contentLength = request.getHeader().getFieldValue("Content-Length");
			len = Long.parseLong(contentLength);
		} catch (final Exception e) {

		}

		// The body stream is handed over only for a positive length or a chunked body. With
		// Content-Length 0 or no length, the content is created from a null stream.
		if (len > 0 || header.isChunked()) {
			streamToParse = inputStream;
		}

		final IContentFactory contentFactory = (IContentFactory) BeanConfigUtil.getInstance()
				.getBean("contentFactory");
		final IContent requestContent = contentFactory.createContent(contentType, streamToParse, header.isChunked());
		final String contentEncoding = request.getHeader().getFieldValue("Content-Encoding");
		requestContent.setEncoding(contentEncoding);
		msgCtx.setRequestContent(requestContent);

		// Both properties are backed by the request header's field map; the second is a read-only
		// view of it.
		msgCtx.setProperty("TRANSPORT_HEADERS", protocolState.getRequest().getHeader().getFieldsMap());

		msgCtx.setProperty("incoming.transport.headers",
				Collections.unmodifiableMap(protocolState.getRequest().getHeader().getFieldsMap()));

		msgCtx.setProperty("REMOTE_ADDR", protocolState.getRemoteHost());

		msgCtx.setProperty("protocol", protocolState.getSubProtocol().toLowerCase());

		// Users can use a passed response setter to add extra
		// headers and
		// cookies. So have a new setter to do that
		msgCtx.setResponseSetter((key, value) -> {
            HTTPResponse httpResponse = (HTTPResponse) msgCtx.getHttpResponse();
            httpResponse.getHeader().setResponse(key, value);
		});

		final HTTPResponse response = protocolState.getResponse();
		// Any Set-Cookie already on the response is removed before the context takes the response
		// over.
		response.getHeader().clearField("Set-Cookie");
		msgCtx.setHttpResponse(response);
		msgCtx.setAnalyticsMgr(new AnalyticsManager());
		final PGMessageSerializationHandlerHttp serialHandler = new PGMessageSerializationHandlerHttp();
		msgCtx.setProperty("messageSerializationHandlerKey", serialHandler);
		serialHandler.saveInitialSenderContext(msgCtx);

		return msgCtx;
	}

	/**
	 * Find the inbound request's url.
	 * 
	 * @param protocolState
	 *            given instance holding the current request processing data
	 * @return the inbound http request's url as a string; null if not found
	 */
	private static String getInboundReqUrl(final ProtocolState protocolState) {
		// Each level is checked for null, so a missing transport or http entry yields null rather
		// than an exception.
		final Values transport = (Values) protocolState.getProtocolProperty("transport");
		final Values http = transport != null ? (Values) transport.getValue("http") : null;
		final String requestUrl = http != null ? (String) http.getValue("requestUrl") : null;

		return requestUrl;
	}

	/**
	 * Get a Correlation ID generated for this request from the current
	 * thread id.
	 * 
	 * @return the Correlation ID as a string
	 */
	private static String getCorrelationId() {
		// The thread id is boxed and turned into a string, for example 42 becomes "42".
		final Long threadID = Thread.currentThread().getId();

		return PGUuidStringGenerator.getPGCorrelationID(threadID.toString());
	}

	/**
	 * Get the http method as a {@link MethodType} instance.
	 * 
	 * @param protocolState
	 *            given instance holding the current request processing data
	 * @return the http method
	 */
	private static MethodType getHttpMethod(final ProtocolState protocolState) {
		// Unlike getInboundReqUrl, transport, http and method are not null-checked. A null method
		// throws NullPointerException, which is not caught; an unknown name maps to CUSTOM.
		final Values transport = (Values) protocolState.getProtocolProperty("transport");
		final Values http = (Values) transport.getValue("http");
		final String method = (String) http.getValue("method");

		try {
			return MethodType.valueOf(method);
		} catch (final IllegalArgumentException e) {
			return MethodType.CUSTOM;
		}
	}

	/**
	 * Find the {@link ServiceFinderMatch} instance for the request url,
	 * including its query string.
	 * 
	 * @param protocolState
	 *            given instance holding the current request processing data
	 * @return the finder result as a {@link ServiceFinderMatch} instance
	 */
	private ServiceFinderMatch putServiceFinderMatch(final ProtocolState protocolState) {
		// "?" is added only when a query exists. For example, "gateway/a/1" with query "x=1"
		// becomes "gateway/a/1?x=1".
		String requestUrl = protocolState.getHttpRequestUrl();
		if (protocolState.getHttpRequestUrlQuery() != null) {
			requestUrl += "?" + protocolState.getHttpRequestUrlQuery();
		}

		final RestServiceFinder finder = getServiceFinder();
		final ServiceFinderMatch match = finder.findServiceFromURL(requestUrl);

		return match;
	}

	/**
	 * Get the service finder instance configured for REST service access.
	 * 
	 * @return a {@link RestServiceFinder} instance
	 */
	public RestServiceFinder getServiceFinder() {
		return serviceFinder;
	}

	/**
	 * Set the service finder instance configured for REST service access.
	 * 
	 * @param serviceFinder
	 *            a {@link RestServiceFinder} instance
	 */
	public void setServiceFinder(final RestServiceFinder serviceFinder) {
		this.serviceFinder = serviceFinder;
	}
}
