/*
 * Builds a downloadable CSV of per-API monthly usage counts for a month range given as request
 * inputs, and leaves POST, PUT and DELETE as no-ops. The GET handler reads both range bounds,
 * clears the pipeline, then writes one header row of month columns and one row per distinct API
 * name, each cell taken from the license persistence handler. The same handler bean supplies both
 * the API list and the counts. The finished text is returned through the response header and body
 * helpers, which must run in that order.
 */
package com.zallador.apigateway.is.rest.resource.handler.analytics.reports;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.apigateway.is.util.CSVGeneratorUtil;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.ILicensePersistenceHandler;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class APIUsageReportResourceHandler implements IResourceHandler {
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(
			APIUsageReportResourceHandler.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

	private static APIGatewayServiceResponseUtils responseUtils = APIGatewayServiceResponseUtils.getInstance();
	
	/**
	 * Looked up once per handler instance from the bean registry; it serves both the API name
	 * lookup and every monthly usage count.
	 */
	private ILicensePersistenceHandler handler = ((ILicensePersistenceHandler) BeanConfigUtil.getInstance()
			.getBean("licensePersistenceHandler"));
	
	@Override
	public void handlePostRequest(IData pipeline) throws Exception {

	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {

	}

	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();

		String fromDate = IDataUtil.getString(pipelineCursor, "fromDate");
		String untilDate = IDataUtil.getString(pipelineCursor, "untilDate");
		ISServiceManager serviceManager = ((ISServiceManager) BeanConfigUtil.getInstance()
				.getBean("serviceManager"));

		// The pipeline is cleared only after both dates are read, so the inputs survive; if either
		// date is missing or empty, nothing more is written and the response stays empty.
		serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
		try {
		if (fromDate != null && untilDate != null && !fromDate.isEmpty() && !untilDate.isEmpty()) {
			StringBuffer csvData = new StringBuffer();
			List<String> csvHeader = new ArrayList<>();
			csvHeader.add("API name");
			// Inputs must be a three-letter English month, a dash and a four-digit year; any other
			// form throws while parsing and ends in the 400 error response below.
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM-yyyy", Locale.ENGLISH);
			YearMonth startDate = YearMonth.parse(fromDate, formatter);
			YearMonth endDate = YearMonth.parse(untilDate, formatter);

			// Adds one column per month from start up to but not including the end month, which is
			// then added after the loop. A three-month range yields "API name" plus three month
			// columns. If the start is after the end, only the end month appears.
			while (startDate.isBefore(endDate)) {
				csvHeader.add(startDate.getMonth() + "-" + startDate.getYear());
				startDate = startDate.plusMonths(1);
			}
			csvHeader.add(endDate.getMonth() + "-" + endDate.getYear());
			CSVGeneratorUtil.writeLine(csvData, csvHeader);

			Set<String> apiNames = getAPINames();
			List<String> sortedApiNames = new ArrayList<String>(apiNames);
			Collections.sort(sortedApiNames);
			sortedApiNames.forEach(api -> {
				// The dates are parsed again for each API because the header loop already advanced
				// startDate to the end month.
				YearMonth startDateForAPI = YearMonth.parse(fromDate, formatter);
				YearMonth endDateForAPI = YearMonth.parse(untilDate, formatter);
				List<String> recordValues = new ArrayList<>();
				recordValues.add(api);
				while (startDateForAPI.isBefore(endDateForAPI)) {
					
					// Usage is keyed by the month number without zero padding, a slash and the
					// year, so the third month is looked up as "3/" followed by the year.
					long apiCount = this.handler.apiSpecificUsageForMonth(startDateForAPI.getMonthValue() + "/" + startDateForAPI.getYear(), api);
					recordValues.add(String.valueOf(apiCount));
					
					startDateForAPI = startDateForAPI.plusMonths(1);

				}
				long apiCount = this.handler.apiSpecificUsageForMonth(endDateForAPI.getMonthValue() + "/" + endDateForAPI.getYear(), api);
				recordValues.add(String.valueOf(apiCount));
				CSVGeneratorUtil.writeLine(csvData, recordValues);
			});
			// The Content-Disposition header is set before the body. Failures in either helper are
			// only logged, so the request does not turn into a 400.
			setAttachmentHeader("report.csv");
			addAttachments(String.valueOf(csvData).getBytes("UTF-8"), "text/plain");
		}
		
		}catch(Exception exception) {
			// Any failure inside the try, including a bad date format or a failing count lookup,
			// is logged and turned into a 400 error in the pipeline rather than rethrown.
			LOG_RES.logger().error("0005.0040", new Object[]{exception.getMessage()},
					exception.getCause());
			responseUtils.populateErrorResponse(400, exception, pipeline);

		}
		pipelineCursor.destroy();
	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		return 0;
	}
	
	/**
	 * Collects the API names into a set, so APIs that share a name collapse into one report row.
	 * Only the apiName and type fields are requested from storage.
	 */
	private Set<String> getAPINames() {
		Set<String> apiNames = new HashSet<>();
		Collection<GatewayAPI> apiList = handler.getAllGatewayAPIS(new String[] { "apiName","type" });
		apiList.stream().forEach((api) -> apiNames.add(api.getApiName()));
		LOG_RES.logger().traceString(() -> "total no of APIs "
				+ apiNames.size());
		return apiNames;
	}
	
	private void setAttachmentHeader(String downloadableFileName) {
		try {
			IData input = IDataFactory.create( 0 );
			IDataCursor idc = input.getCursor();
			idc.insertAfter("fieldName", "Content-Disposition");
			idc.insertAfter("fieldValue", "attachment; filename=\"" + downloadableFileName + "\"");
			idc.destroy();
			Service.doInvoke("pub.flow", "setResponseHeader", input);
		}catch(Exception e) {
			LOG_RES.logger().error("0150.0001", new Object[] { e.getMessage() });
		}
	}
	
	private void addAttachments(byte[] bytes, String contentType) {
		try {
			IData input = IDataFactory.create( 0 );
			IDataCursor idc = input.getCursor();
			idc.insertAfter("responseBytes", bytes);
			idc.insertAfter("contentType", contentType);
			idc.destroy();
			Service.doInvoke("pub.flow", "setResponse", input);
		}catch(Exception e) {
			LOG_RES.logger().error("0150.0001", new Object[] { e.getMessage() });
		}
	}
}
