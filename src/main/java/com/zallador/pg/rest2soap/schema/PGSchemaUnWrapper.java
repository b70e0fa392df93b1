/*
 * Reads from an Axis2 message's schema the wrapper element name, the names of the wrapper's direct
 * child elements, and the names of elements typed as the built-in base64Binary or hexBinary.
 * walkSchema checks the top element, then childElements flattens a complex type's particle (or
 * that of its complex content extension) through nested groups, and collectBinary recurses through
 * complex child types with a visited set. Everything found accumulates in one
 * PGSchemaUnwrapperResult.
 */
package com.zallador.pg.rest2soap.schema;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.axis2.description.AxisMessage;
import org.apache.ws.commons.schema.XmlSchemaAll;
import org.apache.ws.commons.schema.XmlSchemaChoice;
import org.apache.ws.commons.schema.XmlSchemaComplexContent;
import org.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaGroupBase;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * Reads the shape of a WSDL message from its schema (document/literal wrapped style): the wrapper
 * element, its child elements, and the binary elements at any depth.
 */
public final class PGSchemaUnWrapper {

    /**
     * A type counts as binary only when its name is in this namespace and its local name is listed
     * below.
     */
    private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    /**
     * Matched by local name only, so a type derived from these under another name is not treated
     * as binary.
     */
    private static final Set<String> BINARY_TYPES = new HashSet<String>();

    static {
        BINARY_TYPES.add("base64Binary");
        BINARY_TYPES.add("hexBinary");
    }

    private PGSchemaUnWrapper() {
    }

    /**
     * @param message the WSDL message
     * @param suffix the suffix Axis2 gives the wrapper of an RPC message that has no element of its
     *            own (operation name + suffix); such a wrapper is not a schema element and is not
     *            reported as the operation element
     * @return the shape of the message; empty when the message has no schema element
     */
    public static PGSchemaUnwrapperResult walkSchema(AxisMessage message, String suffix) {
        PGSchemaUnwrapperResult result = new PGSchemaUnwrapperResult();
        if (message == null) {
            return result;
        }
        XmlSchemaElement element = message.getSchemaElement();
        QName elementQName = message.getElementQName();
        // Operation "getOrder" with suffix "Request" and element "getOrderRequest" is skipped,
        // leaving the operation name unset, while "GetOrderIn" would be reported; a null suffix or
        // a message without an operation never skips.
        if (elementQName != null && !(suffix != null && message.getAxisOperation() != null
                && elementQName.getLocalPart().equals(message.getAxisOperation().getName().getLocalPart() + suffix))) {
            result.setOperationQName(elementQName);
        }
        // Without a schema element the result can still carry the operation name set above.
        if (element == null) {
            return result;
        }
        XmlSchemaType type = element.getSchemaType();
        if (isBinary(type, element.getSchemaTypeName())) {
            result.getAllBinaryElements().add(element.getQName());
        }
        if (type instanceof XmlSchemaComplexType) {
            for (XmlSchemaElement child : childElements((XmlSchemaComplexType) type)) {
                // A reference has no name of its own here, so the referenced name is used; a child
                // with neither is left out of the parts list.
                QName name = child.getQName() != null ? child.getQName() : child.getRefName();
                if (name != null) {
                    result.getPartsList().add(name);
                }
            }
            // The wrapper itself was checked above; from here its children are searched at any
            // depth, starting with an empty visited set.
            collectBinary((XmlSchemaComplexType) type, result, new HashSet<XmlSchemaType>());
        }
        return result;
    }

    private static boolean isBinary(XmlSchemaType type, QName typeName) {
        // The declared type name wins over the resolved type's name, so an anonymous type with no
        // type name is never binary.
        QName name = typeName != null ? typeName : type == null ? null : type.getQName();
        return name != null && XSD_NS.equals(name.getNamespaceURI()) && BINARY_TYPES.contains(name.getLocalPart());
    }

    private static void collectBinary(XmlSchemaComplexType type, PGSchemaUnwrapperResult result,
            Set<XmlSchemaType> visited) {
        // Each complex type is walked once per walkSchema call, which stops endless recursion on
        // self-referencing types; a type used in two places is searched only the first time.
        if (!visited.add(type)) {
            return;
        }
        for (XmlSchemaElement child : childElements(type)) {
            if (isBinary(child.getSchemaType(), child.getSchemaTypeName())) {
                result.getAllBinaryElements().add(child.getQName());
            }
            // Anonymous and named complex child types are both followed.
            if (child.getSchemaType() instanceof XmlSchemaComplexType) {
                collectBinary((XmlSchemaComplexType) child.getSchemaType(), result, visited);
            }
        }
    }

    private static Set<XmlSchemaElement> childElements(XmlSchemaComplexType type) {
        // An insertion-ordered set keeps schema order and drops an element object met twice.
        Set<XmlSchemaElement> result = new java.util.LinkedHashSet<XmlSchemaElement>();
        XmlSchemaParticle particle = type.getParticle();
        // Only the extension's own particle is read; elements inherited from the base type are not
        // included.
        if (particle == null && type.getContentModel() instanceof XmlSchemaComplexContent) {
            Object content = ((XmlSchemaComplexContent) type.getContentModel()).getContent();
            if (content instanceof XmlSchemaComplexContentExtension) {
                particle = ((XmlSchemaComplexContentExtension) content).getParticle();
            }
        }
        addElements(particle, result);
        return result;
    }

    private static void addElements(XmlSchemaParticle particle, Set<XmlSchemaElement> result) {
        // Groups are flattened recursively, so elements in nested sequence, choice and all groups
        // count as direct children; other particles, such as wildcards or group references, add
        // nothing.
        if (particle instanceof XmlSchemaElement) {
            result.add((XmlSchemaElement) particle);
        } else if (particle instanceof XmlSchemaSequence || particle instanceof XmlSchemaChoice
                || particle instanceof XmlSchemaAll) {
            Iterator<?> items = ((XmlSchemaGroupBase) particle).getItems().getIterator();
            while (items.hasNext()) {
                XmlSchemaObject item = (XmlSchemaObject) items.next();
                if (item instanceof XmlSchemaParticle) {
                    addElements((XmlSchemaParticle) item, result);
                }
            }
        }
    }
}
