package com.zallador.apigateway.core.exporter;

import java.util.List;

/**
 * The Interface IRamlConverter.
 */
public interface IRamlConverter {

    /**
     * To Raml.
     *
     * @return the Raml
     * @throws Exception the exception
     */
    String toRaml() throws Exception;

    /**
     * To Raml.
     *
     * @param endpointUrlPos the endpoint url pos
     * @return the Raml
     * @throws Exception the exception
     */
    String toRaml(int endpointUrlPos) throws Exception;

    /**
     * To Raml.
     *
     * @param endpointUrlPos   the endpoint url pos
     * @param specAudienceType the spec audience type
     * @throws Exception the exception
     * @return the Raml
     */
    String toRaml(int endpointUrlPos, String specAudienceType) throws Exception;

    /**
     * To Raml.
     *
     * @param endpointUrls the endpoint urls
     * @throws Exception the exception
     * @return the Raml
     */
    String toRaml(List<String> endpointUrls) throws Exception;

    /**
     * To Raml.
     *
     * @param endpointUrls     the endpoint urls
     * @param specAudienceType the spec audience type
     * @return the Raml
     * @throws Exception the exception
     */
    String toRaml(List<String> endpointUrls, String specAudienceType) throws Exception;

}
