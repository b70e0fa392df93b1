package com.zallador.pg.ctxvar;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * Entry points used while a flow configures the context variables of a message.
 */
public class MediatorConfigurationFacade extends MediatorFacade {

    protected MediatorConfigurationFacade() {
    }

    /**
     * Declares a custom context variable on the message.
     *
     * @throws ContextVariableException when there is no message context, the name is a predefined
     *             variable or an element reference, or a read-only variable of that name exists
     */
    public static void declareCustomContextVariable(Object msgCtx, QName varNameQ, String schemaType,
            boolean isReadOnly, Serializable value) {
        if (msgCtx == null) {
            throw new ContextVariableException(MediatorConfigurationFacade.class, "0300.0035");
        }
        ContextVariableManager.inst().declareContextVariable(msgCtx, varNameQ, schemaType, isReadOnly, value);
    }
}
