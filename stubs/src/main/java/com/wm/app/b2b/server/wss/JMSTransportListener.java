// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.wss;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.SessionContext;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.transport.TransportListener;

/**
 * The host's Axis2 JMS transport listener. Its endpoints are {@code jms:<service>}; the messages
 * themselves reach services through the host's JMS triggers, not through this listener.
 */
public class JMSTransportListener implements TransportListener {

    protected ConfigurationContext configurationContext;
    protected TransportInDescription transportIn;

    @Override
    public void init(ConfigurationContext configurationContext, TransportInDescription transportIn) throws AxisFault {
        this.configurationContext = configurationContext;
        this.transportIn = transportIn;
    }

    @Override
    public void start() throws AxisFault {
    }

    @Override
    public void stop() throws AxisFault {
    }

    @Override
    public EndpointReference getEPRForService(String serviceName, String ip) throws AxisFault {
        EndpointReference[] eprs = getEPRsForService(serviceName, ip);
        return eprs == null || eprs.length == 0 ? null : eprs[0];
    }

    @Override
    public EndpointReference[] getEPRsForService(String serviceName, String ip) throws AxisFault {
        return new EndpointReference[] {new EndpointReference("jms:" + serviceName)};
    }

    /**
     * The endpoint of a service that is reached over the JMS settings of a web service endpoint
     * alias: the alias travels as a parameter of the JMS address.
     */
    protected EndpointReference[] getEPRsBasedOnWsEndpoint(String serviceName, String wsEndpointAlias) throws AxisFault {
        return new EndpointReference[] {new EndpointReference("jms:" + serviceName + "?wsEndpointAlias=" + wsEndpointAlias)};
    }

    @Override
    public SessionContext getSessionContext(MessageContext messageContext) {
        return null;
    }

    @Override
    public void destroy() {
        configurationContext = null;
    }
}
