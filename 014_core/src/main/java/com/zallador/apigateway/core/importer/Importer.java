package com.zallador.apigateway.core.importer;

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
}
