/*
 * Fetches a caller-supplied URL over HTTP and returns its JSON body as a document. The GET handler
 * decodes the url input, rejects it when CommonUtils.isIPDenied says so, performs the call through
 * ThirdPartyCall, turns the body bytes into text with the gateway charset and parses that into
 * IData stored under thirdPartyResponse. POST, PUT and DELETE each throw
 * UnsupportedOperationException.
 */
package com.zallador.apigateway.is.rest.resource.handler.thirdpartycall;

import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.oauth2.thirdparty.ThirdPartyCall;
import com.zallador.pg.utils.Utils;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ThirdPartyCallResourceHandler implements IResourceHandler {
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(
			ThirdPartyCallResourceHandler.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	/**
	 * Pipeline key under which the parsed response document is returned.
	 */
	private static final String THIRDPARTYCALL_ID = "thirdPartyResponse";
	private static APIGatewayServiceResponseUtils responseUtils = APIGatewayServiceResponseUtils
			.getInstance();

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		throw new UnsupportedOperationException();

	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		throw new UnsupportedOperationException();

	}

	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		String encodedUrl = IDataUtil.getString(pipelineCursor, "url");
		// Only a missing value is rejected here, so an empty string passes on to decoding and the
		// deny check.
		if (encodedUrl == null) {
			throw new BadRequestException("The url parameter is required.");
		}
		String url = URLDecoder.decode(encodedUrl, "UTF-8");

		// The same message code is logged and turned into the error text, localized for the locale
		// of the current invocation.
		if (CommonUtils.isIPDenied(url)) {
			LOG_RES.logger().info("0300.0212", new Object[] { url });
			throw new BadRequestException(LOG_RES.newMessage("0300.0212", new Object[] { url })
					.getMessage(InvokeState.getCurrentLocale()));
		}

		ThirdPartyCall<String> tpc = new ThirdPartyCall.HttpGet<String>(url,
				null, null);
		// Converts the raw response bytes to text, and the checked encoding exception is wrapped
		// so it can leave the lambda.
		String output = tpc.call((byte[] bytes) -> {
			try {
				return new String(bytes, Utils.getAPIGatewayCharsetEncoding());
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}, () -> null);
		// Parses the response text as JSON into a document.
		IData idata = responseUtils.jsonStringToDocument(output);

		IDataUtil.put(pipelineCursor, THIRDPARTYCALL_ID, idata);
		pipelineCursor.destroy();
	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		throw new UnsupportedOperationException();
	}
}
