/*
 * Pushes an updated third-party JWT configuration to the JWT manager whenever a gateway
 * configuration is updated, while create, delete and load events do nothing. On update it takes
 * the value stored under BEAN_NAME in the new configuration's properties, converts it with Jackson
 * into a ThirdPartyJWTConfiguration, and passes it to jwtManager to refresh the JWKS certificates.
 * jwtManager is set through the setter and must be present before an update arrives. Any exception
 * in this path is logged and not rethrown.
 */
package com.zallador.apigateway.core.configuration.listeners;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.jwt.ThirdPartyJWTConfiguration;
import com.zallador.apigateway.core.administration.ISJWTManager;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

/**
 * Listens to configuration events. Only the update operation is handled:
 * it reads the third-party JWT configuration and updates the JWKS public certificates.
 */
public class ThirdPartyJWTConfigListener implements GatewayEventListener<Configuration> {

	
	/**
	 * Key under which the third-party JWT settings sit in the configuration's property map;
	 * onUpdate reads only this entry.
	 */
	public static final String BEAN_NAME = "thirdPartyJWTConfiguration";
	
	private static PGLoggingResources LOG_RES = new PGLoggingResources(ThirdPartyJWTConfigListener.class,
			ILoggerProvider.LoggingFacility.GATEWAY_IS);
	
	/**
	 * Stays null until setJwtManager is called.
	 */
	private ISJWTManager jwtManager;
	
	@Override
	public void onCreate(Configuration obj) {
	}

	@Override
	public void onUpdate(Configuration newObj, Configuration oldObj) {
		try {
			LOG_RES.logger().debugString("ThirdPartyJWTConfigListener called");
			
			ObjectMapper newObjectMapper = new ObjectMapper();
			// convertValue maps the loosely typed property value, such as a nested map, onto the
			// typed class without a serialization round trip; the old configuration is never read.
			ThirdPartyJWTConfiguration newThirdPartyJWTConfiguration = newObjectMapper.convertValue(newObj.getProperties().get(BEAN_NAME), ThirdPartyJWTConfiguration.class);
			
			LOG_RES.logger().debugString("Updating the JWKS public certificates");
			jwtManager.updateJWKSCertificates(newThirdPartyJWTConfiguration);
			
		} catch (Exception e) {
			// Errors from conversion or the certificate update end here, so they do not reach the
			// caller of onUpdate.
			LOG_RES.logger().errorStackTrace(e.getMessage(), e);
		}
	}

	@Override
	public void onDelete(Configuration obj) {
	}

	@Override
	public void onLoad(Configuration obj) {
	}

	public void setJwtManager(ISJWTManager jwtManager) {
		this.jwtManager = jwtManager;
	}
	
	public ISJWTManager getJwtManager() {
		return jwtManager;
	}
}
