/*
 * Stores and resolves the context variables of one message for three kinds of context object.
 * Custom variables sit in a map held as a message property under CTX_MAP_PROPERTY, which is
 * created on the first declare or set. The two predefined variables skip that map and instead read
 * or write the SOAP envelope and the Axis2 transport headers. Private helpers dispatch on the
 * runtime type of the context, unwrapping a ContextWrapper first, so each public method takes a
 * plain Object. Element-reference names are refused as custom variables.
 */
package com.zallador.pg.ctxvar;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.synapse.core.axis2.Axis2MessageContext;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.MessageContextUtils;

/**
 * Keeps the context variables of a message. Custom variables live in a map stored under the
 * {@link #CTX_MAP_PROPERTY} property of the message context; the predefined ones read and write the
 * message itself. The contexts accepted are the Axis2 message context, the Synapse message context and
 * {@link MessageContextUtils.ContextWrapper}.
 */
public final class ContextVariableManager {

    /**
     * getVariableMap ignores any non-Map value under this key and, when asked to create, replaces
     * it with a new map.
     */
    public static final String CTX_MAP_PROPERTY = "mediator.ctxMap";

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ContextVariableManager.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * Holds no state, since all per-message data lives in the context, so this single instance
     * serves every message.
     */
    private static final ContextVariableManager INSTANCE = new ContextVariableManager();

    private ContextVariableManager() {
    }

    public static ContextVariableManager inst() {
        return INSTANCE;
    }

    /**
     * A null name is never an element reference.
     */
    public static boolean isElementReference(QName varNameQ) {
        return varNameQ != null && MediatorFacade.ELEMENT_REFERENCE_NAMESPACE.equals(varNameQ.getNamespaceURI());
    }

    /**
     * A null name gives false, because fromQName returns null for it.
     */
    public static boolean isPredefined(QName varNameQ) {
        return MediatorContextVariableType.fromQName(varNameQ) != null;
    }

    /**
     * Declares (or re-declares) a custom variable of the message.
     */
    public void declareContextVariable(Object msgCtx, QName varNameQ, String schemaType, boolean readOnly,
            Serializable value) {
        // A null name is refused before any map is created.
        if (varNameQ == null) {
            throw new ContextVariableException(ContextVariableManager.class, "0050.0306");
        }
        // Reads of a predefined name go to the message before the map, so a custom entry under
        // that name would never be read. Both kinds of name are refused with code 0050.0345.
        if (isPredefined(varNameQ) || isElementReference(varNameQ)) {
            LOG_RES.logger().error("0050.0345", varNameQ);
            throw new ContextVariableException(ContextVariableManager.class, "0050.0345", varNameQ);
        }
        // Creates the map on the first declaration. Declaring therefore writes a property onto the
        // context, and it throws for a context type that is not supported.
        Map<QName, ContextVariable> map = getVariableMap(msgCtx, true);
        ContextVariable existing = map.get(varNameQ);
        // Re-declaring a writable variable replaces it entirely, type and read-only flag included.
        // A read-only variable can never be re-declared.
        if (existing != null && existing.isReadOnly()) {
            LOG_RES.logger().error("0050.0346", varNameQ);
            throw new ContextVariableException(ContextVariableManager.class, "0050.0346", varNameQ);
        }
        map.put(varNameQ, new ContextVariable(varNameQ, schemaType, readOnly, value));
    }

    public boolean isDeclared(Object msgCtx, QName varNameQ) {
        // Predefined names count as declared whatever the context is, even null.
        if (isPredefined(varNameQ)) {
            return true;
        }
        Map<QName, ContextVariable> map = getVariableMap(msgCtx, false);
        return map != null && map.containsKey(varNameQ);
    }

    /**
     * @return the schema type of the variable, null when it is not declared
     */
    public String getContextVariableType(Object msgCtx, QName varNameQ) {
        // A predefined variable reports its fixed schema type without touching the context.
        MediatorContextVariableType predefined = MediatorContextVariableType.fromQName(varNameQ);
        if (predefined != null) {
            return predefined.getSchemaType();
        }
        Map<QName, ContextVariable> map = getVariableMap(msgCtx, false);
        ContextVariable variable = map == null ? null : map.get(varNameQ);
        return variable == null ? null : variable.getType();
    }

