/*
 * Produces a Swagger model for a SOAP API by converting it to a REST model on every call and
 * delegating to RestAPIToSwaggerConverter with the same managers; a null conversion yields null.
 */
package com.zallador.apigateway.core.exporter;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import io.swagger.models.Swagger;

public class SOAPAPIToSwaggerConverter implements ISwaggerConverter {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(SOAPAPIToSwaggerConverter.class,
            ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

    private static final PGLogger logger = LOG_RES.logger();


    private APIManager apiManager;
    private GatewayAPI api;
    private PolicyManager policyManager;

    public SOAPAPIToSwaggerConverter(APIManager apiManager,
                                     PolicyManager policyManager, GatewayAPI api) {
        this.apiManager = apiManager;
        this.policyManager = policyManager;
        this.api = api;
    }

    @Override
    public Swagger toSwagger() throws Exception {
        // A null endpoint URL and the "consumer" audience are passed straight through; how a null
        // URL is treated is up to the REST converter.
        return toSwagger(null, "consumer");
    }

    @Override
    public Swagger toSwagger(String endpointUrl, String specAudienceType) throws Exception {
        GatewayAPI api = SOAPToRESTModelConverter.convertSOAPtoRESTAPI(this.api);
        if (api == null)
            return null;
        // A new REST converter is built for each call, so no converter state is kept between
        // exports.
        ISwaggerConverter swaggerConverter = new RestAPIToSwaggerConverter(apiManager, policyManager, api);
        return swaggerConverter.toSwagger(endpointUrl, specAudienceType);
    }

}
