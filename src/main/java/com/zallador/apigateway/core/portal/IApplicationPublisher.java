package com.zallador.apigateway.core.portal;

import com.zallador.apigateway.api.model.application.Application;

import java.util.List;

/**
 * The Interface IApplicationPublisher.
 *
 *
 */
public interface IApplicationPublisher {

	/** The Constant BEAN_NAME. */
	public final static String BEAN_NAME  = "applicationPublisher";
	
	/**
	 * Publish access token.
	 *
	 * @param application the application
	 * @param apiURL the api URL
	 * @param accessToken the access token
	 */
	public void publishAccessToken(Application application , String apiURL, String accessToken);
	
	/**
	 * Publish access tokens.
	 *
	 * @param applications the applications
	 * @param apiURL the api URL
	 * @param accessToken the access token
	 */
	public void publishAccessTokens(List<Application> applications , String apiURL, String accessToken);
}
