/*
 * Reads the globalNotificationCriteria document from the pipeline, binds it through JSON to a
 * GlobalNotificationCriteria, and fills in server-side fields before returning it. It adds a
 * generated id when none was sent, sets the name of the user of the current invocation, and adds a
 * creation timestamp when none is present. Any failure, including a missing document, is logged
 * through the gateway fault handler's logger and rethrown as BadRequestException. The array
 * conversion writes criteria back under the same key the input is read from, and the single-object
 * output is empty.
 */
package com.zallador.apigateway.is.converter.cloud;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.cloud.model.metering.GlobalNotificationCriteria;
import com.zallador.apigateway.is.converter.AbstractConverter;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.PGMediatorFaultHandler;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GlobalNotificationCriteriaConverter extends AbstractConverter {

	public static final String BEAN_NAME = "globalNotificationCriteriaConverter";
	public static final String NOTIFICATION_CRITERIA = "globalNotificationCriteria";
	
	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
		
		String notificationCriteriaPayload = null;
		GlobalNotificationCriteria notificationCriteria = null;

		IData notificationCriteriaDocument = IDataUtil.getIData(pipelineCursor, NOTIFICATION_CRITERIA);
		try {
			if (notificationCriteriaDocument == null) {
				LocalizedMessage msg = new LocalizedMessage("0005.0045", new Object[] {"", "", ""},
						((PGLoggingResources) PGMediatorFaultHandler.LOG_RES).bundleName(), this.getClass().getClassLoader());
				((PGLogger) PGMediatorFaultHandler.LOG_RES.logger()).errorString(msg);
				// This exception is caught by the handler below, which logs again under 0005.0046
				// and wraps it in a second BadRequestException.
				throw new BadRequestException(msg.getMessage());
			}
			notificationCriteriaPayload = documentToJsonString(notificationCriteriaDocument);

			ObjectMapper mapper = new ObjectMapper();
			notificationCriteria = mapper.readValue(notificationCriteriaPayload,
					GlobalNotificationCriteria.class);
			// Null and empty ids are treated alike, so a client-supplied id is kept only when it
			// is non-empty.
			if (notificationCriteria.getId() == null || notificationCriteria.getId().isEmpty()) {
				notificationCriteria.setId(PGUuidStringGenerator.generate());
			}
			// The user field is overwritten only when a user is bound to the invocation. Otherwise
			// it keeps whatever value came in the payload.
			User currentUser = InvokeState.getCurrentUser();
			if (currentUser != null) {
				String user = currentUser.getName();
				notificationCriteria.setUser(user);
			}
			// The timestamp is stored as a decimal string of milliseconds since the epoch, as
			// returned by Date.getTime().
			if (notificationCriteria.getCreationDate() == null || notificationCriteria.getCreationDate().isEmpty())
				notificationCriteria.setCreationDate(String.valueOf(new Date().getTime()));
		} catch (Exception e) {
			// notificationCriteriaPayload is null when the failure happened before serialization,
			// for example on a missing document.
			LocalizedMessage msg = new LocalizedMessage("0005.0046",
					new Object[] {"", notificationCriteriaPayload, e.getMessage()},
					((PGLoggingResources) PGMediatorFaultHandler.LOG_RES).bundleName(), this.getClass().getClassLoader());
			((PGLogger) PGMediatorFaultHandler.LOG_RES.logger()).errorString(msg);
			throw new BadRequestException(e);
		}

		return notificationCriteria;
	}

	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
		//Unsupported
	}
	
	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
		List<IData> criteriaIData = new ArrayList<>();
		ObjectMapper mapper = new ObjectMapper();
		// Each element must be a GlobalNotificationCriteria. Otherwise the cast throws
		// ClassCastException before anything is put on the pipeline.
		for (Object object : objects) {
			GlobalNotificationCriteria criteria = (GlobalNotificationCriteria) object;

			String criteriaResponsePayload = mapper.writeValueAsString(criteria);
			IData aliasIData = jsonStringToDocument(criteriaResponsePayload);
			criteriaIData.add(aliasIData);
		}

		// IDataUtil.put replaces any value already stored under this key in the cursor's document.
		IDataUtil.put(pipelineCursor, "globalNotificationCriteria", criteriaIData.toArray(new IData[criteriaIData.size()]));
	}
}
