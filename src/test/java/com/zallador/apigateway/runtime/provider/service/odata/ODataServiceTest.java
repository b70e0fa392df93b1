package com.zallador.apigateway.runtime.provider.service.odata;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.core.api.apis.ODataGatewayAPI;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.RuntimeHttpUtils;

import org.junit.jupiter.api.Test;

class ODataServiceTest {

    /**
     * A request for a resource the service lacks, or for a method its resource lacks, has no scope,
     * also when a preflight names that method in lower case.
     */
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

        RestMessageContext preflight = new RestMessageContext();
        preflight.setResourcePath("People");
        preflight.setPreflightRequest(true);
        RuntimeHttpUtils.getRequestHeaders(preflight).put("Access-Control-Request-Method", "delete");
        assertNull(service.getScopeForCurrentInvoke(preflight));
    }
}
