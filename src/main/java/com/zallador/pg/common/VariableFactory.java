package com.zallador.pg.common;

import org.apache.synapse.MessageContext;

/**
 * Creates the view on the variables of a message.
 */
public final class VariableFactory {

    private VariableFactory() {
    }

    public static Variables createVariables(MessageContext messageContext) {
        return new Variables(messageContext);
    }
}
