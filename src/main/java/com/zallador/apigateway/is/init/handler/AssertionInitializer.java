/*
 * Meets the Initializer contract with an initialize step that does nothing.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.core.init.Initializer;

public class AssertionInitializer implements Initializer {

    @Override
    public void initialize() throws RuntimeException {
    }

}
