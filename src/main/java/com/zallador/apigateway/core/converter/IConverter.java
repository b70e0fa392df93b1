/*
 * Declares conversion between JSON strings and Java objects in both directions.
 */
package com.zallador.apigateway.core.converter;

public interface IConverter {


    Object convertToObject(String json);

    String convertToJsonString(Object object) throws Exception;
}
