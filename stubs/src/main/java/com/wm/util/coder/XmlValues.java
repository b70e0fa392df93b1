// Stand-in for the host server's class (not served by any registry): XML <-> IData conversion behind the XML coders.
package com.wm.util.coder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

/**
 * The host's document XML: a root element holding named children &lt;value name="k"&gt;text&lt;/value&gt;,
 * &lt;record name="k"&gt;...&lt;/record&gt;, &lt;array name="k" type="value|record"&gt; (unnamed items),
 * &lt;null name="k"/&gt;, &lt;number name="k"&gt; and &lt;boolean name="k"&gt;. A root holding one unnamed record reads as
 * that record.
 */
final class XmlValues {

    private XmlValues() {
    }

    static Values read(InputStream is) throws IOException, InvalidDatatypeException {
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setExpandEntityReferences(false);
            DocumentBuilder b = f.newDocumentBuilder();
            root = b.parse(is).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new InvalidDatatypeException(e.getMessage(), e);
        }
        List<Element> kids = children(root);
        if (kids.size() == 1 && "record".equals(kids.get(0).getTagName()) && !kids.get(0).hasAttribute("name")) {
            return record(kids.get(0));
        }
        return record(root);
    }

    private static Values record(Element e) throws InvalidDatatypeException {
        Values v = new Values();
        for (Element kid : children(e)) {
            IDataCursor c = v.getCursor();
            c.last();
            c.insertAfter(kid.getAttribute("name"), item(kid));
        }
        return v;
    }

    private static Object item(Element e) throws InvalidDatatypeException {
        String text = e.getTextContent();
        switch (e.getTagName()) {
        case "value":
            return text;
        case "record":
            return record(e);
        case "null":
            return null;
        case "boolean":
            return Boolean.valueOf(text.trim());
        case "number":
            try {
                return text.contains(".") ? (Object) Double.valueOf(text.trim()) : (Object) Long.valueOf(text.trim());
            } catch (NumberFormatException ex) {
                throw new InvalidDatatypeException(text, ex);
            }
        case "array":
        case "list":
            List<Object> items = new ArrayList<>();
            for (Element kid : children(e)) {
                items.add(item(kid));
            }
            if ("record".equals(e.getAttribute("type"))) {
                return items.toArray(new IData[0]);
            }
            if ("value".equals(e.getAttribute("type")) && e.getAttribute("depth").matches("|1")) {
                return items.toArray(new String[0]);
            }
            return items.toArray();
        default:
            throw new InvalidDatatypeException(e.getTagName());
        }
    }

    private static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                out.add((Element) n);
            }
        }
        return out;
    }

    static void write(OutputStream os, IData data, String rootTag, boolean recordInRoot) throws IOException {
        Writer w = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        w.write("<" + rootTag + " version=\"" + (recordInRoot ? "1.0" : "2.0") + "\">\n");
        if (recordInRoot) {
            w.write("<record>\n");
        }
        writeFields(w, data);
        if (recordInRoot) {
            w.write("</record>\n");
        }
        w.write("</" + rootTag + ">\n");
        w.flush();
    }

    private static void writeFields(Writer w, IData data) throws IOException {
        if (data == null) {
            return;
        }
        IDataCursor c = data.getCursor();
        while (c.next()) {
            writeItem(w, c.getKey(), c.getValue());
        }
        c.destroy();
    }

    private static void writeItem(Writer w, String name, Object v) throws IOException {
        String attr = name == null ? "" : " name=\"" + escape(name) + "\"";
        if (v == null) {
            w.write("<null" + attr + "/>\n");
        } else if (v instanceof IData) {
            w.write("<record" + attr + ">\n");
            writeFields(w, (IData) v);
            w.write("</record>\n");
        } else if (v instanceof Object[]) {
            String type = v instanceof IData[] ? "record" : v instanceof String[] ? "value" : "object";
            w.write("<array" + attr + " type=\"" + type + "\" depth=\"1\">\n");
            for (Object item : (Object[]) v) {
                writeItem(w, null, item);
            }
            w.write("</array>\n");
        } else if (v instanceof Boolean) {
            w.write("<boolean" + attr + ">" + v + "</boolean>\n");
        } else if (v instanceof Number) {
            w.write("<number" + attr + ">" + v + "</number>\n");
        } else {
            w.write("<value" + attr + ">" + escape(v.toString()) + "</value>\n");
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
