/*
 * Prepares SOAP API definitions before a gateway API is created: fills in default SOAP-to-REST
 * configurations when none are set and, when REST invoke is enabled on the API, turns it on for
 * every operation. Non-SOAP definitions pass through untouched, and the post-create and delete
 * hooks do nothing.
 */
package com.zallador.apigateway.core.handlers;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.soap.SOAPToRestConfigurations;
import com.zallador.pg.config.ICreationHandler;

public class RESTToSOAPCreationHandler implements ICreationHandler<GatewayAPI> {

    @Override
    public void handlePreCreate(GatewayAPI api) throws Exception {
        if (api.getApiDefinition() instanceof SOAPAPI) {
            SOAPAPI soapAPIDefinition = (SOAPAPI) api.getApiDefinition();
            boolean isRESTInvokeEnabled = soapAPIDefinition.getIsRESTInvokeEnabled();
            if (soapAPIDefinition.getSoapToRestConfigurations() == null) {
                soapAPIDefinition.setSoapToRestConfigurations(SOAPToRestConfigurations.getDefault());
            }
            // Only true is pushed down; when false, operations keep whatever flag they already
            // had.
            if (isRESTInvokeEnabled) {
                soapAPIDefinition.getOperationsInfo().stream().forEach(operation -> {
                    operation.setIsRESTInvokeEnabled(isRESTInvokeEnabled);
                });
            }

        }
    }

    @Override
    public void handlePostCreate(GatewayAPI object) throws Exception {
    }

    @Override
    public void handleDelete(GatewayAPI object) throws Exception {
    }
}
