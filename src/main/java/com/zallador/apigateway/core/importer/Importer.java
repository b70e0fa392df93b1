package com.zallador.apigateway.core.importer;

import com.zallador.apigateway.api.model.API;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;

/**
 * Turns one import request into a gateway API object; the result type S is inferred from the
 * caller's target type.
 */
public interface Importer {
	/**
	 * Parses API definition and constructs an Object representation.
	 *
	 * @param ictx the import context holding the api definition and its details
	 * @return an API object representation
	 * @throws Exception the exception
	 */
	<S extends BaseGatewayAPI> S parse(ImporterContext ictx) throws Exception;

	/**
	 * Returns the URL the import context's definition is read from.
	 */
	String getAsURL(ImporterContext context) throws Exception;

	/**
	 * Fills the gateway API from the parsed API definition.
	 */
	<S extends GatewayAPI> void getAsAPI(ImporterContext importerContext, API apiDef, S api) throws Exception;
}
