/*
 * Static helpers that turn purge durations and date bounds into values for a search backend.
 * getISOFormat rewrites a compact duration into ISO 8601 form, getDateFromDurationString subtracts
 * such a duration from the current time to get a cutoff date, and getQuery builds a JSON
 * bool/filter/range query on a date field picked by event type. validateDateRange checks bounds
 * parsed with DATE_FORMAT.
 */
package com.zallador.apigateway.core.purge;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import org.apache.commons.lang.StringUtils;

public class PurgeUtil {
	
	private static PGLoggingResources LOGGER = new PGLoggingResources(PurgeUtil.class,
			ILoggerProvider.LoggingFacility.ADMINISTRATION);
	static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	static final String EXCEPTION_WHILE_PARSING = "Error while parsing";
	
	public static Date getDateFromDurationString(String duration)throws Exception{
		
		Date dateObj = null;
		LOGGER.logger().traceString("duration :"+duration);
		// The input must already be in ISO 8601 duration form, such as the output of getISOFormat;
		// otherwise the factory rejects it.
		Duration durationObj =  DatatypeFactory.newInstance().newDuration(duration);
		long timeInMilliSeconds = durationObj.getTimeInMillis(Calendar.getInstance());
		// The length is measured from the current calendar, so months and years follow real
		// calendar lengths; subtracting it from now gives the cutoff, e.g. P1D yields the instant
		// one day earlier.
		timeInMilliSeconds = Calendar.getInstance().getTimeInMillis() - timeInMilliSeconds;
		dateObj =  new Date(timeInMilliSeconds);
		LOGGER.logger().traceString("Until date :"+ dateObj);
		
		return dateObj;
	}
	
public static String getISOFormat(String inputDuration) {
		
		LOGGER.logger().traceString("inputDuration :"+inputDuration);
		
		String isoFormat = "P";
		int timeIndex = 0;
		
		// d, M and y each end the date part, with d checked first and M meaning months; the index
		// just past the first unit found splits date from time, e.g. "1M2d3h" splits at 4 into
		// "1M2d" and "3h", giving "P1M2DT3H".
		if(inputDuration.indexOf('d') != -1){
			timeIndex = inputDuration.indexOf('d') + 1;
		}else if (inputDuration.indexOf('M') != -1) {
			timeIndex = inputDuration.indexOf('M') + 1;
		}else if (inputDuration.indexOf('y') != -1) {
			timeIndex = inputDuration.indexOf('y') + 1;
		}else{
			// No date unit means the whole string is time, e.g. "5m" becomes "PT5M".
			isoFormat = isoFormat +"T"+ inputDuration.toUpperCase();
			LOGGER.logger().traceString("Only time portion present");
			return isoFormat; 
		}
		
		// E.g. "2y" has its split at index 2, which equals the length, so the result is "P2Y" with
		// no T.
		if(timeIndex == inputDuration.length()){//there is no time portion in the string
			LOGGER.logger().traceString("Only date portion present");
			isoFormat = isoFormat + inputDuration.toUpperCase();
		}else {
			String date = inputDuration.substring(0, timeIndex);
			String time = inputDuration.substring(timeIndex, inputDuration.length());
			LOGGER.logger().traceString("Both date & time portions present");
			isoFormat = isoFormat + date.toUpperCase() + "T" + time.toUpperCase();
		}
		return isoFormat;
	}

// Builds a range query on the date field that belongs to the given event type
public static String getQuery(Date fromDate,Date toDate, String eventType){


		StringBuilder query = new StringBuilder();
		query.append("{\n   \"query\": {\n      \"bool\": {\n");

		// Application logs filter on timestamp, the three trace span types on startDate, and any
		// other type on creationDate.
		if("applicationlogs".equals(eventType)){
			query.append("\n         \"filter\": {\n");
			query.append("   \"range\": {\n");
			query.append("  \"timestamp\": {");
        }else if("mediatorTraceSpan".equals(eventType)){
        	query.append("\n         \"filter\": {\n");
        	query.append("   \"range\": {\n");
        	query.append("  \"startDate\": {");
        }else if("serverLogTraceSpan".equals(eventType)){
        	query.append("\n         \"filter\": {\n");
        	query.append("   \"range\": {\n");
        	query.append("  \"startDate\": {");
        }else if("requestResponseTraceSpan".equals(eventType)){
        	query.append("\n         \"filter\": {\n");
        	query.append("   \"range\": {\n");
        	query.append("  \"startDate\": {");
        }else {
        	query.append("\n         \"filter\": {\n");
        	query.append("   \"range\": {\n");
        	query.append("  \"creationDate\": {");
        }
         
        // Bounds are epoch milliseconds and both are inclusive; when both dates are null the range
        // object stays empty.
        if(fromDate != null){
        	query.append("\"gte\": ").append(fromDate.getTime());
        }
        if(fromDate != null && toDate != null){
        	query.append(",");
        }
        if(toDate != null) {
        	query.append("\"lte\": ").append(toDate.getTime()) ;
        }

        // Closes the field, range, filter, bool, query and root objects in that order.
        query.append("}\n   }\n  }\n  }\n  }\n  }");

		return query.toString();
	
	}

public static boolean validateDateRange(String fromDateString, String toDateString) {

	Date fromDate = null, toDate = null;

	if(StringUtils.isNotBlank(fromDateString)){
		fromDate = stringToDate(fromDateString);
    }
    if(StringUtils.isNotBlank(toDateString)){
    	toDate = stringToDate(toDateString);
    }

    // Blank or unparseable input counts as absent, so at least one usable bound is needed; with
    // both present, equal dates return false because before is strict.
    if(fromDate == null && toDate == null){
    	return false;
    }else if(fromDate != null && toDate != null){
		return fromDate.before(toDate);
	}
	return true;
}


/**
 * Returns null on a parse failure, which the caller treats the same as a blank string.
 */
private static Date stringToDate(String stringDate) {
	try {
		return new SimpleDateFormat(DATE_FORMAT).parse(stringDate);
	} catch (ParseException e) {
		LOGGER.logger().infoString("Parse Exception while parsing date: " +stringDate);
		LOGGER.logger().errorString(e.getMessage());
		LOGGER.logger().debugStackTrace(() -> EXCEPTION_WHILE_PARSING , e );
		return null;
	}
}
}
