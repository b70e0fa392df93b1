/*
 * Builds a RestService from a GatewayAPI and returns null for any other input. It gives an API
 * without an id a random UUID and creates one RestResource per defined path, with a RestMethod per
 * operation. Each resource is registered under its path, and each path is then added to the
 * service's resource tree. Transports, system version, active flag and id are copied afterwards.
 */
package com.zallador.apigateway.runtime.provider.service.rest;

import com.zallador.apigateway.api.model.API;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.runtime.provider.service.manager.AbstractServiceFactory;
import com.zallador.pg.service.Service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

/**
 * REST Service Factory
 */
public class RestServiceFactory extends AbstractServiceFactory {

	private static final String EMPTY_STRING = "";

	public static final String BEAN_NAME = "restServiceFactory";

	@Override
	public Service createService(Serializable input) {
		RestService returnService = null;

		if (input instanceof GatewayAPI) {
			GatewayAPI api = (GatewayAPI) input;

			// The generated id is set on the API itself, so the service, its methods and setApiId
			// all use the same value.
			if (api.getId() == null && api.getId() == null) {
				String apiId = UUID.randomUUID().toString();
				api.setId(apiId);
			}

			API apiDefintion = getApi(api);
			returnService = new RestService(api.getId(), api);
			// A non-REST definition leaves the service without resources or tree entries, though
			// transports and flags are still set.
			if (apiDefintion instanceof RestAPI) {
				RestAPI restDef = (RestAPI) apiDefintion;

				Map<String, Path> resources = restDef.getPaths();
				Map<String, Path> flatRepresentation = new HashMap<>();
				for (Entry<String, Path> entry : resources.entrySet()) {
					Path resource = entry.getValue();
					RestResource restResource = new RestResource();

					Map<String, Operation> operationMap = resource.fetchOperationMap();
					// Operation names map to MethodType case-insensitively through
					// getMethodTypeFromString.
					for(String operationName : operationMap.keySet()){
						RestMethod method = new RestMethod(entry.getKey(), api.getId(), getMethodTypeFromString(operationName));
						restResource.addMethod(method);
					}	
					returnService.addRestResource(entry.getKey(), restResource);
					flatRepresentation.put(entry.getKey(), resource);

				}

				// The tree is filled in a second pass, after every resource has been registered on
				// the service.
				Iterator<Entry<String, Path>> allResourcesIterator = flatRepresentation.entrySet().iterator();
				while (allResourcesIterator.hasNext()) {
					Entry<String, Path> resourceEntry = allResourcesIterator.next();
					returnService.getResourceTree().addToTrie(resourceEntry.getKey(), resourceEntry.getValue());
				}
			}

			returnService.setExposedTransports(getTransports(api, null));
			returnService.setSystemVersion(api.getSystemVersion());
			returnService.setActive(api.getIsActive());
			returnService.setApiId(api.getId());

		}

		return returnService;
	}

	/**
	 * Upper-cases the name before lookup, e.g. "get" gives GET, and a name that is no constant
	 * gives CUSTOM; a null name fails with NullPointerException from toUpperCase.
	 */
	static MethodType getMethodTypeFromString(String method) {
		try {
			return MethodType.valueOf(method.toUpperCase());
		} catch (IllegalArgumentException e) {
			return MethodType.CUSTOM;
		}

	}

	@Override
	public void postCreateService(String axisServiceId) {
	}

}
