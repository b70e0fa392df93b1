/*
 * Static pass-throughs that hand each read or write of a context variable to the shared
 * ContextVariableManager instance. The overload is chosen by the kind of message context: Axis2,
 * the MessageContextUtils wrapper or, for reads only, Synapse. The getContextVariableName method
 * inherited from MediatorFacade turns a written name such as "pg:NAME" into the QName these
 * methods take.
 */
package com.zallador.pg.ctxvar;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.axis2.context.MessageContext;

import com.zallador.pg.utils.MessageContextUtils;

/**
 * Entry points used at run time to read and write the context variables of a message.
 */
public class MediatorRuntimeFacade extends MediatorFacade {

    /**
     * Protected, so callers use the static methods without creating an instance.
     */
    protected MediatorRuntimeFacade() {
    }

    public static Serializable getContextVariableValue(QName varNameQ, MessageContext msgCtx) {
        return ContextVariableManager.inst().getContextVariableValue(varNameQ, msgCtx);
    }

    public static Serializable getContextVariableValue(QName varNameQ, MessageContextUtils.ContextWrapper msgCtx) {
        return ContextVariableManager.inst().getContextVariableValue(varNameQ, msgCtx);
    }

    public static Serializable getContextVariableValue(QName varNameQ, org.apache.synapse.MessageContext msgCtx) {
        return ContextVariableManager.inst().getContextVariableValue(varNameQ, msgCtx);
    }

    /**
     * Writes have no Synapse overload, so a Synapse context must be wrapped or unwrapped first.
     */
    public static void setContextVariableValue(QName varNameQ, Serializable value, MessageContext msgCtx) {
        ContextVariableManager.inst().setContextVariableValue(varNameQ, value, msgCtx);
    }

    public static void setContextVariableValue(QName varNameQ, Serializable value,
            MessageContextUtils.ContextWrapper msgCtx) {
        ContextVariableManager.inst().setContextVariableValue(varNameQ, value, msgCtx);
    }
}
