/*
 * Checks that a third-party call sent with no parameters, so with no url to ask, is refused with
 * BadRequestException; RestCalls.start prepares the helpers once for the class.
 */
package com.zallador.apigateway.is.rest.resource.handler.thirdpartycall;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.pg.exceptions.BadRequestException;

class ThirdPartyCallResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    /** A call without the url to ask is a bad request. */
    @Test
    void callWithoutUrlIsRefused() {
        assertThrows(BadRequestException.class, () -> RestCalls.call(ResourceType.THIRDPARTYCALL, "GET", null, null));
    }
}
