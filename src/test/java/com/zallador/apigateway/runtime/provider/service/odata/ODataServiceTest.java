package com.zallador.apigateway.runtime.provider.service.odata;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.core.api.apis.ODataGatewayAPI;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.rest.RestMessageContext;

import org.junit.jupiter.api.Test;

class ODataServiceTest {

    /** A request for a resource the service lacks, or for a method its resource lacks, has no scope. */
    @Test
    void unknownResourceOrMethodHasNoScope() throws Exception {
        GatewayStart.behindLicenceCheck();
        ODataService service = new ODataService("odata-people", new ODataGatewayAPI());
        service.addODataResource("People", new ODataResource());

        RestMessageContext unknownResource = new RestMessageContext();
        unknownResource.setResourcePath("Orders");
        unknownResource.setProperty("HTTP_METHOD_OBJECT", MethodType.GET);
        assertNull(service.getScopeForCurrentInvoke(unknownResource));

        RestMessageContext unknownMethod = new RestMessageContext();
        unknownMethod.setResourcePath("People");
        unknownMethod.setProperty("HTTP_METHOD_OBJECT", MethodType.DELETE);
        assertNull(service.getScopeForCurrentInvoke(unknownMethod));
    }
}
