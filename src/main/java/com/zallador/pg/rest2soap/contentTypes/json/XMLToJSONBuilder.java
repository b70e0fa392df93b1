/*
 * Converts an Axiom element tree into a Jackson tree and writes it as a JSON object whose single
 * key is the root element's name. convert recurses over child elements, giving leaf elements a
 * text value and others an object, while name picks each key according to the prefix flag set at
 * construction. The whole tree is built in memory before the mapper writes it; the stream is
 * flushed but not closed.
 */
package com.zallador.pg.rest2soap.contentTypes.json;

import java.io.OutputStream;
import java.util.Iterator;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMText;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Writes the JSON form of an XML element: {"name": value}, where the value of an element with only
 * text is the text, and that of an element with children or attributes is an object of its
 * attributes ("@name"), its children (repeated children as an array) and its text ("$"). Names keep
 * their prefix ("ns:name") when namespaces are kept.
 */
public class XMLToJSONBuilder {

    private final boolean keepNamespacePrefixes;

    /**
     * One mapper per builder, reused for every conversion.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public XMLToJSONBuilder(boolean keepNamespacePrefixes) {
        this.keepNamespacePrefixes = keepNamespacePrefixes;
    }

    public void convertXMLToJson(OMElement element, OutputStream out) throws Exception {
        ObjectNode root = JsonNodeFactory.instance.objectNode();
        // A null element still writes an empty object, {}.
        if (element != null) {
            root.set(name(element), convert(element));
        }
        mapper.writeValue(out, root);
        out.flush();
    }

    private String name(OMElement element) {
        String prefix = element.getPrefix();
        return keepNamespacePrefixes && prefix != null && !prefix.isEmpty() ? prefix + ":" + element.getLocalName()
                : element.getLocalName();
    }

    private JsonNode convert(OMElement element) {
        // Only the presence of attributes and child elements decides the shape; text alone never
        // makes an object.
        boolean hasAttributes = element.getAllAttributes().hasNext();
        boolean hasChildren = element.getChildElements().hasNext();
        String text = text(element);
        if (!hasAttributes && !hasChildren) {
            // Leaf text is kept untrimmed: <a> x </a> gives " x ", and an empty element gives "".
            return JsonNodeFactory.instance.textNode(text);
        }
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        Iterator<?> attributes = element.getAllAttributes();
        while (attributes.hasNext()) {
            OMAttribute attribute = (OMAttribute) attributes.next();
            // Attributes use only their local name, so their prefix is dropped even when prefixes
            // are kept, and two attributes with the same local name overwrite each other.
            node.put("@" + attribute.getLocalName(), attribute.getAttributeValue());
        }
        Iterator<?> children = element.getChildElements();
        while (children.hasNext()) {
            OMElement child = (OMElement) children.next();
            String name = name(child);
            JsonNode value = convert(child);
            // The first <i> is stored as a value, the second turns it into an array of both, later
            // ones append: <l><i>1</i><i>2</i><i>3</i></l> gives {"l":{"i":["1","2","3"]}}, while
            // a single <i> stays a plain value.
            JsonNode existing = node.get(name);
            if (existing == null) {
                node.set(name, value);
            } else if (existing instanceof ArrayNode) {
                ((ArrayNode) existing).add(value);
            } else {
                ArrayNode array = JsonNodeFactory.instance.arrayNode();
                array.add(existing);
                array.add(value);
                node.set(name, array);
            }
        }
        // Text beside children or attributes is trimmed and stored under "$", and left out when
        // blank, so whitespace between child elements adds nothing.
        if (!text.trim().isEmpty()) {
            node.put("$", text.trim());
        }
        return node;
    }

    private static String text(OMElement element) {
        StringBuilder sb = new StringBuilder();
        // Only direct text children are joined, in document order; text inside descendant elements
        // is not included.
        Iterator<?> it = element.getChildren();
        while (it.hasNext()) {
            OMNode node = (OMNode) it.next();
            if (node instanceof OMText) {
                sb.append(((OMText) node).getText());
            }
        }
        return sb.toString();
    }
}
