package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.cache.DefaultSmallUnboundedCache;
import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.apigateway.is.util.ISThreadLocal;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * ISICManager class performs GET calls on IC and holds the SAML tokens of the
 * users.
 */
public class ISICManager {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ISICManager.class,
			ILoggerProvider.LoggingFacility.MEN_EVENTS);

	private static final String URL = "url";
	private static final String METHOD = "method";
	private static final String GET = "get";
	private static final String HEADERS = "headers";
	private static final String INVOK_CLIENT = "invokingClient";
	private static final String APIGATEWAY = "apigateway";
	private static final String JSON = "application/json";
	private static final String ACCEPT = "Accept";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String SAML_ASSER = "SAMLAssertion=";
	private static final String HTTP_CLIENT = "apigateway:gatewayClient";
	private static final String XML_PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	private static final String EMPTY_STRING = "";
	private static final String NEWLINE = "\n";

	/**
	 * Keyed by user name. The same instance is read by ISICAssertionManager through getSamlCache.
	 */
	private GatewayCache<String, String> samlCache = (GatewayCache) new DefaultSmallUnboundedCache();

	private static ISICManager instance = new ISICManager();

	public static ISICManager getInstance() {
		return instance;
	}

	public GatewayCache<String, String> getSamlCache() {
		return samlCache;
	}

	/**
	 * Method carries out GET invocation on the IC URL to retrieve resource of
	 * interest
	 * 
	 * @param url-
	 *            URL of the resource
	 * @param userName-
	 *            username to be passed in the headers
	 * @param password-
	 *            password to be passed in the headers
	 * @return idata of the response received from IC
	 * @throws Exception
	 *             in case there are any exceptions
	 */
	public IData getFromIC(String url, String userName, String password) throws Exception {
		// Builds the input pipeline for the apigateway:gatewayClient service: url, method, headers
		// and invokingClient.
		IData out = IDataFactory.create();
		IDataCursor idc = out.getCursor();
		idc.insertAfter(URL, url);
		idc.insertAfter(METHOD, GET);
		idc.insertAfter(HEADERS, getHeaders(userName, password));

		LOG_RES.logger().traceString("IC communication for user: " + userName);

		try {
			// Creates an invoke state when the calling thread has none, before calling
			// Service.doInvoke.
			if (InvokeState.getCurrentState() == null) {
				InvokeState.setCurrentState(new InvokeState());
			}
			IDataUtil.put(idc, INVOK_CLIENT, APIGATEWAY);
			Service.doInvoke(NSName.create(HTTP_CLIENT), out);
			idc.destroy();
			return (out);

		} catch (Exception e) {
			// Any failure of the invoke is logged at trace level and passed on to the caller.
			LOG_RES.logger().traceString(e.getMessage());
			throw e;
		}
	}

	/**
	 * Method to set the headers to be send during the http GET call on the IC
	 * URL
	 * 
	 * @param userName-
	 *            user name
	 * @param password-
	 *            password
	 * @return- idata containing the headers
	 * @throws Exception
	 *             in case of Exception
	 */
	private IData getHeaders(String userName, String password) throws Exception {
		IData out = IDataFactory.create();
		IDataCursor idc = out.getCursor();

		// A null password selects the SAML or thread-local path. Otherwise Basic auth is used: "u"
		// and "p" give "Basic dTpw".
		if (password == null) // SAML Assertion
		{
			// getSAMLInfo can return null, and this header is then inserted with a null value.
			idc.insertAfter("Authorization", (getSAMLInfo(userName)));

		} else // Basic Auth header
		{
			String authString = userName + ":" + password;
			byte[] authEncBytes = Base64.getEncoder().encode(authString.getBytes("UTF-8"));
			String authStringEnc = new String(authEncBytes, "UTF-8");
			idc.insertAfter("Authorization", "Basic " + authStringEnc);

		}

		idc.insertAfter(CONTENT_TYPE, JSON);
		idc.insertAfter(ACCEPT, JSON);

		idc.destroy();
		return (out);
	}

	/**
	 * To get either SAML token if assigned against a user else get local
	 * password to be sent over to IC
	 * 
	 * @throws UnsupportedEncodingException
	 */
	private String getSAMLInfo(String userName) throws UnsupportedEncodingException {
		StringBuilder builder = new StringBuilder();

		String authToken = null;
		if (userName == null) {
			userName = InvokeState.getCurrentUser().getName();
		}
		String samlToken = getSAMLToken(userName);
		if (samlToken == null) {
			LOG_RES.logger()
					.traceString("Info required to contact IC is missing: SAML Token, checking for the local password");
			// With no cached token, whatever ISThreadLocal holds for this thread is sent as the
			// password. When it holds nothing, the result is null.
			if (ISThreadLocal.get() != null) {
				byte[] encodedStr = Base64.getEncoder()
						.encode((userName + ":" + ISThreadLocal.get()).getBytes("UTF-8"));
				authToken = "Basic " + new String(encodedStr, "UTF-8");
			}

		}

		else
		{
			samlToken = sanitizeAssertion(samlToken);
			byte[] encodedSAML = Base64.getEncoder().encode(samlToken.getBytes("UTF-8"));
			builder.append("[APICLOUD]$[APIGATEWAY]:").append(SAML_ASSER).append(new String(encodedSAML, "UTF-8"));
			//SAMLAssertion=BASE64 encoded token
			byte[] encodedStr = Base64.getEncoder().encode(builder.toString().getBytes("UTF-8"));
			authToken = "Basic " + new String(encodedStr, "UTF-8");
		}
		// Only the presence of the token is logged, never its value.
		LOG_RES.logger().traceString("The auth token used to communicate with IC is "
				+ (authToken == null ? "missing" : "present"));
		return authToken;
	}

	private String getSAMLToken(String user) {

		return samlCache.read(user);
	}

	/**
	 * Removes every exact occurrence of the UTF-8 prolog, then the first "\n" anywhere in the
	 * text, even when no prolog was present.
	 */
	private String sanitizeAssertion(String assertion) {
		assertion = assertion.replace(XML_PROLOG, EMPTY_STRING);
		assertion = assertion.replaceFirst(NEWLINE, EMPTY_STRING);
		return assertion;
	}

}