    /**
     * @return the value of the variable; for SOAP_HEADERS a {@link SoapEnvelopeWrapper}, for
     *         PROTOCOL_HEADERS a copy of the transport headers; null when not declared
     */
    public Serializable getContextVariableValue(QName varNameQ, Object msgCtx) {
        MediatorContextVariableType predefined = MediatorContextVariableType.fromQName(varNameQ);
        // Each read builds a new wrapper around the current envelope. A context with no envelope
        // passes null to the wrapper.
        if (predefined == MediatorContextVariableType.SOAP_HEADERS) {
            return new SoapEnvelopeWrapper(getEnvelope(msgCtx));
        }
        if (predefined == MediatorContextVariableType.PROTOCOL_HEADERS) {
            // Returns a HashMap copy, so changes to the result do not reach the message. Absent
            // headers, or a header property that is not a map, give an empty map, never null.
            Map<?, ?> headers = getTransportHeaders(msgCtx);
            return headers == null ? new HashMap<Object, Object>() : new HashMap<Object, Object>(headers);
        }
        // Any other name, element references included, is looked up in the custom map without
        // creating it.
        Map<QName, ContextVariable> map = getVariableMap(msgCtx, false);
        ContextVariable variable = map == null ? null : map.get(varNameQ);
        return variable == null ? null : variable.getValue();
    }

    /**
     * Sets the value of a variable. An undeclared custom variable is declared with no type; a
     * read-only one is refused.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void setContextVariableValue(QName varNameQ, Serializable value, Object msgCtx) {
        MediatorContextVariableType predefined = MediatorContextVariableType.fromQName(varNameQ);
        if (predefined == MediatorContextVariableType.SOAP_HEADERS) {
            // Accepts either a wrapper, as getContextVariableValue returns, or a raw list of
            // header blocks. Any other non-null type raises ClassCastException at the cast.
            List<SOAPHeaderBlock> blocks = value instanceof SoapEnvelopeWrapper
                    ? ((SoapEnvelopeWrapper) value).getHeaderBlocks() : (List<SOAPHeaderBlock>) value;
            new SoapEnvelopeWrapper(getEnvelope(msgCtx)).setHeaderBlocks(blocks);
            return;
        }
        if (predefined == MediatorContextVariableType.PROTOCOL_HEADERS) {
            org.apache.axis2.context.MessageContext axis2Ctx = getAxis2Context(msgCtx);
            if (axis2Ctx != null) {
                // The headers are copied into a case-insensitive map. A value that is not a map,
                // null included, installs empty headers. Without an Axis2 context nothing is
                // stored.
                Map headers = value instanceof Map ? new TreeMapIgnoreCase((Map) value) : new TreeMapIgnoreCase();
                axis2Ctx.setProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS, headers);
            }
            return;
        }
        // Predefined names have already returned above, so only element references are refused at
        // this point.
        if (isElementReference(varNameQ)) {
            LOG_RES.logger().error("0050.0345", varNameQ);
            throw new ContextVariableException(ContextVariableManager.class, "0050.0345", varNameQ);
        }
        Map<QName, ContextVariable> map = getVariableMap(msgCtx, true);
        ContextVariable variable = map.get(varNameQ);
        // An unknown name is declared on the fly with a null type and as writable.
        if (variable == null) {
            map.put(varNameQ, new ContextVariable(varNameQ, null, false, value));
        } else if (variable.isReadOnly()) {
            LOG_RES.logger().error("0050.0346", varNameQ);
            throw new ContextVariableException(ContextVariableManager.class, "0050.0346", varNameQ);
        } else {
            // Only the value changes; the type and the read-only flag stay as declared.
            variable.setValue(value);
        }
    }

    /**
     * @return the custom variables of the message, null when none were declared and create is false
     */
    @SuppressWarnings("unchecked")
    public Map<QName, ContextVariable> getVariableMap(Object msgCtx, boolean create) {
        // Example: the first call with create false returns null and stores nothing. A call with
        // create true stores a ConcurrentHashMap, which every later call then finds and returns.
        Object map = getProperty(msgCtx, CTX_MAP_PROPERTY);
        if (map instanceof Map) {
            return (Map<QName, ContextVariable>) map;
        }
        if (!create) {
            return null;
        }
        // A ConcurrentHashMap allows concurrent reads and writes and rejects null keys and values.
        Map<QName, ContextVariable> newMap = new ConcurrentHashMap<QName, ContextVariable>();
        setProperty(msgCtx, CTX_MAP_PROPERTY, newMap);
        return newMap;
    }

