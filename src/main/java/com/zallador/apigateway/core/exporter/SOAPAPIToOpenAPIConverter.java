/*
 * Exports a SOAP API as an OpenAPI document by converting it to a REST model and delegating to
 * RestAPIToOpenAPIConverter; the single-argument form sets the audience to "consumer".
 */
package com.zallador.apigateway.core.exporter;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.core.api.apis.RESTGatewayAPI;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.PolicyManager;

import io.swagger.v3.oas.models.OpenAPI;

import java.util.List;

public class SOAPAPIToOpenAPIConverter implements IOpenAPIConverter {

    private APIManager apiManager;
    private GatewayAPI api;
    private PolicyManager policyManager;

    public SOAPAPIToOpenAPIConverter(APIManager apiManager,
                                     PolicyManager policyManager, GatewayAPI api) {
        this.apiManager = apiManager;
        this.policyManager = policyManager;
        this.api = api;
    }


    @Override
    public OpenAPI toOpenAPI(List<String> endPointsToPublish) throws Exception {
        return toOpenAPI(endPointsToPublish, "consumer");
    }

    @Override
    public OpenAPI toOpenAPI(List<String> endPointsToPublish, String specAudienceType) throws Exception {
        // Conversion runs on every call, so repeated exports redo it; a null result short-circuits
        // to a null OpenAPI.
        RESTGatewayAPI api = SOAPToRESTModelConverter.convertSOAPtoRESTAPI(this.api);
        if (api == null)
            return null;
        // Brought to the new model before the REST converter reads it, a step the RAML and Swagger
        // siblings do not take.
        api.convertToNewModel();
        IOpenAPIConverter swaggerConverter = new RestAPIToOpenAPIConverter(apiManager, policyManager, api);
        return swaggerConverter.toOpenAPI(endPointsToPublish, specAudienceType);
    }

}
