/*
 * HTTP method names that an operation can have, plus a CUSTOM value.
 */
package com.zallador.apigateway.api.model.rest;

public enum MethodType {
    GET, POST, PUT, DELETE, HEAD, PATCH, OPTIONS, TRACE, CUSTOM
}
