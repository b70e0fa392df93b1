/*
 * Turns a list of per-API license metrics into downloadable usage reports, either as a PDF table
 * or as CSV text, and into an IData array for the service pipeline. convertToPDF and convertToCSV
 * first set a Content-Disposition header through the pub.flow services, then hand the generated
 * bytes to the response, and log failures instead of throwing them. Both report shapes have the
 * same three leading columns and one row per API. addAPIInformation fills those leading cells, and
 * the rest of the row holds either monthly sums from addAPIInvocationCount or daily sums from
 * getTotalCount. The monthly layouts cover at most twelve month windows from getMonthsEnumeration,
 * each window clipped to the requested end date.
 */
package com.zallador.apigateway.is.converter.cloud;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.cloud.metering.managers.GlobalCustomerMetaInfoManager;
import com.zallador.apigateway.cloud.model.metering.CustomerMetaInfo;
import com.zallador.apigateway.cloud.model.metering.LicenseMetricsInfo;
import com.zallador.apigateway.cloud.utils.Constants;
import com.zallador.apigateway.is.converter.AbstractConverter;
import com.zallador.apigateway.is.util.CSVGeneratorUtil;
import com.zallador.apigateway.is.util.Column;
import com.zallador.apigateway.is.util.PDFTableGenerator;
import com.zallador.apigateway.is.util.Table;
import com.zallador.apigateway.is.util.TableBuilder;
import com.zallador.apigateway.is.util.TextAlignment;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.mediators.PGMediatorFaultHandler;
import com.zallador.pg.utils.Utils;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Keeps no instance state, so each call builds its own mapper, formatters and row lists.
 */
public class GlobalUsageDetailsConverter extends AbstractConverter {

