package com.zallador.apigateway.core.manager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Class which is used to parse API Duration String to a date.
 */
public class DurationParser {

	private static final String EXP_VERIFICATION_ANY_CHARACTER_ZERO_OR_MORE_OCCURRENCE = ".*";
	/**
	 * Deliberately opens a group that each unit pattern closes, so every token reads "(digits,
	 * optional spaces, unit)". For example, "12 days" or "12d".
	 */
	private static final String EXP_VERIFICATION_DIGIT_OCCURRENCE = "(\\d+(\\s)*";
	private static final String EXP_VERIFICATION_CLOSING = ")";
	private static final String EXP_VERIFICATION_YEAR_STRING = "((y|Y)((e|E)(a|A)(r|R)(s|S)?)?)";
	/**
	 * Units are matched case-insensitively through letter alternatives. Year accepts "y", "year"
	 * and "years".
	 */
	private static final String EXP_VERIFICATION_YEAR = EXP_VERIFICATION_DIGIT_OCCURRENCE + EXP_VERIFICATION_YEAR_STRING + ")";

	/**
	 * A bare "m" means months, not minutes. The lookahead stops "m" from matching when "i"
	 * follows, so "5 min" is not read as a month.
	 */
	private static final String EXP_VERIFICATION_MONTH_STRING = "((m|M)(((o|O)(n|N)(t|T)(h|H)(s|S)?)?)(?!(i|I)))";
	private static final String EXP_VERIFICATION_MONTH = EXP_VERIFICATION_DIGIT_OCCURRENCE + EXP_VERIFICATION_MONTH_STRING + EXP_VERIFICATION_CLOSING;

	private static final String EXP_VERIFICATION_DAY_STRING = "((d|D)((a|A)(y|Y)(s|S)?)?)";
	private static final String EXP_VERIFICATION_DAY = EXP_VERIFICATION_DIGIT_OCCURRENCE + EXP_VERIFICATION_DAY_STRING + EXP_VERIFICATION_CLOSING;

	private static final String EXP_VERIFICATION_HOUR_STRING = "((h|H)((o|O)(u|U)(r|R)(s|S)?)?)";
	private static final String EXP_VERIFICATION_HOUR = EXP_VERIFICATION_DIGIT_OCCURRENCE + EXP_VERIFICATION_HOUR_STRING + EXP_VERIFICATION_CLOSING;

	/**
	 * The lookahead rejects minute tokens followed by "o".
	 */
	private static final String EXP_VERIFICATION_MINUTE_STRING = "((((m|M)(i|I)(n|N))((u|U)(t|T)(e|E)(s|S)?)?)(?!(o|O)))";
	private static final String EXP_VERIFICATION_MINUTE = EXP_VERIFICATION_DIGIT_OCCURRENCE + EXP_VERIFICATION_MINUTE_STRING + EXP_VERIFICATION_CLOSING;

	private static final String EXP_VERIFICATION_SECOND_STRING = "((s|S)((e|E)(c|C)((o|O)(n|N)(d|D))?(s|S)?)?)";
	private static final String EXP_VERIFICATION_SECOND = EXP_VERIFICATION_DIGIT_OCCURRENCE + EXP_VERIFICATION_SECOND_STRING + EXP_VERIFICATION_CLOSING;

	/**
	 * Keys are full token patterns; values are the unit-only patterns used to strip the unit and
	 * leave the number.
	 */
	private static final Map<String, String> REGEX_MAP = new HashMap<String, String>(6);

	static {
		// The key is used for matching the entity in the duration string.
		// The value is used for removing the entity's unit from the string.
		REGEX_MAP.put(EXP_VERIFICATION_YEAR, EXP_VERIFICATION_YEAR_STRING);
		REGEX_MAP.put(EXP_VERIFICATION_MONTH, EXP_VERIFICATION_MONTH_STRING);
		REGEX_MAP.put(EXP_VERIFICATION_DAY, EXP_VERIFICATION_DAY_STRING);
		REGEX_MAP.put(EXP_VERIFICATION_HOUR, EXP_VERIFICATION_HOUR_STRING);
		REGEX_MAP.put(EXP_VERIFICATION_MINUTE, EXP_VERIFICATION_MINUTE_STRING);
		REGEX_MAP.put(EXP_VERIFICATION_SECOND, EXP_VERIFICATION_SECOND_STRING);
	}

