/*
 * Serves the cloud fix-management endpoints that schedule, update, read and remove a fix or
 * upgrade operation. Each handler first checks that the server is a cloud instance and otherwise
 * logs and throws an authorization error naming the current user. POST and PUT share
 * scheduleOperation, which builds a message from pipeline fields, checks the scheduled hour,
 * converts a dotted version and calls the fix manager. GET dispatches on the resource id to list
 * fix versions, contract info, the current schedule, major versions or a readme. Failures inside
 * the fix-manager calls are logged and turned into a 400 error response in the pipeline rather
 * than rethrown.
 */
package com.zallador.apigateway.is.rest.resource.handler.cloud.fixmanagement;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.cloud.fixmanagement.FixManagementFactory;
import com.zallador.apigateway.cloud.fixmanagement.IFixManagement;
import com.zallador.apigateway.cloud.fixmanagement.model.FixManagementMessage;
import com.zallador.apigateway.cloud.fixmanagement.model.FixSchedule;
import com.zallador.apigateway.cloud.fixmanagement.model.FixVersion;
import com.zallador.apigateway.cloud.fixmanagement.model.MajorVersion;
import com.zallador.apigateway.cloud.fixmanagement.model.ReleaseNotes;
import com.zallador.apigateway.cloud.utils.FixManagementUtils;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.AuthorizationException;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * This class is responsible for handling requests for APIs for scheduling fix
 * management operations for a cloud instance
 */
public class FixManagementResourceHandler implements IResourceHandler {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(FixManagementResourceHandler.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	/**
	 * Log key for fix-management failures, filled with the exception message.
	 */
	private static final String ERR_MSG_KEY_0005_0040 = "0005.0040";
	/**
	 * Log key for the refusal on a non-cloud instance, filled with the current user's name.
	 */
	private static final String INFO_MSG_KEY_0300_0006 = "0300.0006";
	/**
	 * Resource ids recognised by GET, compared ignoring case; any other non-null id is treated as
	 * a build version whose readme is fetched.
	 */
	public static final String GET_CONTRACT_INFO = "getContractInfo";
	public static final String GET_FIX_SCHEDULE = "getFixSchedule";
	public static final String GET_MAJOR_VERSION = "getMajorVersions";
	public static final String SUCCESS = "success";

	private static APIGatewayServiceResponseUtils responseUtils = APIGatewayServiceResponseUtils.getInstance();

	/**
	 * Pipeline field names read when building a schedule message; GET on getFixSchedule writes the
	 * same names back.
	 */
	private static final String OPERATION = "operation";
	private static final String USER = "user";
	private static final String VERSION = "version";
	private static final String EMAILS = "emails";
	private static final String SCH_DATE = "scheduled_date";
	private static final String SYSTEM_SCHEDULED = "isSystemScheduled";

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		scheduleOperation(pipeline, true);
	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		scheduleOperation(pipeline, false);
	}

	/**
	 * isCreate selects scheduleOperation for POST or updateOperation for PUT on the fix manager,
	 * and the call's result is returned in the success field.
	 */
	private void scheduleOperation(IData pipeline, boolean isCreate) {

		if (CommonUtils.isCloudInstance()) {
			IDataCursor pipelineCursor = pipeline.getCursor();
			ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance()
					.getBean("serviceManager");
			try {
				IFixManagement fixManager = FixManagementFactory.getInstance().getFixManagement();

				FixManagementMessage msg = createFixManagementMessage(pipeline);
				// A null message means validation already wrote an error response into the
				// pipeline, so the pipeline must not be cleared or overwritten.
				if (msg == null) {
					return;
				}

				// Clearing happens only after the message is built, because the builder reads from
				// the pipeline. An exception while building, such as a date parse failure, reaches
				// the catch with the request fields still present.
				serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
				if (isCreate) { // POST
					IDataUtil.put(pipelineCursor, SUCCESS, fixManager.scheduleOperation(msg));
				} else {// PUT
					IDataUtil.put(pipelineCursor, SUCCESS, fixManager.updateOperation(msg));
				}

			} catch (Exception exception) {
				// Errors do not propagate: callers see a 400 response populated in the pipeline
				// and the method returns normally.
				LOG_RES.logger().error(ERR_MSG_KEY_0005_0040, new Object[] { exception.getMessage() }, exception.getCause());
				responseUtils.populateErrorResponse(400, exception, pipeline);
			}
		} else {
			LocalizedMessage msg = (LOG_RES.newMessage(INFO_MSG_KEY_0300_0006, new Object[] { InvokeState.getCurrentUser().getName() }));
			LOG_RES.logger().infoString(msg);
			throw new AuthorizationException(msg.getMessage());
		}
	}

