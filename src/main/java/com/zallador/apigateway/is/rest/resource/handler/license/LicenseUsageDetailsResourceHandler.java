/*
 * Reports license usage for one month, taking optional "month" and "year" query values and falling
 * back to the current month and year. The persistence handler returns the aggregated record for
 * that month. When a record exists, its limit and a month/year label are written. Usage goes out
 * as currentUsage plus pendingQuota for the current month, or as monthUsage for any other month.
 * Non-numeric inputs become a BadRequestException and other failures a plain Exception, both after
 * the pipeline is cleared.
 */
package com.zallador.apigateway.is.rest.resource.handler.license;

import com.zallador.apigateway.api.model.license.MonthlyAggregatedDetails;
import com.zallador.apigateway.core.persistence.handlers.LicensePersistenceHandler;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class LicenseUsageDetailsResourceHandler implements IResourceHandler {

	private LicensePersistenceHandler licensePersistenceHandler = (LicensePersistenceHandler) BeanConfigUtil
			.getInstance().getBean("licensePersistenceHandler");

	/**
	 * A logger for this handler under the ADMINISTRATION facility, used for the failure messages
	 * below.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(
			LicenseUsageDetailsResourceHandler.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);

	public static final String MONTH = "month";
	public static final String YEAR = "year";
	public static final String CURRENT_USAGE = "currentUsage";
	public static final String MONTH_USAGE = "monthUsage";
	public static final String LICENSE_LIMIT_PER_MONTH = "licenseLimitPerMonth";
	public static final String PENDING_QUOTA = "pendingQuota";
	public static final String MONTH_AND_YEAR = "monthAndYear";
	public static final String RESULT = "result";
	public static final String LICENSE_USAGE_DETAILS_URL = "/licenseUsageDetails";
	public static final String LICENSE_USAGE_DETAILS_GET = "getLicenseUsageDetails";

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {

	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {

	}

	@Override
	@Path(value = LICENSE_USAGE_DETAILS_URL, operations = @ApiOperation(httpMethod = "GET", authorizations = @Authorization("Basic"), consumes = "application/json", produces = "application/json", nickname = LICENSE_USAGE_DETAILS_GET, responses = {
			@ApiResponse(code = 200), @ApiResponse(code = 401) }, params = {
					@Parameter(name = MONTH, required = false, paramType = "query", dataType = "string",
							example = MONTH + "=5"),
					@Parameter(name = YEAR, required = false, paramType = "query", dataType = "string",
							example = YEAR + "=2018") }))
	public void handleGetRequest(IData pipeline) throws Exception {
	IDataCursor pipelineCursor = pipeline.getCursor();
		
		try {
			String monthParam = IDataUtil.getString(pipelineCursor, MONTH);
			String yearParam = IDataUtil.getString(pipelineCursor, YEAR);

			// Integer.parseInt accepts "5" as 5, while "May" or "" throws NumberFormatException,
			// which the first catch turns into "Invalid inputs".
			int month = monthParam != null ? Integer.parseInt(monthParam) : LocalDate.now().getMonthValue();
			int year = yearParam != null ? Integer.parseInt(yearParam) : LocalDate.now().getYear();

			MonthlyAggregatedDetails mad = licensePersistenceHandler.getLicenseUsageDetails(month, year);
			// Clearing comes after the inputs are read and before the output is written, so the
			// response holds only the fields put below. The cursor still writes into the same
			// pipeline.
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			if (mad != null) {
				// getYearAndMonth is read as epoch milliseconds and turned into a date in the
				// server's default time zone. That date supplies the label, e.g. "5/2018".
				Date d = new Date(mad.getYearAndMonth());
				LocalDate localDate = d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

				IDataUtil.put(pipelineCursor, LICENSE_LIMIT_PER_MONTH, mad.getLicenseLimit());
				IDataUtil.put(pipelineCursor, MONTH_AND_YEAR,
						(localDate.getMonthValue() + "/" + localDate.getYear()));

				// The check compares against today's date, so an explicit month=5&year=2018 sent
				// in May 2018 takes the same branch as a request with no parameters.
				if (month == LocalDate.now().getMonthValue() && year == LocalDate.now().getYear()) {
					long pendingQuota = mad.getLicenseLimit() - mad.getTotalUsage();
					// Clamped at zero: a limit of 1000 with usage 1200 gives -200, reported as 0.
					pendingQuota = pendingQuota < 0 ? 0 : pendingQuota;
					IDataUtil.put(pipelineCursor, CURRENT_USAGE, mad.getTotalUsage());
					IDataUtil.put(pipelineCursor, PENDING_QUOTA, pendingQuota);
				} else {
					IDataUtil.put(pipelineCursor, MONTH_USAGE, mad.getTotalUsage());
				}
			} else {
				// A missing record yields result "no data found" and no exception.
				IDataUtil.put(pipelineCursor, RESULT, "no data found");
			}
		} catch (NumberFormatException e) { 
			LOG_RES.logger().info("0005.0103", e.getMessage());
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			throw new BadRequestException("Invalid inputs");
		} catch (Exception e) {
			LOG_RES.logger().info("0005.0103", e.getMessage());
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			throw new Exception("Unable to process the request");
		}
		pipelineCursor.destroy();

	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		return 0;
	}

}
