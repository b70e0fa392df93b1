/*
 * Answers a GET for a usage report by reading optional from, to, format, detailed and stage fields
 * from the pipeline and filling in default dates when they are missing. It asks a new
 * GlobalLicenseMetricsManager for the usage details in that date range. It then keeps either the
 * overall figures or the entries of one stage. The converter writes the chosen list back into the
 * emptied pipeline as CSV, as PDF or as an IData array, and the status is set to 200. Any failure
 * inside the try clears the pipeline, is logged and is rethrown as BadRequestException.
 */
package com.zallador.apigateway.is.rest.resource.handler.cloud.global;

import com.zallador.apigateway.cloud.metering.managers.GlobalLicenseMetricsManager;
import com.zallador.apigateway.cloud.model.metering.ApiUsageDetails;
import com.zallador.apigateway.cloud.model.metering.LicenseMetricsInfo;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.converter.cloud.GlobalUsageDetailsConverter;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.mediators.PGMediatorFaultHandler;
import com.zallador.pg.security.MethodType;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Read-only usage report. POST, PUT and DELETE always throw MethodNotAllowedException.
 */
public class GlobalUsageDetailResourceHandler implements IResourceHandler {

	private static final String FROM_DATE = "from";
	private static final String TO_DATE = "to";
	private static final String REPORT_FORMAT = "format";
	/**
	 * The raw value of this field is passed only to the CSV conversion, and the PDF and IData
	 * outputs ignore it.
	 */
	private static final String DETAILED_REPORT = "detailed";
	private static final String CSV_FORMAT = "csv";
	private static final String PDF_FORMAT = "pdf";
	private static final String STAGE = "stage";
	private static final String GLOBAL_STAGE = "global";
	private static final String DATE_PATTERN = "dd-MM-yyyy";
	private static final int PERIOD = 12;

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		throw new MethodNotAllowedException("Method not allowed");
	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		throw new MethodNotAllowedException("Method not allowed");
	}

	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		// Both the manager and the converter are obtained outside the try. A failure here, such as
		// the cast failing, escapes without being logged or wrapped in BadRequestException.
		GlobalLicenseMetricsManager manager = getManager();
		GlobalUsageDetailsConverter converter = (GlobalUsageDetailsConverter) getConveter();
		try {

			// Every input is read before the pipeline is cleared below, because clearing removes
			// these fields and later reads would return null.
			String fromDate = IDataUtil.getString(pipelineCursor, FROM_DATE);
			String toDate = IDataUtil.getString(pipelineCursor, TO_DATE);
			String format = IDataUtil.getString(pipelineCursor, REPORT_FORMAT);
			String detailed = IDataUtil.getString(pipelineCursor, DETAILED_REPORT);
			// A missing stage selects the overall "global" figures.
			String stage = IDataUtil.getString(pipelineCursor, STAGE) == null ? GLOBAL_STAGE
					: IDataUtil.getString(pipelineCursor, STAGE);

			// Both dates use dd-MM-yyyy. Together the defaults cover the last 12 months up to
			// today.
			if (fromDate == null || fromDate.isEmpty()) {
				fromDate = getPreviousYear();
			}

			// An empty string is treated the same as a missing value, so the range ends with
			// today's date, formatted in the server's default time zone.
			if (toDate == null || toDate.isEmpty()) {
				SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
				toDate = dateFormat.format(new Date()).toString();
			}

			// Clear the pipeline before populating the response body.
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			// A null result, or a null stage list when a stage is named, causes a
			// NullPointerException. The catch then reports it as a bad request.
			ApiUsageDetails details = manager.getApiUsageDetails(fromDate, toDate);
			List<LicenseMetricsInfo> metrics = null;

			// For a named stage, only entries whose stage matches exactly are kept, so an unknown
			// stage yields an empty list.
			if (!GLOBAL_STAGE.equals(stage)) {
				// An entry with a null stage also throws here, because equals is called on the
				// entry's value rather than on the requested stage.
				metrics = details.getStageUsageDetails().stream().filter(metric -> metric.getStage().equals(stage))
						.collect(Collectors.toList());
			} else {
				metrics = details.getOverAllUsageDetails();
			}

			// This only guards the overall list or a null list from the manager, because the
			// stream path always returns a list.
			if (metrics == null) {
				metrics = Collections.emptyList();
			}

			// A csv or pdf request is answered with that report alone; any other format gets the
			// IData array.
			if (CSV_FORMAT.equalsIgnoreCase(format)) {
				converter.convertToCSV(metrics, fromDate, toDate, stage, detailed, pipelineCursor);
			} else if (PDF_FORMAT.equalsIgnoreCase(format)) {
				// Unlike CSV, the PDF conversion gets no detailed flag.
				converter.convertToPDF(metrics, fromDate, toDate, stage, pipelineCursor);
			} else {
				converter.convertToIDataArray(metrics.toArray(), pipelineCursor);
			}

			// The status is set only after the conversion has succeeded, so a converter failure is
			// answered by the catch instead.
			APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(200);
		} catch (Exception exception) {
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			// The same message code as the criteria handler's GET is used, and the method type
			// tells the two apart.
			PGMediatorFaultHandler.LOG_RES.logger().error("0005.0049",
					new Object[] { MethodType.GET, exception.getMessage() }, exception.getCause());
			throw new BadRequestException(exception);
		}
	}

	/**
	 * Goes back PERIOD - 1 = 11 months, so the range spans 12 months when the current month is
	 * counted. Calendar clamps the day: the 31st can land on the last day of a shorter month.
	 */
	private String getPreviousYear() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
		Calendar cal = Calendar.getInstance();
		// For example, a call made in March moves back to April of the previous year, keeping the
		// day of the month where that month allows it.
		cal.add(Calendar.MONTH, -PERIOD + 1);
		Date previousYear = cal.getTime();
		return dateFormat.format(previousYear).toString();
	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		throw new MethodNotAllowedException("Method not allowed");
	}

	/**
	 * The converter factory bean is fetched on every call, and the result is cast by the caller.
	 */
	private static Converter getConveter() {
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.GLOBAL_USAGE_DETAILS);
	}

	private int monthsBetween(Date d1, Date d2) {
		return 1 + Math.toIntExact(ChronoUnit.MONTHS.between(d1.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(),
				d2.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()));
	}

	private GlobalLicenseMetricsManager getManager() {
		return new GlobalLicenseMetricsManager();
	}

}
