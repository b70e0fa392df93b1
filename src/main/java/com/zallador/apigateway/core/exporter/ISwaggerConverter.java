package com.zallador.apigateway.core.exporter;

import io.swagger.models.Swagger;

/**
 * The Interface ISwaggerConverter.
 */
public interface ISwaggerConverter {

    /**
     * To swagger.
     *
     * @return the swagger
     * @throws Exception the exception
     */
    Swagger toSwagger() throws Exception;

    /**
     * To swagger.
     *
     * @param endpointUrl the endpoint url
     * @param specAudienceType the spec audience type
     * @throws Exception the exception
     * @return the Swagger
     */
    Swagger toSwagger(String endpointUrl, String specAudienceType) throws Exception;

}
