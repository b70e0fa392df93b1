package com.zallador.apigateway.runtime.provider.service.manager;

import com.zallador.apigateway.api.model.API;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.ArrayList;
import java.util.Collection;

public abstract class AbstractServiceFactory implements ServiceFactory {

	protected boolean hotDeployment = false;
	/**
	 * Policy names that are inspected when working out an API's entry transports.
	 */
	private static final String[] ENTRY_PROTOCOL_POLICIES = {
			"entryProtocolPolicy",
			"requireJMS",
			"enableJmsORAmqp"
	};

	/**
	 * Method which returns the list of transport names for an API.
	 *
	 * @param api
	 *            The API under consideration
	 * @param logger
	 *            The logger
	 * @return An ArrayList containing the transport names
	 */
	public static ArrayList<String> getTransports(GatewayAPI api, ILogger logger) {

		Collection<String> transports = RuntimeHttpUtils.getTransportsForAPI(api, ENTRY_PROTOCOL_POLICIES);
		// An API with no transports is only logged, and only when a logger is given. The method
		// still goes on to build the list.
		if (CollectionUtils.eitherNullOrEmpty(transports) && logger != null) {
			logger.error("0001.0077", new Object[] { api.getId() });
		}

		// Copies the transports into a new list, so the caller can change it freely.
		return new ArrayList<String>(transports);

	}

	/**
	 * Get the API from the definition
	 *
	 * @param api
	 * @return API
	 */
	public API getApi(GatewayAPI api) {
		// Extract the API
		API apiDefintion = api.getApiDefinition();

		// Now fill in any missing info from the service object
		String apiName = api.getApiName();
		// Fills the name, description and version on the passed GatewayAPI only when they are null
		// or empty. Values already set are kept, and the definition itself is returned.
		if (apiName == null || apiName.isEmpty()) {
			// use value from API definition
			api.setApiName(apiDefintion.getTitle());
		}
		String apiDescription = api.getApiDescription();
		if (apiDescription == null || apiDescription.isEmpty()) {
			// use value from API definition
			api.setApiDescription(apiDefintion.getDescription());
		}
		String apiVersion = api.getApiVersion();
		if (apiVersion == null || apiVersion.isEmpty()) {
			// use value from API definition
			api.setApiVersion(apiDefintion.getVersion());
		}

		return apiDefintion;
	}

	/**
	 * Sets hotDeployment
	 * 
	 * @param hotDeployment
	 */
	@Override
	public void setHotDeployment(boolean hotDeployment) {
		// Stays false unless set here. Subclasses read the protected field directly.
		this.hotDeployment = hotDeployment;
	}

}
