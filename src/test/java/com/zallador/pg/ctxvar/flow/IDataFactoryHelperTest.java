package com.zallador.pg.ctxvar.flow;

import static org.junit.jupiter.api.Assertions.assertNull;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.MessageContextUtils;

/** Custom context variables of the IData type, declared and read as a flow service does. */
class IDataFactoryHelperTest {

    /** A variable declared without a value reads as null. */
    @Test
    void declaredVariableWithoutValueReadsAsNull() {
        RestMessageContext msgCtx = new RestMessageContext();
        IData ctxVar = IDataFactory.create(new Object[][] {{"name", "orderDetails"}, {"schemaType", "idata"}});
        QName name = IDataFactoryHelper.inst().createContextVariableFromiData(
                IDataFactory.create(new Object[][] {{"ctxVar", ctxVar}, {"MessageContext", msgCtx}}));
        assertNull(ISMediatorRuntimeFacade.getContextVariableValue(name, MessageContextUtils.createContextWrapper(msgCtx)));
    }
}
