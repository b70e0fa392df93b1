package com.zallador.pg.ctxvar;

import javax.xml.namespace.QName;

/**
 * Name handling for context variables, shared by the configuration and the runtime facades.
 * <ul>
 * <li>"pg:NAME" names a predefined variable ({@link MediatorContextVariableType});</li>
 * <li>"mx:NAME" names a custom (mashup) variable;</li>
 * <li>a name starting with "/" is an element reference (an XPath into the message);</li>
 * <li>any other name, with or without a prefix, is a custom context variable.</li>
 * </ul>
 */
public class MediatorFacade {

    public static final String CUSTOM_NAMESPACE = "http://zallador.com/pg/ctxvar/custom";

    public static final String MX_NAMESPACE = "http://zallador.com/pg/ctxvar/mx";

    public static final String MX_PREFIX = "mx";

    public static final String ELEMENT_REFERENCE_NAMESPACE = "http://zallador.com/pg/ctxvar/element";

    public static final String ELEMENT_REFERENCE_PREFIX = "elem";

    protected MediatorFacade() {
    }

    /**
     * @return the QName of the variable or element reference named by varName, null for a blank name
     */
    public static QName getContextVariableName(String varName) {
        if (varName == null || varName.trim().isEmpty()) {
            return null;
        }
        String name = varName.trim();
        if (name.startsWith("/")) {
            return new QName(ELEMENT_REFERENCE_NAMESPACE, name, ELEMENT_REFERENCE_PREFIX);
        }
        int idx = name.indexOf(':');
        String prefix = idx > 0 ? name.substring(0, idx) : "";
        String localName = idx > 0 ? name.substring(idx + 1) : name;
        if (MediatorContextVariableType.PREFIX.equals(prefix)) {
            for (MediatorContextVariableType type : MediatorContextVariableType.values()) {
                if (type.getLocalName().equals(localName)) {
                    return type.toQName();
                }
            }
        }
        if (MX_PREFIX.equals(prefix)) {
            return new QName(MX_NAMESPACE, localName, MX_PREFIX);
        }
        return new QName(CUSTOM_NAMESPACE, localName, prefix);
    }

    /**
     * @return the name as written by users ("prefix:local" or "local")
     */
    public static String getContextVariableString(QName varNameQ) {
        if (varNameQ == null) {
            return null;
        }
        if (ELEMENT_REFERENCE_NAMESPACE.equals(varNameQ.getNamespaceURI())) {
            return varNameQ.getLocalPart();
        }
        String prefix = varNameQ.getPrefix();
        return prefix == null || prefix.isEmpty() ? varNameQ.getLocalPart() : prefix + ":" + varNameQ.getLocalPart();
    }
}
