/*
 * Shared constants for the cloud code: a properties file path, string keys, single-character
 * separators, paging defaults, a logo file name, and date pattern strings together with the
 * DateTimeFormatter built from each pattern.
 */
package com.zallador.apigateway.cloud.utils;

import java.time.format.DateTimeFormatter;

public class Constants {
	/**
	 * The path is relative, so it resolves against the working directory of the running process.
	 */
	public static final String APIGConfigFile = "packages/WmAPIGateway/config/resources/cloud/apigcloud.properties";
	public static final String KEY_CUSTOMER = "customer";
	public static final String KEY_CUSTOMER_NAME_CAPABILITY = "name";
	public static final String KEY_ID = "id";
	public static final String FROM_DATE = "fromDate";
	public static final String TO_DATE = "toDate";
	public static final String DATE = "date";
	public static final String ROOTDOC_ID = "_id";

	public static final String KEY_MONTH_AND_YEAR = "monthAndYear";
	public static final char KEY_DELIMITER = '-';
	public static final char CHAR_SEMI_COLON = ';';
	public static final char CHAR_SPACE = ' ';
	public static final char CHAR_DOT = '.';
	public static final char LEFT_PAREN = '(';
	public static final char RIGHT_PAREN = ')';
	public static final char FORWARD_SLASH = '/';

	public static final String MONTH_AND_YEAR_SPLIT = "-";
	/**
	 * The month has no leading zero and is joined to a four-digit year by the same hyphen as
	 * MONTH_AND_YEAR_SPLIT, so splitting on that string gives the month first and then the year.
	 */
	public static final String MONTH_AND_YEAR_FORMAT = "M-yyyy";
	public static final String STR_EMPTY = "";
	public static final int SCROLL_TO = -1;
	public static final int SCROLL_SIZE = -1;

	public static final Integer MAX_SIZE_DEFAULT = 10000;

	public static final String DATE_MONTH_YEAR_FORMAT = "d-M-yyyy";
	public static final String ABBR_DATE_MONTH_FORMAT = "dd/MM";
	public static final String ABBR_MONTH_AND_YEAR_FORMAT = "MMM-yyyy";

	/**
	 * DateTimeFormatter instances are immutable and thread-safe, so these can be shared by all
	 * callers. Each one is built from the pattern constant above whose name it shares.
	 */
	public static final DateTimeFormatter DATE_MONTH_YEAR_FORMATTER = DateTimeFormatter.ofPattern(DATE_MONTH_YEAR_FORMAT);
	public static final DateTimeFormatter MONTH_YEAR_FORMATTER = DateTimeFormatter.ofPattern(MONTH_AND_YEAR_FORMAT);
	public static final DateTimeFormatter ABBR_MONTH_YEAR_FORMATTER = DateTimeFormatter.ofPattern(ABBR_MONTH_AND_YEAR_FORMAT);
	public static final DateTimeFormatter ABBR_DATE_MONTH_FORMATTER = DateTimeFormatter.ofPattern(ABBR_DATE_MONTH_FORMAT);
	public static final String LOGO_FILE_NAME = "API-Gateway-logo.jpg";
}
