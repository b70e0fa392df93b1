/*
 * Reads the httpUrls and httpsUrls arrays from the pipeline and tests each entry by constructing a
 * java.net.URL, with a null or empty array counting as valid. If an array fails, the message names
 * that whole array, not just the bad entry.
 */
package com.zallador.apigateway.is.validator.config;

import com.zallador.apigateway.is.validator.IInputValidator;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

/**
 * Checks that configured load-balancer URLs are syntactically valid for java.net.URL. A failure is
 * logged at info level and returned as a bad request.
 */
public class LoadbalanceURLValidator implements IInputValidator {

	public static final String BEAN_NAME = "loadBalancer";
	private static final String KEY_HTTPURLS = "httpUrls";
	private static final String KEY_HTTPSURLS = "httpsUrls";
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(LoadbalanceURLValidator.class,
			ILoggerProvider.LoggingFacility.ADMINISTRATION);

	@Override
	public void validate(IDataCursor pipelineCursor) throws BadRequestException {
		pipelineCursor.first();
		String[] httpurls = IDataUtil.getStringArray(pipelineCursor, KEY_HTTPURLS);
		String[] httpsurls = IDataUtil.getStringArray(pipelineCursor, KEY_HTTPSURLS);

		// Stays null when every URL parses, and then no exception is thrown.
		LocalizedMessage msg = null;

		if (!this.isValidHttpUrl(httpurls)) {
			msg = LOG_RES.newMessage("0005.0017", Arrays.asList(httpurls));
		}
		// Checked second, so its message replaces the http one when both arrays hold a bad URL.
		if (!this.isValidHttpUrl(httpsurls)) {
			msg = LOG_RES.newMessage("0005.0017", Arrays.asList(httpsurls));
		}

		if (msg != null) {
			LOG_RES.logger().infoString(msg);
			throw new BadRequestException(msg.getMessage());
		}
	}

	private boolean isValidHttpUrl(String[] urls) {
		if (urls != null && urls.length != 0) {
			for (String urlStr : urls) {
				try {
					new URL(urlStr);
				} catch (MalformedURLException e) {
					// Stops at the first bad entry, and later entries are not examined.
					return false;
				}
			}

			return true;
		} else {
			return true;
		}
	}

}
