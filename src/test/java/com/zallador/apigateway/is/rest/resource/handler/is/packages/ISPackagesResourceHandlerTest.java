/*
 * Checks that a POST of a package zip to the administration-packages resource is refused with an
 * AuthorizationException on a server started behind the licence check.
 */
package com.zallador.apigateway.is.rest.resource.handler.is.packages;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.security.AuthorizationException;

class ISPackagesResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    /** Installing a host package needs the cloud licence's upload approval, which this server has not. */
    @Test
    void packageUploadIsRefusedWithoutTheCloudApproval() {
        // The refusal is thrown out of call rather than returned as a status, hence assertThrows.
        assertThrows(AuthorizationException.class, () -> call(ResourceType.ADMINISTRATION_PACKAGES, "POST",
                "pkgFileName", "WmIspackagestestSample.zip"));
    }
}
