/*
 * Decides whether an expiration timestamp string lies in the past, treating a missing or
 * unreadable value as not expired.
 */
package com.zallador.apigateway.api.model.application;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ExpireCheck {

	public static boolean isExpired (final String expirationDate) {
		boolean expired = false;
		if (expirationDate != null) {
			final Calendar expirationCalDate = Calendar.getInstance();
			final Calendar nowDate = Calendar.getInstance();
			// The pattern expects year-month-day, a 24-hour time and a time-zone name, separated
			// by spaces.
			final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
			try {
				final Date date = formatter.parse(expirationDate);
				expirationCalDate.setTime(date);
				// Strictly after, so a time equal to the current instant is not yet expired.
				return nowDate.after(expirationCalDate);
			} catch (ParseException e) {
				return expired;
			}
		}
		return expired;
	}
	
	public static boolean isExpired (final APIAccessKey apiAccessKey) {
		// A null key throws NullPointerException; a key with no expiration date reads as not
		// expired.
		return isExpired(apiAccessKey.getExpirationDate());
	} 
}
