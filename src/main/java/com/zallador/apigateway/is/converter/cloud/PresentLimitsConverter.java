/*
 * Serializes a customer's metering limits into the service pipeline as an IData document and adds
 * the current billing period as a date-range string. convertToIData does all the work; the other
 * overrides return null or do nothing.
 */
package com.zallador.apigateway.is.converter.cloud;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zallador.apigateway.cloud.model.metering.CustomerMetaInfo;
import com.zallador.apigateway.is.converter.AbstractConverter;
import com.zallador.pg.exceptions.BadRequestException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class PresentLimitsConverter extends AbstractConverter {

	public static final String BEAN_NAME = "presentLimitsConverter";
	public static final String LIMIT_DETAILS = "limitDetails";

	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
		// Not used
		return null;
	}

	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
		// Any object other than a CustomerMetaInfo fails the cast before anything is put.
		CustomerMetaInfo limits = (CustomerMetaInfo) object;
		ObjectMapper mapper = new ObjectMapper();
		// Null properties are left out and map keys come out sorted.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		mapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
		String apiUsagePayload = null;
		apiUsagePayload = mapper.writeValueAsString(limits);
		IData apiResponseOutput = jsonStringToDocument(apiUsagePayload);
		IDataUtil.put(pipelineCursor, LIMIT_DETAILS, apiResponseOutput);
		// Needs non-null capabilities, or this line throws after limitDetails has already been
		// put.
		String date = getBillingDate(limits.getCapabilities().getBillingDayOfMonth());
		IDataUtil.put(pipelineCursor, "billingDate", date);
	}

	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
		// Not used
	}
	
	/**
	 * Day 0 falls back to 1. If the billing day is today or later this month, the period runs from
	 * that day last month to the day before it this month; otherwise it runs from that day this
	 * month to the day before it next month. For example, today the 20th with billing day 15 gives
	 * the 15th of this month to the 14th of next month, formatted as d/MM/yyyy.
	 */
	private String getBillingDate(int dayOfMonth) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("d/MM/yyyy");
		if(dayOfMonth == 0) {
			dayOfMonth = 1;
		}
		LocalDate currentDate = LocalDate.now();
		LocalDate futureDate;
		if(dayOfMonth >= currentDate.getDayOfMonth()) {
			currentDate = currentDate.minusMonths(1);
			futureDate = LocalDate.now().withDayOfMonth(dayOfMonth);
		}
		else {
			futureDate = LocalDate.now().plusMonths(1).withDayOfMonth(dayOfMonth);
		}
		currentDate = currentDate.withDayOfMonth(dayOfMonth);
		futureDate = futureDate.minusDays(1);
		
		return currentDate.format(formatter) +  " - " + futureDate.format(formatter);
	}
}
