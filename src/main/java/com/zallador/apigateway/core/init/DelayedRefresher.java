package com.zallador.apigateway.core.init;

/**
 * Refreshes entities in a delayed manner.
 */

public interface DelayedRefresher{

	/**
	 * Interface fields are implicitly public static final; this value is in milliseconds.
	 */
	final long DEFAULT_NAP_MILLIS = 1000;
	String BEAN_ID = "delayedRefresher";

	/**
	 * Performs the refresh.
	 */
	public void refresh();

	/**
	 * Checks whether the refresh has completed.
	 */
	public boolean isRefreshDone();

}
