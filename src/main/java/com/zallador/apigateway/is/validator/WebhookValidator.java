package com.zallador.apigateway.is.validator;

import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.apigateway.webhook.WebhookEventType;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The webhook validator to validate the input data values
 */
public class WebhookValidator implements IInputValidator {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(WebhookValidator.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	
	/**
	 * The input key for WebhookConfig value to represent the endpoint config details
	 * this {@value #KEY_CONFIG}
	 */
	private static final String KEY_CONFIG = "config";
	
	/**
	 * The input key for WebhookConfig value to represent the endpoint host url
	 * this {@value #KEY_URL}
	 */
	private static final String KEY_URL = "url";
	
	/**
	 * The input key for WebhookConfig to represent the event types
	 * this {@value #KEY_EVENTS}
	 * 
	 */
	private static final String KEY_EVENTS = "events";
	
	/**
	 * Gathers missing keys, unknown events and URL errors, then check throws once with all of
	 * them.
	 */
	@Override
	public void validate(IDataCursor pipelineCursor) {
		StringBuilder msg = new StringBuilder();
		List<String> missingKeys = new ArrayList<>();
		List<String> invalidEvents = new ArrayList<>();
		
		// Validate endpoint config key
		IData configIData = IDataUtil.getIData(pipelineCursor, KEY_CONFIG);
		if(configIData == null) {
			missingKeys.add(KEY_CONFIG);
		} else {
			IDataCursor configCursor = configIData.getCursor();
			String url = IDataUtil.getString(configCursor, KEY_URL);
			configCursor.destroy();
			// Unlike MigrationConfigValidator, an empty url counts as missing as well as a null
			// one.
			if(StringUtils.isEmpty(url)) {
				missingKeys.add(KEY_URL);
			} else {
				if(!CommonUtils.isValidURL(url))
					msg.append(LOG_RES.newMessage("0300.0238", url).getMessage());
			}
		}
		
		// Validate event types
		String[] eventsIDataArray = IDataUtil.getStringArray(pipelineCursor, KEY_EVENTS);
		// Both a null and an empty events array count as missing.
		if(eventsIDataArray == null || eventsIDataArray.length == 0) {
			missingKeys.add(KEY_EVENTS);
		} else {
			for(String event : eventsIDataArray) {
				// Every unknown event is collected so the message names them all.
				if(WebhookEventType.value(event) == null) {
					invalidEvents.add(event);
				}
			}
		}
		
		check(missingKeys, invalidEvents, msg.toString());
	}
	
	/**
	 * Message order is missing keys, then invalid events, then URL errors; nothing is thrown when
	 * all three are empty.
	 */
	private void check(List<String> missingKeys, List<String> invalidEvents, String errorMsg) {
		StringBuilder msg = new StringBuilder();
		if(!missingKeys.isEmpty()) {
			msg.append(LOG_RES.newMessage("0300.0230", missingKeys).getMessage());
		}
		
		if(!invalidEvents.isEmpty()) {
			msg.append(LOG_RES.newMessage("0300.0232", invalidEvents).getMessage());
		}
		
		if(StringUtils.isNotEmpty(errorMsg)) {
			msg.append(errorMsg);
		}
		
		if(msg.length() > 0) {
			throw new BadRequestException(msg.toString());
		} 
	}
}
