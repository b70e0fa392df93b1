/*
 * Marker type for per-call settings passed to the Converter context overloads.
 */
package com.zallador.apigateway.is.converter;

public interface ConverterContext {
}
