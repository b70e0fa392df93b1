/*
 * Exports a SOAP API as RAML: each toRaml variant converts the stored API to a REST model on every
 * call and hands it to a fresh RestAPIToRamlConverter with the same managers. The overloads
 * without an audience use "consumer", and any null conversion makes the call return null.
 */
package com.zallador.apigateway.core.exporter;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.PolicyManager;

import java.util.List;

public class SOAPAPIToRamlConverter implements IRamlConverter {

    private APIManager apiManager;
    private GatewayAPI api;
    private PolicyManager policyManager;

    public SOAPAPIToRamlConverter(APIManager apiManager,
                                  PolicyManager policyManager, GatewayAPI api) {
        this.apiManager = apiManager;
        this.policyManager = policyManager;
        this.api = api;
    }

    @Override
    public String toRaml() throws Exception {
        GatewayAPI api = SOAPToRESTModelConverter.convertSOAPtoRESTAPI(this.api);
        if (api == null)
            return null;
        // Unlike the other overloads, the no-argument form calls the REST converter's own
        // toRaml(), so that converter's defaults apply rather than "consumer" being set here.
        IRamlConverter ramlConverter = new RestAPIToRamlConverter(apiManager, policyManager, api);
        return ramlConverter.toRaml();
    }


    @Override
    public String toRaml(int endpointUrlPos) throws Exception {
        return toRaml(endpointUrlPos, "consumer");
    }

    @Override
    public String toRaml(int endpointUrlPos, String specAudienceType) throws Exception {
        GatewayAPI api = SOAPToRESTModelConverter.convertSOAPtoRESTAPI(this.api);
        if (api == null)
            return null;
        IRamlConverter ramlConverter = new RestAPIToRamlConverter(apiManager, policyManager, api);
        return ramlConverter.toRaml(endpointUrlPos, specAudienceType);
    }

    @Override
    public String toRaml(List<String> endpointUrls) throws Exception {
        return toRaml(endpointUrls, "consumer");
    }

    @Override
    public String toRaml(List<String> endpointUrls, String specAudienceType) throws Exception {
        GatewayAPI api = SOAPToRESTModelConverter.convertSOAPtoRESTAPI(this.api);
        if (api == null)
            return null;
        IRamlConverter ramlConverter = new RestAPIToRamlConverter(apiManager, policyManager, api);
        return ramlConverter.toRaml(endpointUrls, specAudienceType);
    }

}
