/*
 * Supplies the HTTP status code and reason phrase for an outgoing response, taken from Axis2
 * message context properties. getResponseCode returns an anonymous object whose methods read the
 * context only when they are called. The code method first strips a header from the response and
 * defaults to 200. Outside transparent mode it may force 401 and write that back to the context,
 * so calling getResponseMessage afterwards reports the matching text.
 */
package com.zallador.pg.axis2.transports;

import com.zallador.pg.handlers.factory.PGNtlmAuthHandlerFactory;
import com.zallador.pg.util.AuthHelper;
import com.wm.app.b2b.server.wss.HTTPResponseCodeCallback;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.server.AxisHttpResponse;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.lang.StringUtils;

/**
 * This class checks the MessageContext object and gets the value of the HTTP
 * status code property for setting the ResponseCode in the application.
 *
 */

public class ISHTTPResponseCodeCallback implements HTTPResponseCodeCallback {

	@Override
	public ResponseCode getResponseCode(final MessageContext ctx) {
		return new ResponseCode() {

			@Override
			public int getResponseCode() {
				removeWmresponseTransportHeader(ctx);
				int statusCode = HttpStatus.SC_OK;
				// A missing or non-Integer property leaves the default of 200.
				Object rspCode = ctx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
				if (rspCode instanceof Integer) {
					statusCode = ((Integer) rspCode).intValue();
				}

				// In transparent mode the stored code is returned unchanged, and the 401 override
				// below is skipped.
				if (PGNtlmAuthHandlerFactory.isTransparentMode()) {
					return statusCode;
				}

				if (AuthHelper.isNonPrempScenario(ctx)) {
					// The 401 code and its text are written back so later reads of the context
					// agree with the returned value.
					ctx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, HttpStatus.SC_UNAUTHORIZED);
					ctx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, HttpStatus.getStatusText(HttpStatus.SC_UNAUTHORIZED));
					return HttpStatus.SC_UNAUTHORIZED;
				}

				return statusCode;
			}

			@Override
			public String getResponseMessage() {
				String responseStatusMessage = (String) ctx.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE);
				// When the message is null or empty, it is derived from the code; for example, 404
				// gives HttpStatus's "Not Found".
				if (StringUtils.isEmpty(responseStatusMessage)) {
					int statusCode = HttpStatus.SC_OK;
					Object rspCode = ctx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
					if (rspCode instanceof Integer) {
						statusCode = ((Integer) rspCode).intValue();
					}
					responseStatusMessage = HttpStatus.getStatusText(statusCode);
				}
				return responseStatusMessage;
			}

		};
	}

	/**
	 * Removes the WM response transport headers map header from the outgoing
	 * HTTP response.
	 * 
	 * @param msgCtx
	 */
	private void removeWmresponseTransportHeader(MessageContext msgCtx) {
		Object obj = msgCtx.getProperty("OutTransportInfo");
		// The header is removed only when the transport info is an AxisHttpResponse. Any other
		// value leaves the response untouched.
		if (obj instanceof AxisHttpResponse) {
			AxisHttpResponse responsehandler = (AxisHttpResponse) obj;
			responsehandler.removeHeaders("WM_RESPONSE_TRANSPORT_HEADERS_MAP");
		}
	}
}
