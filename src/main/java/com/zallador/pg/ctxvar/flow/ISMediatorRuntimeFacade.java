package com.zallador.pg.ctxvar.flow;

import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.ctxvar.MediatorRuntimeFacade;
import com.zallador.pg.utils.MessageContextUtils;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.axis2.context.MessageContext;

/**
 * An implementation of <code>MediatorRuntimeFacade</code> for IS.
 */
public class ISMediatorRuntimeFacade extends MediatorRuntimeFacade{

    /**
     * Returns the context variable value, converted to IData for IData typed variables
     */
    public static Serializable getContextVariableValue(QName varNameQ, MessageContext msgCtx) {
        // The value is read first and then wrapped as IData only for variables typed "idata". All
        // others are returned as stored.
        Serializable serValue = MediatorRuntimeFacade.getContextVariableValue(varNameQ, msgCtx);

        if ("idata".equals(ContextVariableManager.inst().getContextVariableType(msgCtx, varNameQ))) {
            serValue = IDataFactoryHelper.inst().createIDataContextVariableValue(serValue, varNameQ);
        }
        
        return serValue;
    }

    public static Serializable getContextVariableValue(QName varNameQ, MessageContextUtils.ContextWrapper msgCtx) {
        // This is the same conversion as above, for a context wrapper instead of an Axis2 message
        // context.
        Serializable serValue = MediatorRuntimeFacade.getContextVariableValue(varNameQ, msgCtx);

        if ("idata".equals(ContextVariableManager.inst().getContextVariableType(msgCtx, varNameQ))) {
            serValue = IDataFactoryHelper.inst().createIDataContextVariableValue(serValue, varNameQ);
        }
        
        return serValue;
    }
    
    /**
     * Sets the context variable value. For IData typed variables the IData value is
     * first converted back to the Java object.
     */
    public static void setContextVariableValue(QName varNameQ, Serializable serValue, MessageContextUtils.ContextWrapper msgCtx) {
        ContextVariableManager inst = ContextVariableManager.inst();
        // For variables typed "idata", the IData is turned back into its Java form before storing.
        // This mirrors the wrapping done by getContextVariableValue.
        if ("idata".equals(inst.getContextVariableType(msgCtx, varNameQ))) {
            serValue = IDataFactoryHelper.inst().extractIDataContextVariableValue(varNameQ, serValue);
        }
        inst.setContextVariableValue(varNameQ, serValue, msgCtx);
    }
}
