// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.wss;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

/**
 * Runs the outbound callback service of a web service descriptor on an outgoing message: the service
 * gets the message context in the pipeline as "messageContext" (and "isRequest").
 */
public final class OutboundCallbackServiceHandler {

    private OutboundCallbackServiceHandler() {
    }

    public static void invokeCallbackService(String serviceName, MessageContext msgContext, boolean isRequest)
            throws AxisFault {
        IData pipeline = IDataFactory.create(new Object[][] {
                {"messageContext", msgContext}, {"isRequest", String.valueOf(isRequest)}});
        try {
            Service.doInvoke(NSName.create(serviceName), pipeline);
        } catch (Exception e) {
            throw AxisFault.makeFault(e);
        }
    }
}