	public static final String BEAN_NAME = "GlobalUsageDetailsConverter";
	/**
	 * Pipeline key under which convertToIDataArray puts the array of serialized metrics.
	 */
	public static final String USAGE_DETAILS = "apiUsageDetails";
	private static final String EMPTY = "";
	private static final int DEFAULT_USER_SPACE_UNIT_DPI = 72;
	/**
	 * PDF user space has 72 units per inch; dividing by 25.4 millimetres per inch gives about 2.83
	 * units per millimetre.
	 */
	private static final float MM_TO_UNITS = (1 / (10 * 2.54f)) * DEFAULT_USER_SPACE_UNIT_DPI;

	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
		// Not used
		return null;
	}

	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
		// Not used
	}

	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
		List<IData> criteriaIData = new ArrayList<IData>();
		ObjectMapper mapper = new ObjectMapper();
		// create criteriaIData for each LicenseMetricsInfo
		for (Object object : objects) {
			// Every element must be a LicenseMetricsInfo; any other type fails the cast and aborts
			// the call before anything is put into the pipeline.
			LicenseMetricsInfo criteria = (LicenseMetricsInfo) object;
			// Round-trips through JSON so the bean's Jackson-serialized properties become IData
			// fields through the inherited jsonStringToDocument.
			String criteriaResponsePayload = mapper.writeValueAsString(criteria);
			IData aliasIData = jsonStringToDocument(criteriaResponsePayload);
			criteriaIData.add(aliasIData);
		}
		// add criteriaIData to service pipeline
		IDataUtil.put(pipelineCursor, USAGE_DETAILS, criteriaIData.toArray(new IData[criteriaIData.size()]));
	}
	
	public void convertToPDF(List<LicenseMetricsInfo> metrics, String fromDate, String untilDate, String stage,
			IDataCursor pipelineCursor) {
		try {
			Date today = new Date();
			SimpleDateFormat reportDateFormat = new SimpleDateFormat("dd-MM-yyyy");
			// The file name is localized message 0005.0102 filled with today's date as dd-MM-yyyy.
			// It is set before the PDF is built, so if generation fails the header stays set, no
			// body is attached and the error is only logged.
			setAttachmentHeader(PGMediatorFaultHandler.LOG_RES.getLocalizedMessage("0005.0102",
					new Object[] { reportDateFormat.format(today).toString() }) + ".pdf");
			// generatePDFTable returns a single table, which PDFTableGenerator renders; the
			// resulting bytes become the response body with the PDF content type.
			addAttachments(new PDFTableGenerator().generatePDF(generatePDFTable(metrics, fromDate, untilDate, stage)).toByteArray(),
					"application/pdf");
		} catch (Exception e) {
			PGMediatorFaultHandler.LOG_RES.logger().error("0150.0001", new Object[] { e.getMessage() });
		}
	}
	
	public void convertToCSV(List<LicenseMetricsInfo> metrics, String fromDate, String untilDate, String stage, String detailed,
			IDataCursor pipelineCursor) {
		StringBuffer csvData = generateData(metrics, fromDate, untilDate, detailed);
		Date today = new Date();
		SimpleDateFormat reportDateFormat = new SimpleDateFormat("dd-MM-yyyy");
		setAttachmentHeader(PGMediatorFaultHandler.LOG_RES.getLocalizedMessage("0005.0102",
				new Object[] { reportDateFormat.format(today).toString() }) + ".csv");
		try {
			// Encodes with the gateway's configured charset; only an unsupported encoding is
			// caught here, because the header and response helpers already log their own failures.
			addAttachments(String.valueOf(csvData).getBytes(Utils.getAPIGatewayCharsetEncoding()), "text/plain");
		} catch (UnsupportedEncodingException e) {
			PGMediatorFaultHandler.LOG_RES.logger().error("0150.0001", new Object[] { e.getMessage() });
		}
	}
	
	private List<Table> generatePDFTable(List<LicenseMetricsInfo> metrics, String fromDate, String untilDate, String stage)
			throws Exception {
		List<Column> columns = new ArrayList<Column>();
		// The widths 200, 220 and 65, plus 55 for each month column, set the table layout; these
		// three headers match createCSVHeaderRow.
		columns.add(new Column("API ID", 200));
		columns.add(new Column(PGMediatorFaultHandler.LOG_RES.getLocalizedMessage("0005.0100", new Object[0]), 220));
		columns.add(new Column(PGMediatorFaultHandler.LOG_RES.getLocalizedMessage("0005.0101", new Object[0]), 65));

		// d-M-yyyy accepts day and month with or without a leading zero.
		DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("d-M-yyyy");
		List<LocalDate> monthsEnumeration = getMonthsEnumeration(fromDate, untilDate, dateTimeFormatter);
		LocalDate endLocalDate = LocalDate.parse(untilDate, dateTimeFormatter);
		for (LocalDate localDate : monthsEnumeration) {
			// A window ends one day before the same day of the next month and is clipped to the
			// end date when it overshoots.
			LocalDate toDate = localDate.plusMonths(1).minusDays(1);
			String monthRange = getMonthRangeHeader(Constants.ABBR_DATE_MONTH_FORMATTER,
					Constants.ABBR_MONTH_YEAR_FORMATTER, localDate, toDate.isAfter(endLocalDate) ? endLocalDate : toDate);
			columns.add(new Column(monthRange, 55, TextAlignment.ALIGN_RIGHT));
		}

		// Sorts the caller's list in place by LicenseMetricsInfo's natural ordering; the
		// LinkedHashSet below keeps API ids in that sorted first-seen order.
		Collections.sort(metrics);

		Set<String> apiIds = metrics.stream().map(metric -> metric.getApiId()).collect(Collectors.toCollection(LinkedHashSet::new));
		List<List<String>> tableContent = new ArrayList<>();
		apiIds.forEach(apiId -> {
			List<String> apiRow = new ArrayList<>();
			tableContent.add(apiRow);
			// Every id in apiIds came from some metric, so a first match always exists and the
			// three info cells come before the monthly counts.
			metrics.stream().filter(d -> d.getApiId().equals(apiId)).findFirst().ifPresent(addAPIInformation(apiRow));
			addAPIInvocationCount(metrics, apiRow, monthsEnumeration, Constants.MONTH_YEAR_FORMATTER, apiId);
		});

		// Rows are sized 3 plus one per month, then each is replaced by the row list's own array;
		// the length is the same, since addAPIInvocationCount adds exactly one cell per month.
		String[][] content = new String[apiIds.size()][3 + monthsEnumeration.size()];
		for (int i = 0; i < tableContent.size(); i++) {
			content[i] = tableContent.get(i).toArray(new String[tableContent.get(i).size()]);
		}

		// In landscape A3 the page's vertical extent equals the portrait width, so the table
		// height is that extent minus 40 units.
		float tableHeight = PDPage.PAGE_SIZE_A3.getWidth() - 40;

		GlobalCustomerMetaInfoManager manager = new GlobalCustomerMetaInfoManager();
		// The heading lines below call getCapabilities() without a null check; a null there throws
		// and is logged by convertToPDF.
		CustomerMetaInfo customerMetaInfo = manager.getCustomerMetaInfo();
		// The heading ends at the last window's natural end, or at the parsed end date when there
		// are no windows; when that end overshoots, the caller's untilDate string is printed as
		// given.
		LocalDate toDate = monthsEnumeration.isEmpty() ? endLocalDate
				: monthsEnumeration.get(monthsEnumeration.size() - 1).plusMonths(1).minusDays(1);
		List<String> headingTextList = new ArrayList<>();
		headingTextList.add("From "+fromDate+" to "+ (toDate.isAfter(endLocalDate) ? untilDate : toDate.format(Constants.DATE_MONTH_YEAR_FORMATTER)));
		headingTextList.add("Customer name: "+ customerMetaInfo.getCustomer() + ", Stage: " + stage);
		// A billing day of 0 is shown as 1, the same default that PresentLimitsConverter applies.
		headingTextList.add("Billing day of month: "+ (customerMetaInfo.getCapabilities().getBillingDayOfMonth() == 0 ? 1 : customerMetaInfo.getCapabilities().getBillingDayOfMonth() ));
		
		Table table = new TableBuilder()
				.setCellMargin(2f)
				.setColumns(columns)
				.setContent(content)
				.setHeight(tableHeight)
				.setNumberOfRows(content.length)
				.setRowHeight(25f)
				.setMargin(20f)
				.setPageSize(PDPage.PAGE_SIZE_A3)
				.setLandscape(true)
				.setTextFont(PDType1Font.HELVETICA)
				.setHeaderFont(PDType1Font.HELVETICA_BOLD)
				.setFontSize(10)
				.build();
		
		table.setHeadingText("API USAGE DETAILS REPORT");
		table.setResourcePathForLogo("API-Gateway-logo.jpg");
		table.setHeadingRows(headingTextList);		

		// A raw list holding the single table, returned as the declared List<Table>.
		List tableList = new ArrayList();
		tableList.add(table);
		return tableList;
	}
	
	private StringBuffer getCSVDataForMonthlyAggregation(List<LicenseMetricsInfo> metrics, String fromDate, String endDate) {
		StringBuffer csvDataBuffer = new StringBuffer();
		// One list is reused for every line, so each line must be written before the next clear
		// empties it.
		List<String> csvEntry = createCSVHeaderRow();

		// Parsed with Constants.DATE_MONTH_YEAR_FORMATTER instead of the PDF path's d-M-yyyy
		// pattern.
		List<LocalDate> monthsEnumeration = getMonthsEnumeration(fromDate, endDate, Constants.DATE_MONTH_YEAR_FORMATTER);
		LocalDate endLocalDate = LocalDate.parse(endDate, Constants.DATE_MONTH_YEAR_FORMATTER);

		for (LocalDate localDate : monthsEnumeration) {
			LocalDate toDate = localDate.plusMonths(1).minusDays(1);
			csvEntry.add(getMonthRangeHeader(Constants.ABBR_DATE_MONTH_FORMATTER, Constants.ABBR_MONTH_YEAR_FORMATTER,
					localDate, toDate.isAfter(endLocalDate) ? endLocalDate : toDate));
		}

		CSVGeneratorUtil.writeLine(csvDataBuffer, csvEntry);

		// A hash-based set, so the order of API rows in the CSV is not guaranteed.
		Set<String> apiIds = metrics.stream().map(d -> d.getApiId()).collect(Collectors.toSet());
		apiIds.forEach(apiId -> {
			csvEntry.clear();
			metrics.stream().filter(d -> d.getApiId().equals(apiId)).findFirst().ifPresent(addAPIInformation(csvEntry));
			addAPIInvocationCount(metrics, csvEntry, monthsEnumeration, Constants.MONTH_YEAR_FORMATTER, apiId);

			CSVGeneratorUtil.writeLine(csvDataBuffer, csvEntry);
		});
		return csvDataBuffer;
	}
	
	private StringBuffer getCSVDataForDailyAggregation(List<LicenseMetricsInfo> metrics, String fromDate, String toDate) {
		StringBuffer csvDataBuffer = new StringBuffer();
		// Sorting a copy leaves the caller's list in its original order.
		List<LicenseMetricsInfo> sortedList = metrics.stream().collect(Collectors.toList());
		sortedList.sort(Comparator.comparing(LicenseMetricsInfo::getApiName));
		List<String> csvEntry = createCSVHeaderRow();

		// d-MM-yyyy requires a two-digit month.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("d-MM-yyyy");
		LocalDate fromLocalDate = LocalDate.parse(fromDate, formatter);
		LocalDate toLocalDate = LocalDate.parse(toDate, formatter);

		// One column per day with both ends included: the 1st to the 3rd gives three date columns
		// then Total, and an end date before the start gives none.
		while (fromLocalDate.isBefore(toLocalDate) || fromLocalDate.isEqual(toLocalDate)) {
			csvEntry.add(fromLocalDate.format(Constants.DATE_MONTH_YEAR_FORMATTER));
			fromLocalDate = fromLocalDate.plusDays(1);
		}

		csvEntry.add("Total");

		CSVGeneratorUtil.writeLine(csvDataBuffer, csvEntry);

		Set<String> apiIds = sortedList.stream().map(d -> d.getApiId()).collect(Collectors.toSet());

		apiIds.forEach(apiId -> {
			csvEntry.clear();
			sortedList.stream().filter(d -> d.getApiId().equals(apiId)).findFirst().ifPresent(addAPIInformation(csvEntry));
			// Each row restarts from fromDate, this time parsed with the constant formatter
			// instead of the d-MM-yyyy pattern above.
			LocalDate from = LocalDate.parse(fromDate, Constants.DATE_MONTH_YEAR_FORMATTER);
			long apiSum = 0l;
			while (from.isBefore(toLocalDate) || from.isEqual(toLocalDate)) {
				String date = from.format(Constants.DATE_MONTH_YEAR_FORMATTER);
				// getTotalCount adds up every metric for that API and day, so several entries for
				// one day are summed; apiSum then fills the Total column.
				long totalCount = getTotalCount(sortedList, apiId, date);
				csvEntry.add("" + totalCount);
				apiSum += totalCount;
				from = from.plusDays(1);
			}
			csvEntry.add("" + apiSum);

			CSVGeneratorUtil.writeLine(csvDataBuffer, csvEntry);
		});

		csvEntry.clear();
		// Footer row: the label plus two empty cells fill the three info columns, so the per-day
		// sums line up under the date headers.
		csvEntry.add("Total");
		csvEntry.add(EMPTY);
		csvEntry.add(EMPTY);

		fromLocalDate = LocalDate.parse(fromDate, Constants.DATE_MONTH_YEAR_FORMATTER);
		while (fromLocalDate.isBefore(toLocalDate) || fromLocalDate.isEqual(toLocalDate)) {
			String date = fromLocalDate.format(Constants.DATE_MONTH_YEAR_FORMATTER);

			// Sums across all APIs for the day, so each footer cell equals the total of the column
			// above it.
			List<LicenseMetricsInfo> collect = sortedList.stream().filter(d -> d.getDate().equals(date))
					.collect(Collectors.toList());
			long sum = collect.stream().mapToLong(d -> d.getTotalCount()).sum();
			csvEntry.add("" + sum);

			fromLocalDate = fromLocalDate.plusDays(1);
		}

		// A blank cell under the Total column keeps the footer as wide as the header row.
		csvEntry.add(EMPTY);

		CSVGeneratorUtil.writeLine(csvDataBuffer, csvEntry);

		return csvDataBuffer;
	}

	private StringBuffer generateData(List<LicenseMetricsInfo> metrics, String fromDate, String untilDate,
			String detailed) {

		// Only the exact string "true" selects daily output; null or any other value, including
		// "TRUE", gives the monthly layout.
		if (detailed != null && "true".equals(detailed)) {
			return getCSVDataForDailyAggregation(metrics, fromDate, untilDate);
		} else {
			return getCSVDataForMonthlyAggregation(metrics, fromDate, untilDate);
		}
	}

	/**
	 * Returns the first matching count, not a sum, or 0 when no metric matches both apiId and the
	 * date string.
	 */
	private long getAPIUsage(String date, String apiId, List<LicenseMetricsInfo> metrics) {
		List<Long> counts = metrics.stream().filter(Objects::nonNull).filter(metric -> metric.getApiId().equals(apiId))
				.filter(Objects::nonNull).filter(metric -> metric.getDate().equals(date)).filter(Objects::nonNull)
				.map(metric -> metric.getTotalCount()).collect(Collectors.toList());

		if (counts != null && counts.isEmpty() == false) {
			return counts.get(0);
		}
		return 0;
	}

	/**
	 * Sums getAPIUsage for each day from the given day, month and year through one day before the
	 * same day of the next month, for example the 5th through the 4th. Date keys are built as
	 * d-M-yyyy without leading zeros.
	 */
	private long getAPIUsageMonthwise(int day, int month, int year, String apiId, List<LicenseMetricsInfo> metrics) {

		LocalDate startDate = LocalDate.now().withDayOfMonth(day).withMonth(month).withYear(year);
		LocalDate endDate = LocalDate.now().withDayOfMonth(day).withMonth(month).withYear(year);
		endDate = endDate.plusMonths(1).minusDays(1);

		long apiCount = 0l;
		while (startDate.isBefore(endDate) || startDate.isEqual(endDate)) {
			apiCount = apiCount
					+ getAPIUsage(startDate.getDayOfMonth() + "-" + startDate.getMonthValue() + "-" + startDate.getYear(),
							apiId, metrics);
			startDate = startDate.plusDays(1);
		}
		return apiCount;
	}

	private LicenseMetricsInfo getMetric(String apiId, List<LicenseMetricsInfo> metrics) {
		// Throws IndexOutOfBoundsException when no metric has the given apiId.
		return metrics.stream().filter(metric -> metric.getApiId().equals(apiId)).collect(Collectors.toList()).get(0);
	}
	
	/**
	 * Calls pub.flow:setResponseHeader with an attachment Content-Disposition carrying the quoted
	 * file name; failures are logged, not thrown.
	 */
	private void setAttachmentHeader(String downloadableFileName) {
		try {
			IData input = IDataFactory.create(0);
			IDataCursor idc = input.getCursor();
			idc.insertAfter("fieldName", "Content-Disposition");
			idc.insertAfter("fieldValue", "attachment; filename=\"" + downloadableFileName + "\"");
			idc.destroy();
			Service.doInvoke("pub.flow", "setResponseHeader", input);
		} catch (Exception e) {
			PGMediatorFaultHandler.LOG_RES.logger().error("0150.0001", new Object[] { e.getMessage() });
		}
	}

	/**
	 * Hands the bytes and content type to pub.flow:setResponse as the response body; failures are
	 * logged only.
	 */
	private void addAttachments(byte[] bytes, String contentType) {
		try {
			IData input = IDataFactory.create(0);
			IDataCursor idc = input.getCursor();
			idc.insertAfter("responseBytes", bytes);
			idc.insertAfter("contentType", contentType);
			idc.destroy();
			Service.doInvoke("pub.flow", "setResponse", input);
		} catch (Exception e) {
			PGMediatorFaultHandler.LOG_RES.logger().error("0150.0001", new Object[] { e.getMessage() });
		}
	}

	/**
	 * Starts at fromDate and steps one month at a time while the start is strictly before the end,
	 * keeping at most 12 starts. From the 15th to the 10th two months later this yields two
	 * starts, and equal or reversed dates yield none. A start on the 31st drops to the 28th or
	 * 29th after February and stays there.
	 */
	private List<LocalDate> getMonthsEnumeration(String fromDate, String toDate, DateTimeFormatter formatter) {
		LocalDate startDate = LocalDate.parse(fromDate, formatter);
		LocalDate endDate = LocalDate.parse(toDate, formatter);
		List<LocalDate> monthsEnumeration = new ArrayList<>();
		while (monthsEnumeration.size() < 12 && startDate.isBefore(endDate)) {
			monthsEnumeration.add(startDate);
			startDate = startDate.plusMonths(1);
		}
		return monthsEnumeration;
	}

	/**
	 * Builds "<month-year> (<from> - <to>)", using the month-year formatter for the label and the
	 * other formatter for both bounds.
	 */
	private String getMonthRangeHeader(DateTimeFormatter formatter, DateTimeFormatter abbrMonthAndYearFormatter,
			LocalDate localDate, LocalDate toDate) {
		return new StringBuilder().append(localDate.format(abbrMonthAndYearFormatter))
				.append(' ').append('(').append(localDate.format(formatter))
				.append(' ').append('-').append(' ').append(toDate.format(formatter)).append(')')
				.toString();
	}

	/**
	 * Returned as a consumer so it can be passed to Optional.ifPresent; a null version becomes an
	 * empty cell.
	 */
	private java.util.function.Consumer<LicenseMetricsInfo> addAPIInformation(List<String> apiRow) {
		return d -> {
			apiRow.add(d.getApiId());
			apiRow.add(d.getApiName());
			apiRow.add(d.getApiVersion() != null ? d.getApiVersion() : EMPTY);
		};
	}

	/**
	 * Adds one cell per month, summing every metric for the API whose monthAndYear equals the
	 * window start formatted with the given formatter, so each window is matched only by the label
	 * of the month it starts in.
	 */
	private void addAPIInvocationCount(Collection<LicenseMetricsInfo> metrics, List<String> csvEntry,
			List<LocalDate> monthsEnumeration, DateTimeFormatter monthAndYearFormatter, String apiId) {
		for (LocalDate localDate : monthsEnumeration) {
			List<LicenseMetricsInfo> collect = metrics.stream().filter(
					d -> d.getApiId().equals(apiId) && d.getMonthAndYear().equals(localDate.format(monthAndYearFormatter)))
					.collect(Collectors.toList());
			csvEntry.add("" + collect.stream().mapToLong(d -> d.getTotalCount()).sum());
		}
	}

	/**
	 * The returned list is mutable; callers append date columns to it and later clear and reuse it
	 * for data rows.
	 */
	private List<String> createCSVHeaderRow() {
		List<String> csvEntry = new ArrayList<>();

		csvEntry.add("API ID");
		csvEntry.add(PGMediatorFaultHandler.LOG_RES.getLocalizedMessage("0005.0100", new Object[0]));
		csvEntry.add(PGMediatorFaultHandler.LOG_RES.getLocalizedMessage("0005.0101", new Object[0]));
		return csvEntry;
	}

	/**
	 * Unlike getAPIUsage, this sums all matches and returns 0 when there are none.
	 */
	private long getTotalCount(Collection<LicenseMetricsInfo> daywiseAggregatedDetails, String apiId, String date) {
		List<LicenseMetricsInfo> collect = daywiseAggregatedDetails.stream()
				.filter(d -> d.getApiId().equals(apiId) && d.getDate().equals(date)).collect(Collectors.toList());
		return collect.stream().mapToLong(d -> d.getTotalCount()).sum();
	}
}
