/*
 * Keeps an API's global-policy details in step with its lifecycle events by delegating to
 * GlobalPolicyUtils. Create and update refresh the details from the API, delete removes the global
 * policies recorded for the API's ID, and load does nothing. A failed update is followed by a
 * refresh from the old API before the exception is rethrown.
 */
package com.zallador.apigateway.core.policy;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

/**
 * Event listener for API
 * Keeps the global policy details of an API up to date when the API is created, updated or deleted.
 */
public class GlobalPolicyAPIListener implements GatewayEventListener<GatewayAPI> {

	public static final String BEAN_NAME = "GlobalPolicyAPIListener";
	private static PGLoggingResources LOGGER = new PGLoggingResources(GlobalPolicyAPIListener.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	@Override
	public void onCreate(GatewayAPI api) {
		// Log messages are passed as lambdas, so the strings are only built when the logger calls
		// them.
		LOGGER.logger().debugString(()->"Calling onCreate of "+GlobalPolicyAPIListener.class.getName() + " for API - " + api.getApiName() + "["+api.getApiVersion()+"]" );
		GlobalPolicyUtils.updateAPIGlobalPolicyDetails(api);
		LOGGER.logger().debugString(()->GlobalPolicyAPIListener.class.getName() + " finished processing onCreate for API - " + api.getApiName() + "["+api.getApiVersion()+"]" );
	}

	@Override
	public void onDelete(GatewayAPI api) {
		LOGGER.logger().debugString(()->"Calling ondDelete of " + GlobalPolicyAPIListener.class.getName() + " for API - " + api.getApiName() + "["+api.getApiVersion()+"]" );
		// The global policies are first looked up by API ID, and that same ID is then passed along
		// with them for removal.
		GlobalPolicyUtils.removeGlobalPoliciesForAPI(GlobalPolicyUtils.getGlobalPoliciesForAPI(api.getId()), api.getId());
		LOGGER.logger().debugString(()->GlobalPolicyAPIListener.class.getName() + " finished processing onDelete for API - " + api.getApiName() + "["+api.getApiVersion()+"]" );
	}

	@Override
	public void onUpdate(GatewayAPI newAPI, GatewayAPI oldAPI) {
		try {
			LOGGER.logger().debugString(()->"Calling onUpdate of " + GlobalPolicyAPIListener.class.getName() + " for API - " + oldAPI.getApiName() + "["+oldAPI.getApiVersion()+"], updated API - " + newAPI.getApiName() + "["+newAPI.getApiVersion()+"]" );
			GlobalPolicyUtils.updateAPIGlobalPolicyDetails(newAPI);
		}catch(Exception ex) {
			//roll back changes for old API
			LOGGER.logger().error("0002.0057", newAPI.getApiName(), newAPI.getApiVersion());
			// If this rollback throws as well, its exception propagates in place of the original
			// one.
			GlobalPolicyUtils.updateAPIGlobalPolicyDetails(oldAPI);
			// The exception is rethrown so that the caller still sees the update as failed.
			throw ex;
		}
		LOGGER.logger().debugString(()-> GlobalPolicyAPIListener.class.getName() + " finished processing onDelete for API - " + oldAPI.getApiName() + "["+oldAPI.getApiVersion()+"], updated API - " + newAPI.getApiName() + "["+newAPI.getApiVersion()+"]" );
	}

	/**
	 * Loading an API triggers no global-policy changes.
	 */
	@Override
	public void onLoad(GatewayAPI api) {}

}
