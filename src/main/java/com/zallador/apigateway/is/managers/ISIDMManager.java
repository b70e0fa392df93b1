package com.zallador.apigateway.is.managers;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

/**
 * ISIDMManager class performs GET calls on IDM using a bearer token.
 */
public class ISIDMManager {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ISIDMManager.class,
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
	private static final String HTTP_CLIENT = "apigateway:gatewayClient";

	private static ISIDMManager instance = new ISIDMManager();

	public static ISIDMManager getInstance() {
		return instance;
	}

	/**
	 * Method carries out GET invocation on the IDM URL to retrieve resource of
	 * interest
	 * 
	 * @param url-
	 *            URL of the resource
	 * @param jwtToken-
	 *            token to be passed in the headers
	 * @return idata of the response received from IDM
	 * @throws Exception
	 *             in case there are any exceptions
	 */
	public IData getFromIDM(String url, String jwtToken) throws Exception {
		// Same pipeline layout as ISICManager.getFromIC, but with a bearer token instead of Basic
		// or SAML credentials.
		IData out = IDataFactory.create();
		IDataCursor idc = out.getCursor();
		idc.insertAfter(URL, url);
		idc.insertAfter(METHOD, GET);
		idc.insertAfter(HEADERS, getHeaders(jwtToken));

		try {
			// Creates an invoke state when the thread has none, before Service.doInvoke.
			if (InvokeState.getCurrentState() == null) {
				InvokeState.setCurrentState(new InvokeState());
			}
			IDataUtil.put(idc, INVOK_CLIENT, APIGATEWAY);
			Service.doInvoke(NSName.create(HTTP_CLIENT), out);
			idc.destroy();
			return (out);

		} catch (Exception e) {
			// On any failure, the message is logged at trace level and the exception is passed to the caller.
			LOG_RES.logger().traceString(e.getMessage());
			throw e;
		}
	}

	/**
	 * Method to set the headers to be send during the http GET call on the IDM
	 * URL
	 * 
	 * @param token-
	 *            bearer token
	 * @return- idata containing the headers
	 * @throws Exception
	 *             in case of Exception
	 */
	private IData getHeaders(String token) throws Exception {
		IData out = IDataFactory.create();
		IDataCursor idc = out.getCursor();
		// A null token is concatenated as the text "Bearer null".
		idc.insertAfter("Authorization", "Bearer " + token);
		idc.insertAfter(CONTENT_TYPE, JSON);
		idc.insertAfter(ACCEPT, JSON);

		idc.destroy();
		return (out);
	}
}
