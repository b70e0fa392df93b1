/*
 * HTTP methods that ApiGatewayRestRequestBuilder maps to request classes.
 */
package com.zallador.apigateway.portalinteractions.core;

public enum ApiGatewayRestMethod {
	GET, POST, PUT, DELETE, PATCH, HEAD
}
