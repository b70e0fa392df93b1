/*
 * Reads and strips WS-Security data on SOAP messages. It finds the principal that inbound
 * WS-Security processing recorded, removes wsse:Security header blocks, and serializes a WS-Policy
 * to an XML string. The three static methods share no state.
 */
package com.zallador.pg.consumers.utils;

import java.io.StringWriter;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.neethi.Policy;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.handler.WSHandlerConstants;
import org.apache.ws.security.handler.WSHandlerResult;

/**
 * WS-Security helpers for SOAP messages.
 */
public final class WSSUtil {

    private WSSUtil() {
    }

    /**
     * @return the principal that the request's WS-Security processing authenticated (a
     *         UsernameToken user first, else the first other principal), or null when the request
     *         carried none.
     */
    public static Principal getRequestWSSUser(MessageContext ctx) {
        // The receive results are looked up on the underlying Axis2 context first and only then as
        // a Synapse property, so a value on the Axis2 context wins.
        Object results = null;
        if (ctx instanceof Axis2MessageContext && ((Axis2MessageContext) ctx).getAxis2MessageContext() != null) {
            results = ((Axis2MessageContext) ctx).getAxis2MessageContext().getProperty(WSHandlerConstants.RECV_RESULTS);
        }
        if (results == null && ctx != null) {
            results = ctx.getProperty(WSHandlerConstants.RECV_RESULTS);
        }
        // Anything other than a List, null included, means there are no security processing
        // results and so no user.
        if (!(results instanceof List)) {
            return null;
        }
        Principal other = null;
        for (Object handlerResult : (List<?>) results) {
            if (!(handlerResult instanceof WSHandlerResult)) {
                continue;
            }
            List<WSSecurityEngineResult> engineResults = ((WSHandlerResult) handlerResult).getResults();
            if (engineResults == null) {
                continue;
            }
            for (WSSecurityEngineResult engineResult : engineResults) {
                Object principal = engineResult.get(WSSecurityEngineResult.TAG_PRINCIPAL);
                if (!(principal instanceof Principal)) {
                    continue;
                }
                Object action = engineResult.get(WSSecurityEngineResult.TAG_ACTION);
                // A UsernameToken result ends the search at once, even when another principal was
                // seen earlier; for example results [signature X, UT alice] yield alice.
                if (action instanceof Integer && ((Integer) action) == WSConstants.UT) {
                    return (Principal) principal;
                }
                // Only the first non-UsernameToken principal is kept as the fallback, and later
                // ones never replace it.
                if (other == null) {
                    other = (Principal) principal;
                }
            }
        }
        return other;
    }

    /**
     * Removes every wsse:Security header block from the message's SOAP header.
     */
    public static void removeWSSSecHeader(org.apache.axis2.context.MessageContext msgCtx) {
        SOAPEnvelope envelope = msgCtx == null ? null : msgCtx.getEnvelope();
        SOAPHeader header = envelope == null ? null : envelope.getHeader();
        if (header == null) {
            return;
        }
        // Matching blocks are collected first and detached afterwards, so the header is not
        // changed while its child iterator is still running.
        List<OMElement> securityHeaders = new ArrayList<>();
        for (Iterator<?> it = header.getChildElements(); it.hasNext();) {
            Object child = it.next();
            if (child instanceof OMElement) {
                OMElement element = (OMElement) child;
                // Both the local name and the namespace URI must match, so a Security element in
                // another namespace stays.
                if (WSConstants.WSSE_LN.equals(element.getLocalName()) && element.getNamespace() != null
                        && WSConstants.WSSE_NS.equals(element.getNamespace().getNamespaceURI())) {
                    securityHeaders.add(element);
                }
            }
        }
        for (OMElement securityHeader : securityHeaders) {
            securityHeader.detach();
        }
    }

    /**
     * @return the policy serialized as XML, or null for a null policy.
     */
    public static String getPolicyAsString(Policy policy) {
        if (policy == null) {
            return null;
        }
        StringWriter out = new StringWriter();
        try {
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
            policy.serialize(writer);
            // Flushing pushes any buffered output into the StringWriter before it is read.
            writer.flush();
        } catch (XMLStreamException e) {
            // Serialization failures become an unchecked IllegalStateException with the original
            // exception as cause.
            throw new IllegalStateException(e);
        }
        return out.toString();
    }
}
