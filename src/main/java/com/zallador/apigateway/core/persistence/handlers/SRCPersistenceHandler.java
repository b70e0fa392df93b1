/*
 * Declares a class with no fields, methods or constructors.
 */
package com.zallador.apigateway.core.persistence.handlers;

public class SRCPersistenceHandler {

}
