// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.wss;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.axis2.AxisFault;
import org.apache.axis2.Constants;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.SessionContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.AxisEngine;
import org.apache.axis2.transport.OutTransportInfo;
import org.apache.axis2.transport.TransportListener;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HTTPTransportUtils;
import org.apache.axis2.transport.http.server.AxisHttpRequest;
import org.apache.axis2.transport.http.server.AxisHttpResponse;
import org.apache.axis2.util.MessageContextBuilder;
import org.apache.commons.httpclient.HttpStatus;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.HTTPHandler;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.lang.ns.NSException;
import com.wm.net.HttpHeader;

/**
 * The host's Axis2 HTTP transport listener, which also serves the "ws" directive: it hands SOAP
 * requests to the host's Axis2 engine. WSDL requests of services it does not know are answered 404.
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

    /**
     * Hands a web service request to the host's Axis2 engine, as Axis2's own HTTP receivers do: the
     * message is dispatched by Axis2's dispatchers, and the answer its transport sender writes goes
     * back to the client with the status set on the message (500 when Axis2 faults, else 200). Only
     * POST is served; other requests are answered 404.
     */
    @Override
    public boolean process(ProtocolState state) throws IOException, AccessException {
        HttpHeader reqHdr = state.getReqHdr();
        if (reqHdr.getRequestType() != HttpHeader.getRequestType("POST")) {
            state.getResponse().getHeader().setResponse(HttpStatus.SC_NOT_FOUND, "Not Found");
            state.getResponse().write(new byte[0]);
            return true;
        }
        ConfigurationContext context = configurationContext != null ? configurationContext : Server.getAxisConfigContext();
        AxisConfiguration axisConfig = context.getAxisConfiguration();
        MessageContext msgContext = context.createMessageContext();
        msgContext.setTransportIn(axisConfig.getTransportIn(Constants.TRANSPORT_HTTP));
        msgContext.setTransportOut(axisConfig.getTransportOut(Constants.TRANSPORT_HTTP));
        msgContext.setIncomingTransportName(Constants.TRANSPORT_HTTP);
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(reqHdr.getFieldsMap());
        msgContext.setProperty(MessageContext.TRANSPORT_HEADERS, headers);
        msgContext.setProperty(MessageContext.REMOTE_ADDR, state.getRemoteAddr());
        String[] contentType = {reqHdr.getFieldValue("Content-Type")};
        msgContext.setProperty(Constants.OUT_TRANSPORT_INFO, (OutTransportInfo) type -> contentType[0] = type);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int status = HttpStatus.SC_OK;
        try {
            HTTPTransportUtils.processHTTPPostRequest(msgContext, state.getRequest().getInputStream(), out, contentType[0],
                    reqHdr.getFieldValue("SOAPAction"), reqHdr.getRequestUrl());
        } catch (AxisFault fault) {
            status = HttpStatus.SC_INTERNAL_SERVER_ERROR;
            out.reset();
            AxisEngine.sendFault(MessageContextBuilder.createFaultMessageContext(msgContext, fault));
        }
        Object code = msgContext.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
        if (code instanceof Integer) {
            status = (Integer) code;
        }
        state.getResponse().getHeader().setResponse(status, HttpStatus.getStatusText(status));
        if (contentType[0] != null) {
            state.getResponse().getHeader().setField("Content-Type", contentType[0]);
        }
        state.getResponse().write(out.toByteArray());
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
            responseAdapter.setStatus(HttpStatus.SC_NOT_FOUND);
            return;
        }
        try {
            responseAdapter.setStatus(HttpStatus.SC_OK);
            responseAdapter.setContentType("text/xml");
            service.printWSDL(responseAdapter.getOutputStream());
        } catch (IOException e) {
            throw AxisFault.makeFault(e);
        }
    }
}
