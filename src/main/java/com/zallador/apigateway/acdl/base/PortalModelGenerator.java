package com.zallador.apigateway.acdl.base;

import com.zallador.apigateway.acdl.odata.PortalODataModelGenerator;
import com.zallador.apigateway.acdl.rest.PortalRESTModelGenerator;
import com.zallador.apigateway.acdl.soap.PortalHybridModelGenerator;
import com.zallador.apigateway.acdl.soap.PortalSOAPModelGenerator;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.apigateway.model.api.RepositoryObject;

import java.util.List;
import java.util.Set;

/**
 * Builds the portal model of a GatewayAPI.
 */
public interface PortalModelGenerator {

    /**
     * Builds the portal model of the API for the given endpoints.
     */
    RepositoryObject generate(List<String> endpointsToPublish);

    /**
     * The generator for the API's type: OData, SOAP (hybrid when an operation is also invocable as
     * REST) or REST.
     */
    static PortalModelGenerator getInstance(GatewayAPI api) {
        if ("ODATA".equalsIgnoreCase(api.getType())) {
            return new PortalODataModelGenerator(api);
        }
        if ("SOAP".equalsIgnoreCase(api.getType())) {
            return isRESTEnabled(api) ? new PortalHybridModelGenerator(api) : new PortalSOAPModelGenerator(api);
        }
        return new PortalRESTModelGenerator(api);
    }

    static boolean isRESTEnabled(GatewayAPI api) {
        if (!(api.getApiDefinition() instanceof SOAPAPI)) {
            return false;
        }
        Set<SOAPOperation> operations = ((SOAPAPI) api.getApiDefinition()).getOperationsInfo();
        if (operations == null) {
            return false;
        }
        for (SOAPOperation operation : operations) {
            if (operation.getIsRESTInvokeEnabled()) {
                return true;
            }
        }
        return false;
    }
}
