/*
 * Holds token expiry settings. It is built either from an absolute expiration date, which is
 * turned into the milliseconds remaining at construction, or from an interval given directly.
 */
package com.zallador.apigateway.api.model.application;

import java.util.Date;

import javax.xml.datatype.XMLGregorianCalendar;

public class OAuth2TokenConfig{
    private final XMLGregorianCalendar expirationDate;
	private final int expirationInterval;
	private final int refreshCount;

	public OAuth2TokenConfig(XMLGregorianCalendar expirationDate, int expirationInterval, int refreshCount) {
		this.refreshCount = refreshCount;
		this.expirationDate = expirationDate;
		// Must follow the expirationDate assignment, since computeExpirationInterval reads that
		// field.
		this.expirationInterval = computeExpirationInterval();
	}
	public OAuth2TokenConfig(int expirationIntervalInMilliseconds, int refreshCount) {
		this.expirationInterval = expirationIntervalInMilliseconds;
		this.refreshCount = refreshCount;
		this.expirationDate = null;
	}

	public XMLGregorianCalendar getExpirationDate() {
		return expirationDate;
	}

	public int getExpirationInterval() {
		return expirationInterval;
	}

	public int getRefreshCount() {
		return refreshCount;
	}
	
	/**
	 * Returns -1 for a null or past date, otherwise the milliseconds from now until the date,
	 * capped at Integer.MAX_VALUE; a date 30 days away, about 2592000000 ms, therefore yields
	 * 2147483647.
	 */
	private int computeExpirationInterval() {
		long currentTimeMillis = System.currentTimeMillis();
		if (this.expirationDate != null) {
		    Date expiration = this.expirationDate.toGregorianCalendar().getTime();
		    if(expiration.before(new Date())) {
				return -1;
			}
			long expirationInSec = this.expirationDate.toGregorianCalendar().getTimeInMillis();
			return (int) Math.min(expirationInSec - currentTimeMillis, Integer.MAX_VALUE);
		}
		return -1;
	}
	
}
