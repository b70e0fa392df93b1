/*
 * Declares an empty class with no fields or methods.
 */
package com.zallador.apigateway.core.persistence.handlers;

public class GatewayPersistenceHandlers {
}
