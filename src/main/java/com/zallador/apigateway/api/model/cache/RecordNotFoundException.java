/*
 * Unchecked exception with no message, cause or fields of its own.
 */
package com.zallador.apigateway.api.model.cache;

public class RecordNotFoundException extends RuntimeException {
}
