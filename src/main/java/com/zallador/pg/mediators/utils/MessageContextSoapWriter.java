package com.zallador.pg.mediators.utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultDetail;
import org.apache.axiom.soap.SOAP12Constants;
import org.apache.synapse.MessageContext;

import com.zallador.pg.utils.MessageContextUtils;

/**
 * Writes the SOAP message of a stage: transport headers, envelope and status. A null value leaves the
 * part as it is.
 */
public class MessageContextSoapWriter extends MessageContextAccessor {

    public MessageContextSoapWriter(String stageKey, MessageContext synCtx) {
        super(stageKey, synCtx);
    }

    public static boolean isErrorProcessingStage(String stageKey) {
        return MessageContextAccessor.isErrorProcessingStage(stageKey);
    }

    /**
     * Replaces the transport headers of the message.
     */
    public void writeHeaders(Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        Map<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        map.putAll(headers);
        org.apache.axis2.context.MessageContext axis2Ctx = MessageContextUtils.getAxis2Context(synCtx);
        if (axis2Ctx != null) {
            axis2Ctx.setProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS, map);
        } else {
            synCtx.setProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS, map);
        }
    }

    /**
     * Replaces the envelope with the given text (a SOAP envelope, or the XML of the body content).
     */
    public void writePayload(String payload) throws Exception {
        if (payload == null || payload.trim().isEmpty()) {
            return;
        }
        synCtx.setEnvelope(getSOAPEnvelope(synCtx, payload));
    }

    /**
     * Replaces the envelope with a SOAP envelope, an XML element (as the body content) or text.
     */
    public void writePayloadObject(Object payloadObject) throws Exception {
        if (payloadObject == null) {
            return;
        }
        if (payloadObject instanceof SOAPEnvelope) {
            synCtx.setEnvelope((SOAPEnvelope) payloadObject);
        } else if (payloadObject instanceof OMElement) {
            SOAPEnvelope envelope = newEnvelope(synCtx);
            envelope.getBody().addChild((OMElement) payloadObject);
            synCtx.setEnvelope(envelope);
        } else if (payloadObject instanceof byte[]) {
            writePayload(new String((byte[]) payloadObject, StandardCharsets.UTF_8));
        } else {
            writePayload(payloadObject.toString());
        }
    }

    /**
     * @return the envelope of the text: parsed when it is a SOAP envelope, else a new envelope of the
     *         message's SOAP version whose body holds the parsed XML
     */
    public static SOAPEnvelope getSOAPEnvelope(MessageContext synCtx, String text) throws Exception {
        String trimmed = text.trim();
        OMElement element = AXIOMUtil.stringToOM(trimmed);
        if ("Envelope".equals(element.getLocalName()) && element.getNamespace() != null
                && (SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI.equals(element.getNamespace().getNamespaceURI())
                        || org.apache.axiom.soap.SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI
                                .equals(element.getNamespace().getNamespaceURI()))) {
            return RESTUtil.getEnvelopeFromStream(new ByteArrayInputStream(trimmed.getBytes(StandardCharsets.UTF_8)));
        }
        SOAPEnvelope envelope = newEnvelope(synCtx);
        envelope.getBody().addChild(element);
        return envelope;
    }

    private static SOAPEnvelope newEnvelope(MessageContext synCtx) {
        SOAPEnvelope current = synCtx == null ? null : synCtx.getEnvelope();
        boolean soap12 = current != null && current.getNamespace() != null
                && SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI.equals(current.getNamespace().getNamespaceURI());
        SOAPFactory factory = soap12 ? OMAbstractFactory.getSOAP12Factory() : OMAbstractFactory.getSOAP11Factory();
        return factory.getDefaultEnvelope();
    }

    /**
     * Turns an envelope whose body is not a fault into a fault response: the body content becomes the
     * fault detail, with a server (receiver) fault code.
     */
    public static void prepareForOutFaultFlow(SOAPEnvelope envelope) {
        if (envelope == null) {
            return;
        }
        SOAPBody body = envelope.getBody();
        if (body == null || body.getFault() != null) {
            return;
        }
        SOAPFactory factory = (SOAPFactory) envelope.getOMFactory();
        boolean soap12 = SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI.equals(envelope.getNamespace().getNamespaceURI());
        java.util.List<OMNode> content = new java.util.ArrayList<OMNode>();
        Iterator<?> it = body.getChildren();
        while (it.hasNext()) {
            content.add((OMNode) it.next());
        }
        for (OMNode node : content) {
            node.detach();
        }
        SOAPFault fault = factory.createSOAPFault(body);
        if (soap12) {
            factory.createSOAPFaultValue(factory.createSOAPFaultCode(fault))
                    .setText(envelope.getNamespace().getPrefix() + ":Receiver");
            factory.createSOAPFaultText(factory.createSOAPFaultReason(fault)).setText("Error");
        } else {
            factory.createSOAPFaultCode(fault).setText(envelope.getNamespace().getPrefix() + ":Server");
            factory.createSOAPFaultReason(fault).setText("Error");
        }
        SOAPFaultDetail detail = factory.createSOAPFaultDetail(fault);
        for (OMNode node : content) {
            detail.addChild(node);
        }
    }
}
