package com.zallador.pg.mediators.utils;

import java.io.InputStream;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.impl.builder.StAXSOAPModelBuilder;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axiom.om.OMAbstractFactory;

/**
 * The REST payload cache of an Axis2 message: when a service runs in "caching" mode, the payload is
 * kept as text (property {@link #CACHED_CONTENT}) so that it can be handed unchanged to services that
 * read it as text, and turned into an envelope only when needed.
 */
public final class RESTUtil {

    public static final String CACHED_CONTENT = "pg.rest.cachedContent";

    private RESTUtil() {
    }

    public static boolean isContentCached(MessageContext axisCtx) {
        return axisCtx != null && axisCtx.getProperty(CACHED_CONTENT) instanceof String;
    }

    public static String getAsStringFromCache(MessageContext axisCtx) {
        Object cached = axisCtx == null ? null : axisCtx.getProperty(CACHED_CONTENT);
        return cached instanceof String ? (String) cached : null;
    }

    /**
     * @return an envelope holding the cached payload: the parsed XML in the body, or, for other text
     *         (e.g. JSON), a "text" element with the text; the message's envelope when nothing is cached
     */
    public static SOAPEnvelope getAsEnvFromCache(MessageContext axisCtx) throws AxisFault {
        String cached = getAsStringFromCache(axisCtx);
        if (cached == null) {
            return axisCtx == null ? null : axisCtx.getEnvelope();
        }
        SOAPEnvelope envelope = OMAbstractFactory.getSOAP11Factory().getDefaultEnvelope();
        String trimmed = cached.trim();
        if (trimmed.startsWith("<")) {
            try {
                envelope.getBody().addChild(AXIOMUtil.stringToOM(trimmed));
                return envelope;
            } catch (Exception e) {
                // not well-formed XML: kept as text below
            }
        }
        OMElement text = envelope.getOMFactory().createOMElement("text", null);
        text.setText(cached);
        envelope.getBody().addChild(text);
        return envelope;
    }

    public static void putToCache(MessageContext axisCtx, String content) {
        if (axisCtx != null && content != null) {
            axisCtx.setProperty(CACHED_CONTENT, content);
        }
    }

    /**
     * Caches the payload of the message's current envelope (the first element of its body).
     */
    public static void putToCache(MessageContext axisCtx) throws AxisFault {
        SOAPEnvelope envelope = axisCtx == null ? null : axisCtx.getEnvelope();
        if (envelope == null || envelope.getBody() == null) {
            return;
        }
        OMElement payload = envelope.getBody().getFirstElement();
        if (payload == null) {
            axisCtx.removeProperty(CACHED_CONTENT);
            return;
        }
        if ("text".equals(payload.getLocalName()) && payload.getNamespace() == null) {
            putToCache(axisCtx, payload.getText());
        } else {
            putToCache(axisCtx, payload.toString());
        }
    }

    /**
     * @return the envelope read from the stream: a SOAP envelope as is, other XML wrapped in a SOAP 1.1
     *         envelope
     */
    public static SOAPEnvelope getEnvelopeFromStream(InputStream inputStream) throws AxisFault {
        try {
            if (inputStream.markSupported()) {
                inputStream.reset();
            }
            String text = new String(org.apache.commons.io.IOUtils.toByteArray(inputStream),
                    java.nio.charset.StandardCharsets.UTF_8).trim();
            OMElement element = AXIOMUtil.stringToOM(text);
            if ("Envelope".equals(element.getLocalName())) {
                StAXSOAPModelBuilder builder = new StAXSOAPModelBuilder(
                        StAXUtils.createXMLStreamReader(new java.io.StringReader(text)));
                return builder.getSOAPEnvelope();
            }
            SOAPEnvelope envelope = OMAbstractFactory.getSOAP11Factory().getDefaultEnvelope();
            envelope.getBody().addChild((OMNode) element);
            return envelope;
        } catch (Exception e) {
            throw AxisFault.makeFault(e);
        }
    }
}
