/*
 * Reads the document stored under the notificationCriteria pipeline key, turns it into JSON with
 * the inherited documentToJsonString helper, and binds that JSON with Jackson into a
 * NotificationCriteria. Any failure, including an absent document, is logged through the gateway
 * fault handler's logger and raised as a BadRequestException. The two reverse conversions are
 * empty, so this converter only reads.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.license.NotificationCriteria;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.PGMediatorFaultHandler;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class LicenseNotificationCriteriaConvertor extends AbstractConverter {

	public static final String BEAN_NAME = "licenseNotificationCriteriaConvertor";
	public static final String NOTIFICATION_CRITERIA = "notificationCriteria";
	
	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
		
		String notificationCriteriaPayload = null;
		NotificationCriteria notificationCriteria = null;
		
		IData notificationCriteriaDocument = IDataUtil.getIData(pipelineCursor, NOTIFICATION_CRITERIA);
		try {
			// A missing key yields null here. The BadRequestException thrown below is caught by
			// this method's own catch block, which logs it again under 0005.0046 and wraps it as
			// the cause of a new BadRequestException.
			if (notificationCriteriaDocument == null) {
				LocalizedMessage msg = new LocalizedMessage("0005.0045", new Object[] {"", "", ""},
						((PGLoggingResources) PGMediatorFaultHandler.LOG_RES).bundleName(), this.getClass().getClassLoader());
				((PGLogger) PGMediatorFaultHandler.LOG_RES.logger()).errorString(msg);
				throw new BadRequestException(msg.getMessage());
			}
			notificationCriteriaPayload = documentToJsonString(notificationCriteriaDocument);

			ObjectMapper mapper = new ObjectMapper();
			// Jackson throws on JSON it cannot bind to NotificationCriteria, and such errors also
			// go to the catch block.
			notificationCriteria = mapper.readValue(notificationCriteriaPayload,
					NotificationCriteria.class);
		} catch (Exception e) {
			// If the failure came before serialization, notificationCriteriaPayload is still null,
			// so the logged message carries null as its payload argument.
			LocalizedMessage msg = new LocalizedMessage("0005.0046",
					new Object[] {"", notificationCriteriaPayload, e.getMessage()},
					((PGLoggingResources) PGMediatorFaultHandler.LOG_RES).bundleName(), this.getClass().getClassLoader());
			((PGLogger) PGMediatorFaultHandler.LOG_RES.logger()).errorString(msg);
			throw new BadRequestException(e);
		}

		return notificationCriteria;
	}
	
	/**
	 * No conversion back to IData happens, and calls leave the pipeline unchanged.
	 */
	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
		//Unsupported
	}
	
	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
		//Unsupported
	}
}
