// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.wss;

import java.io.IOException;
import java.net.SocketException;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.SessionContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.transport.TransportListener;
import org.apache.axis2.transport.http.server.AxisHttpRequest;
import org.apache.axis2.transport.http.server.AxisHttpResponse;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.HTTPHandler;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.lang.ns.NSException;

/**
 * The host's Axis2 HTTP transport listener, which also serves the "ws" directive. This stand-in host
 * has no SOAP engine of its own: requests it gets are answered 404, WSDL requests of services it does
 * not know too.
 */
public class HTTPTransportListener implements TransportListener, HTTPHandler {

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

    /** The endpoint of the service: {@code http://<host>/ws/<service>}. */
    @Override
    public EndpointReference getEPRForService(String serviceName, String ip) throws AxisFault {
        EndpointReference[] eprs = getEPRsForService(serviceName, ip);
        return eprs == null || eprs.length == 0 ? null : eprs[0];
    }

    @Override
    public EndpointReference[] getEPRsForService(String serviceName, String ip) throws AxisFault {
        String host = ip == null ? "localhost" : ip;
        String port = System.getProperty("watt.server.port", "5555");
        return new EndpointReference[] {new EndpointReference("http://" + host + ":" + port + "/ws/" + serviceName)};
    }

    @Override
    public SessionContext getSessionContext(MessageContext messageContext) {
        return null;
    }

    @Override
    public void destroy() {
        configurationContext = null;
    }

    @Override
    public boolean process(ProtocolState state) throws IOException, AccessException {
        state.getResponse().getHeader().setResponse(404, "Not Found");
        state.getResponse().write(new byte[0]);
        return true;
    }

    /**
     * The host the client addressed: the Host header without its port, or null without one.
     */
    protected String getHost(AxisHttpRequest request) {
        org.apache.http.Header header = request.getFirstHeader("Host");
        if (header == null || header.getValue() == null) {
            return null;
        }
        String host = header.getValue().trim();
        int colon = host.lastIndexOf(':');
        return colon > 0 && host.lastIndexOf(']') < colon ? host.substring(0, colon) : host;
    }

    /**
     * Writes the WSDL of the named service, or answers 404 when there is no such service.
     */
    protected void printServiceWSDL(String uri, MessageContext msgContext, AxisHttpRequest requestAdapter,
            AxisHttpResponse responseAdapter) throws AccessException, AxisFault, SocketException, NSException {
        String serviceName = uri == null ? "" : uri.substring(uri.lastIndexOf('/') + 1);
        int q = serviceName.indexOf('?');
        if (q >= 0) {
            serviceName = serviceName.substring(0, q);
        }
        AxisService service = msgContext.getConfigurationContext() == null ? null
                : msgContext.getConfigurationContext().getAxisConfiguration().getServiceForActivation(serviceName);
        if (service == null) {
            responseAdapter.setStatus(404);
            return;
        }
        try {
            responseAdapter.setStatus(200);
            responseAdapter.setContentType("text/xml");
            service.printWSDL(responseAdapter.getOutputStream());
        } catch (IOException e) {
            throw AxisFault.makeFault(e);
        }
    }
}
