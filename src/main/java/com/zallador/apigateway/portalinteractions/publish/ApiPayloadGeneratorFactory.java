/*
 * Picks a payload generator by content type: "wsdl" yields a WsdlPayloadGenerator for the API, and
 * any other value yields null.
 */
package com.zallador.apigateway.portalinteractions.publish;

import com.zallador.apigateway.api.model.GatewayAPI;

public class ApiPayloadGeneratorFactory {
    public static ApiPayloadGenerator getApiPayloadGenerator(final String contentType, final GatewayAPI api) {
        switch (contentType) {
            case "wsdl":
                return new WsdlPayloadGenerator(api);
            default:
                return null;
        }

    }
}
