/*
 * Declares an empty mapper class with no fields or methods.
 */
package com.zallador.apigateway.acdl.rest.mappers;

public class PortalJsonSchemaMappers {


}