	/**
	 * Method which calculates updated date by adding the passed string to the input date.
	 * 
	 * @param date
	 * @param durationString
	 * @return new date
	 */
	public static Date calculateNewDate(final Date date, final String durationString) {
		// Returns null for blank or invalid strings. Missing units count as 0, so "1 year 3 days"
		// adds one year and three days.
		Date extendedDate = null;
		boolean validString = validateString(durationString);
		if (validString) {
			try {
				// Get individual entity count
				int years = getDurationEntityCount(durationString, DurationParser.EXP_VERIFICATION_YEAR);
				int months = getDurationEntityCount(durationString, DurationParser.EXP_VERIFICATION_MONTH);
				int days = getDurationEntityCount(durationString, DurationParser.EXP_VERIFICATION_DAY);
				int hours = getDurationEntityCount(durationString, DurationParser.EXP_VERIFICATION_HOUR);
				int minutes = getDurationEntityCount(durationString, DurationParser.EXP_VERIFICATION_MINUTE);
				int seconds = getDurationEntityCount(durationString, DurationParser.EXP_VERIFICATION_SECOND);

				extendedDate = getExtendedDate(date, years, months, days, hours, minutes, seconds);
			} catch (NumberFormatException e) {
				extendedDate = null;
			}
		}
		return extendedDate;
	}

	/**
	 * Method to validate whether the duration string is well formed.
	 * 
	 * @param durationString
	 * @return true if valid
	 */
	private static boolean validateString(final String durationString) {
		boolean validString = !StringUtils.isBlank(durationString);
		if (validString) {
			String filteredString = getFilteredString(durationString, null);
			// Valid only if removing every recognised token leaves nothing but whitespace. Any
			// unknown word, such as "3 weeks", makes the string invalid.
			validString = StringUtils.isBlank(filteredString);
		}
		return validString;
	}

	/**
	 * Method to extract count from the regular expression passed.
	 * 
	 * @param durationString
	 * @param regexMatchFilter
	 * @return count of the entity - 0 if counter for the entity is not mentioned
	 */
	private static int getDurationEntityCount(final String durationString, final String regexMatchFilter) {
		int entityCount = 0;
		// Wrapping with ".*" lets the token appear anywhere in the string.
		String regexMatcher = EXP_VERIFICATION_ANY_CHARACTER_ZERO_OR_MORE_OCCURRENCE + regexMatchFilter + EXP_VERIFICATION_ANY_CHARACTER_ZERO_OR_MORE_OCCURRENCE;
		boolean entityMentioned = Pattern.matches(regexMatcher, durationString);
		if (entityMentioned) {
			// For days in "1 year 3 days": removing the other tokens leaves "3 days", and
			// stripping the unit leaves "3". A unit given twice, like "1d 2d", leaves "1 2", and a
			// count beyond int range also fails to parse; both throw NumberFormatException.
			String newString = getFilteredString(durationString, regexMatchFilter);
			String substituteRegex = REGEX_MAP.get(regexMatchFilter);
			newString = newString.replaceAll(substituteRegex, "");
			entityCount = Integer.valueOf(newString.trim());
		}
		return entityCount;
	}

	/**
	 * Method used to filter out the passed regular expression from the string. Filtering is done to get only the count of the entity.
	 * 
	 * @param uIString
	 * @param regex
	 * @return the string with only the counter and whitespace
	 */
	private static String getFilteredString(String uIString, final String regex) {
		Set<String> regexStrings = new HashSet<String>(REGEX_MAP.keySet().size());
		regexStrings.addAll(REGEX_MAP.keySet());
		regexStrings.remove(regex);
		for (String regexString : regexStrings) {
			uIString = uIString.replaceAll(regexString, "");
		}
		return uIString.trim();
	}

	/**
	 * Method which returns the date by extending input by the passed positive arguments.
	 * 
	 * @param date
	 * @param years
	 * @param months
	 * @param days
	 * @param hours
	 * @param minutes
	 * @param seconds
	 * @return date - the extended date
	 */
	private static Date getExtendedDate(final Date date, final int years, final int months, final int days, final int hours, final int minutes, final int seconds) {
		GregorianCalendar gregorianCalendar = new GregorianCalendar();
		gregorianCalendar.setTime(date);

		// Smaller units are added first, and month/year additions clamp the day. For example, Jan
		// 30 plus "1 month 1 day" gives Jan 31, then Feb 28 in a non-leap year. Uses the default
		// time zone, and date must not be null.
		gregorianCalendar.add(Calendar.SECOND, seconds);
		gregorianCalendar.add(Calendar.MINUTE, minutes);
		gregorianCalendar.add(Calendar.HOUR, hours);
		gregorianCalendar.add(Calendar.DAY_OF_MONTH, days);
		gregorianCalendar.add(Calendar.MONTH, months);
		gregorianCalendar.add(Calendar.YEAR, years);

		return gregorianCalendar.getTime();
	}
}