	private FixManagementMessage createFixManagementMessage(IData pipeline) {

		IDataCursor pipelineCursor = pipeline.getCursor();
		String operation = IDataUtil.getString(pipelineCursor, OPERATION);
		String user = IDataUtil.getString(pipelineCursor, USER);
		String version = IDataUtil.getString(pipelineCursor, VERSION);
		String emails = IDataUtil.getString(pipelineCursor, EMAILS);
		String scheduledDate = IDataUtil.getString(pipelineCursor, SCH_DATE);
		boolean isSystemScheduled = IDataUtil.getBoolean(pipelineCursor, SYSTEM_SCHEDULED);
		FixManagementMessage msg = new FixManagementMessage();
		msg.setOperation(operation);
		msg.setNotificationEmailIds(emails);
		msg.setInitiatedBy(user);
		msg.setSystemScheduled(isSystemScheduled);

		// scheduled_date must be in RFC 1123 form. The hour is checked in the offset written in
		// the string, so 23:30 GMT is refused while the same instant written as 01:30 at +0200
		// passes.
		if (scheduledDate != null) {
			ZonedDateTime zdt = ZonedDateTime.parse(scheduledDate, DateTimeFormatter.RFC_1123_DATE_TIME);
			if (zdt.getHour() == 0 || zdt.getHour() == 23) {
				responseUtils.populateErrorResponse(400,
						"You can't schedule at 23:00 or 00:00",
						new BadRequestException("You can't schedule at 23:00 or 00:00"), pipeline);
				return null;
			}
			// Stored as epoch milliseconds, independent of the offset the client used.
			msg.setScheduledTime(zdt.toInstant().toEpochMilli());
		}

		// Check if we received 11.14.0.0.0 or 1100000
		if (version.contains(".")) {
			// A dotted build version is turned into the compact AMI number; a value without dots
			// is passed through unchanged.
			msg.setNextVersion(generateAMINumberFromBuildVersion(version));
		} else {
			msg.setNextVersion(version);
		}
		return msg;
	}

	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		if (CommonUtils.isCloudInstance()) {
			IDataCursor pipelineCursor = pipeline.getCursor();
			// $resourceID is read before the pipeline is cleared; null selects the list of
			// available fix versions.
			String resourceID = IDataUtil.getString(pipelineCursor, "$resourceID");
			ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance()
					.getBean("serviceManager");
			serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
			// email defaults to empty when the current user's address cannot be read; that failure
			// is only logged.
			String email = "";
			try {
				email = InvokeState.getCurrentUser().getEmail();
			} catch (Exception e) {
				LOG_RES.logger().infoString("getEmail failed contacting customer info from CES");
			}
			try {
				IFixManagement fixManager = FixManagementFactory.getInstance().getFixManagement();
				// No ResourceID- GET all available FixVersions
				if (resourceID == null) {
					List<FixVersion> fixVersions = fixManager.getAvailableFixVersions();
					IDataUtil.put(pipelineCursor, "fixVersions", convertToIDataArray(fixVersions));
					IDataUtil.put(pipelineCursor, "email", email);
				} else if (GET_CONTRACT_INFO.equalsIgnoreCase(resourceID)) {
					IDataUtil.put(pipelineCursor, "isNewerContract", fixManager.getContractInfo());
				} else if (GET_FIX_SCHEDULE.equalsIgnoreCase(resourceID)) {
					FixSchedule fixSchedule = fixManager.getFixSchedule();
					// With no schedule, every field is still written as null or false, so the
					// response has the same shape either way.
					if (fixSchedule != null) {
						IDataUtil.put(pipelineCursor, "operation", "upgrade");
						// version is derived from the schedule's next-version tag through
						// FixManagementUtils rather than returned as stored.
						IDataUtil.put(pipelineCursor, "version", FixManagementUtils
								.getLatestVersionFromTag(fixSchedule.getNextVersion()));
						IDataUtil.put(pipelineCursor, "user", fixSchedule.getInitiatedBy());
						IDataUtil.put(pipelineCursor, "scheduled_date", fixSchedule.getScheduledDate());
						IDataUtil.put(pipelineCursor, "emails", fixSchedule.getNotificationEmailIds());
						IDataUtil.put(pipelineCursor, "isSystemScheduled", fixSchedule.isSystemScheduled());
					} else {
						IDataUtil.put(pipelineCursor, "operation", null);
						IDataUtil.put(pipelineCursor, "version", null);
						IDataUtil.put(pipelineCursor, "user", null);
						IDataUtil.put(pipelineCursor, "scheduled_date", null);
						IDataUtil.put(pipelineCursor, "emails", null);
						IDataUtil.put(pipelineCursor, "isSystemScheduled", false);
					}
				} else if (GET_MAJOR_VERSION.equalsIgnoreCase(resourceID)) {
					List<MajorVersion> majorVersions = fixManager.getMajorVersions();
					// Only the first major version in the list is reported; an empty list yields
					// null fields.
					if (majorVersions.isEmpty()) {
						IDataUtil.put(pipelineCursor, "latestFixVersion", null);
						IDataUtil.put(pipelineCursor, "age", null);
					} else {
						IDataUtil.put(pipelineCursor, "latestFixVersion",
								majorVersions.get(0).getLatestFixVersion());
						IDataUtil.put(pipelineCursor, "age", majorVersions.get(0).getAge());
					}
				} else {// GET readme
					// The readme id is converted like a dotted build version, so an id without
					// dots or with fewer than five parts becomes an empty string before the
					// lookup.
					resourceID = generateAMINumberFromBuildVersion(resourceID);
					ReleaseNotes releaseNotes = fixManager.getReadmeFile(resourceID);
					IDataUtil.put(pipelineCursor, "Filename", releaseNotes.getFileName());
					IDataUtil.put(pipelineCursor, "Filecontent",
							CommonUtils.getStringFromInputStream(releaseNotes.getFileStream()));
				}
			} catch (Exception exception) {
				LOG_RES.logger().error(ERR_MSG_KEY_0005_0040, new Object[] { exception.getMessage() },
						exception.getCause());
				responseUtils.populateErrorResponse(400, exception, pipeline);
			}
		} else {
			LocalizedMessage msg = LOG_RES.newMessage(INFO_MSG_KEY_0300_0006,
					new Object[] { InvokeState.getCurrentUser().getName() });
			LOG_RES.logger().infoString(msg);
			throw new AuthorizationException(msg.getMessage());
		}
	}

	/**
	 * @param fixVersions
	 *            list of fix versions
	 * @return IData array of fixVersion
	 * @throws Exception
	 *             if a fix version cannot be converted
	 */
	private IData[] convertToIDataArray(List<FixVersion> fixVersions) throws Exception {

		// Each FixVersion is serialized to JSON with Jackson and parsed back into an IData
		// document, keeping list order.
		IData[] fixVersionIDataArray = new IData[fixVersions.size()];
		final ObjectMapper mapper = new ObjectMapper();
		int i = 0;
		for (FixVersion fixVersion : fixVersions) {
			String fixVersionPayload = mapper.writeValueAsString(fixVersion);
			IData fixVersionIData = CommonUtils.jsonStringToDocument(fixVersionPayload);
			fixVersionIDataArray[i++] = fixVersionIData;
		}
		return fixVersionIDataArray;
	}

	/**
	 * Generate AMI_NUMBER from version 11.1.24.2.27
	 * 
	 * @param version
	 *            dotted build version
	 * @return the AMI number, or an empty string if the version has no dots
	 */
	private String generateAMINumberFromBuildVersion(String version) {
		StringBuilder verBuilder = new StringBuilder();
		if (version.contains(".")) {
			String[] ver = version.split("\\.");
			processBuildVersion(verBuilder, ver);
		}
		return verBuilder.toString();
	}

	/**
	 * Appends a leading 0, the first part, the second part padded to two digits, the third part as
	 * is, the fourth padded to two digits and the fifth padded to four; parts past the fifth are
	 * ignored. For 11.1.24.2.27 this gives 0, 11, 01, 24, 02, 0027, that is 0110124020027. With
	 * fewer than five parts nothing is appended.
	 */
	private void processBuildVersion(StringBuilder verBuilder, String[] ver) {
		if (ver.length >= 5) {
			verBuilder.append('0');
			verBuilder.append(ver[0]);
			if (ver[1].length() == 1) {
				verBuilder.append("0");
			}
			verBuilder.append(ver[1]);
			verBuilder.append(ver[2]);
			if (ver[3].length() == 1) {
				verBuilder.append("0");
			}
			verBuilder.append(ver[3]);
			// Only shorter fifth parts are padded; one of four or more digits is appended whole.
			if (ver[4].length() < 4) {
				int diff = 4 - ver[4].length();
				verBuilder.append("0".repeat(diff));
			}
			verBuilder.append(ver[4]);
		}
	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		if (CommonUtils.isCloudInstance()) {
			IDataCursor pipelineCursor = pipeline.getCursor();
			ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance()
					.getBean("serviceManager");
			// The pipeline is cleared before the fix manager is obtained, so both the success and
			// the error response start from an empty pipeline.
			serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
			try {
				IFixManagement fixManager = FixManagementFactory.getInstance().getFixManagement();
				IDataUtil.put(pipelineCursor, SUCCESS, fixManager.removeSchedule());
			} catch (Exception exception) {
				LOG_RES.logger().error(ERR_MSG_KEY_0005_0040, new Object[] { exception.getMessage() },
						exception.getCause());
				responseUtils.populateErrorResponse(400, exception, pipeline);
			}
		} else {
			LocalizedMessage msg = LOG_RES.newMessage(INFO_MSG_KEY_0300_0006,
					new Object[] { InvokeState.getCurrentUser().getName() });
			LOG_RES.logger().infoString(msg);
			throw new AuthorizationException(msg.getMessage());
		}
		// 0 is returned after success and after a caught error alike; only the non-cloud path
		// throws.
		return 0;
	}
}
