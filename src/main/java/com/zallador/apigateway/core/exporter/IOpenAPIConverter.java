package com.zallador.apigateway.core.exporter;

import io.swagger.v3.oas.models.OpenAPI;

import java.util.List;

/**
 * The Interface IOpenAPIConverter.
 */
public interface IOpenAPIConverter {

    /**
     * To open API.
     *
     * @param endPointsToPublish the end points to publish
     * @return the open API
     * @throws Exception the exception
     */
    OpenAPI toOpenAPI(List<String> endPointsToPublish) throws Exception;

    /**
     * To open API.
     *
     * @param endPointsToPublish the end points to publish
     * @param specAudienceType   the spec audience type
     * @return the open API
     * @throws Exception the exception
     */
    OpenAPI toOpenAPI(List<String> endPointsToPublish, String specAudienceType) throws Exception;

}