    private static Object getProperty(Object msgCtx, String key) {
        // The wrapper is tested first and read through its own method. Synapse contexts go through
        // MessageContextUtils, and an unknown type reads as null.
        if (msgCtx instanceof MessageContextUtils.ContextWrapper) {
            return ((MessageContextUtils.ContextWrapper) msgCtx).getProperty(key);
        }
        if (msgCtx instanceof org.apache.synapse.MessageContext) {
            return MessageContextUtils.getProperty((org.apache.synapse.MessageContext) msgCtx, key);
        }
        if (msgCtx instanceof org.apache.axis2.context.MessageContext) {
            return ((org.apache.axis2.context.MessageContext) msgCtx).getProperty(key);
        }
        return null;
    }

    private static void setProperty(Object msgCtx, String key, Object value) {
        if (msgCtx instanceof MessageContextUtils.ContextWrapper) {
            ((MessageContextUtils.ContextWrapper) msgCtx).setProperty(key, value);
        } else if (msgCtx instanceof org.apache.synapse.MessageContext) {
            ((org.apache.synapse.MessageContext) msgCtx).setProperty(key, value);
        } else if (msgCtx instanceof org.apache.axis2.context.MessageContext) {
            ((org.apache.axis2.context.MessageContext) msgCtx).setProperty(key, value);
        } else {
            // Unlike getProperty, an unknown context type is an error here, so creating a variable
            // map for such a context fails with code 0300.0035.
            LOG_RES.logger().error("0300.0035");
            throw new ContextVariableException(ContextVariableManager.class, "0300.0035");
        }
    }

    private static SOAPEnvelope getEnvelope(Object msgCtx) {
        // A wrapper is replaced by the context it holds before the type dispatch below.
        if (msgCtx instanceof MessageContextUtils.ContextWrapper) {
            msgCtx = ((MessageContextUtils.ContextWrapper) msgCtx).getMessageContext();
        }
        if (msgCtx instanceof org.apache.synapse.MessageContext) {
            return ((org.apache.synapse.MessageContext) msgCtx).getEnvelope();
        }
        if (msgCtx instanceof org.apache.axis2.context.MessageContext) {
            return ((org.apache.axis2.context.MessageContext) msgCtx).getEnvelope();
        }
        return null;
    }

    private static org.apache.axis2.context.MessageContext getAxis2Context(Object msgCtx) {
        if (msgCtx instanceof MessageContextUtils.ContextWrapper) {
            msgCtx = ((MessageContextUtils.ContextWrapper) msgCtx).getMessageContext();
        }
        // Axis2MessageContext is tested before the general Synapse type so that its Axis2 context
        // is taken directly. Other Synapse contexts go through MessageContextUtils.
        if (msgCtx instanceof Axis2MessageContext) {
            return ((Axis2MessageContext) msgCtx).getAxis2MessageContext();
        }
        if (msgCtx instanceof org.apache.synapse.MessageContext) {
            return MessageContextUtils.getAxis2Context((org.apache.synapse.MessageContext) msgCtx);
        }
        return msgCtx instanceof org.apache.axis2.context.MessageContext
                ? (org.apache.axis2.context.MessageContext) msgCtx : null;
    }

    private static Map<?, ?> getTransportHeaders(Object msgCtx) {
        org.apache.axis2.context.MessageContext axis2Ctx = getAxis2Context(msgCtx);
        Object headers = axis2Ctx == null ? null
                : axis2Ctx.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
        // A header property that is not a map is treated as absent.
        return headers instanceof Map ? (Map<?, ?>) headers : null;
    }

    /** Transport header map with case-insensitive keys, as HTTP header names are. */
    @SuppressWarnings("rawtypes")
    private static final class TreeMapIgnoreCase extends java.util.TreeMap<String, Object> {

        private static final long serialVersionUID = 1L;

        TreeMapIgnoreCase() {
            // CASE_INSENSITIVE_ORDER makes "Content-Type" and "content-type" the same key.
            super(String.CASE_INSENSITIVE_ORDER);
        }

        @SuppressWarnings("unchecked")
        TreeMapIgnoreCase(Map source) {
            this();
            // Each key is turned into a string with String.valueOf, so a null key becomes "null".
            // Keys that are equal ignoring case collapse into one entry, and the value met later
            // in iteration order wins.
            for (Object e : source.entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
    }
}
