/*
 * Sends a SOAP message to one endpoint over HttpURLConnection and waits for the reply. The Axis2
 * message is serialized with the formatter chosen for it and posted to the URL that EndpointUtil
 * resolves. The reply body is parsed back into a SOAP envelope that replaces the message's own.
 * Timeouts fall back to the gateway defaults, and the HTTP status is kept on the Axis2 context
 * next to the new envelope.
 */
package com.zallador.pg.config.endpoints.address;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.transport.MessageFormatter;
import org.apache.axis2.transport.TransportUtils;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.axis2.Axis2MessageContext;

import com.zallador.pg.config.endpoints.EndpointUtil;

/**
 * The endpoint handler of SOAP services (bean "pgAddressEndpointHandler"): posts the SOAP envelope
 * of the message to the endpoint's address and puts the native answer (its envelope and HTTP
 * status) on the message.
 */
public class AddressEndpointHandler implements IEndpointHandler {

    @Override
    public boolean send(MessageContext messageContext, BaseEndpoint endpoint) {
        // Because of this cast only Axis2-backed messages can be sent; any other MessageContext
        // fails with ClassCastException before a connection is opened.
        org.apache.axis2.context.MessageContext axisCtx = ((Axis2MessageContext) messageContext).getAxis2MessageContext();
        String url = EndpointUtil.getProcessedURL(messageContext, endpoint);
        try {
            OMOutputFormat format = new OMOutputFormat();
            format.setSOAP11(axisCtx.isSOAP11());
            format.setCharSetEncoding(TransportUtils.getCharSetEncoding(axisCtx));
            MessageFormatter formatter = TransportUtils.getMessageFormatter(axisCtx);
            // The SOAP version and charset are set on the format before serializing, so the body
            // bytes and the Content-Type header set below agree.
            byte[] request = formatter.getBytes(axisCtx, format);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // An endpoint without its own timeouts takes the gateway's default ones.
            long connectTimeout = endpoint.getConnectTimeoutDuration();
            // Example: an endpoint with connect timeout 0 and no extended setting connects with 30
            // * 1000 = 30000 ms; any positive value is used as it is.
            connection.setConnectTimeout((int) (connectTimeout > 0 ? connectTimeout : EndpointUtil.getDefaultConnectTimeout()));
            long readTimeout = endpoint.getDefinition().getTimeoutDuration();
            connection.setReadTimeout((int) (readTimeout > 0 ? readTimeout : EndpointUtil.getDefaultReadTimeout()));
            connection.setRequestProperty(HTTPConstants.HEADER_CONTENT_TYPE,
                    formatter.getContentType(axisCtx, format, axisCtx.getSoapAction()));
            if (axisCtx.isSOAP11() && axisCtx.getSoapAction() != null) {
                // SOAP 1.1 carries the action in a quoted SOAPAction header; for SOAP 1.2 no such
                // header is set, and the action is passed only to getContentType above.
                connection.setRequestProperty(HTTPConstants.HEADER_SOAP_ACTION, "\"" + axisCtx.getSoapAction() + "\"");
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            int status = connection.getResponseCode();
            byte[] response;
            // For a status of 400 or more the body is read from the error stream, so a 500
            // carrying a SOAP Fault still becomes the envelope; a missing stream gives an empty
            // body.
            try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                response = in == null ? new byte[0] : in.readAllBytes();
            }
            SOAPEnvelope envelope = TransportUtils.createSOAPMessage(axisCtx, new ByteArrayInputStream(response),
                    connection.getContentType());
            envelope.build();
            messageContext.setEnvelope(envelope);
            // The status is stored here because the method returns true for every answered call,
            // 4xx and 5xx included.
            axisCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, status);
            return true;
        } catch (IOException | XMLStreamException e) {
            throw new SynapseException("Cannot reach the native service " + url + ": " + e.getMessage(), e);
        }
    }
}
