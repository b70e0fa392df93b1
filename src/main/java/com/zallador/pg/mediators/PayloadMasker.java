/*
 * Rewrites a payload string by applying a list of masking criteria, chosen by the type string.
 * XPath payloads are parsed to a DOM, edited and serialized back. JSONPath payloads are edited
 * through JsonPath, and any other type is treated as regular expressions over the raw text. The
 * criteria run in list order, each on the result of the one before; a filter removes what its
 * action selects, and any other kind replaces it with the mask value, or with an empty string when
 * none is set. add merges another masker's criteria and namespace prefixes, and the prefix map
 * serves only XPath.
 */
package com.zallador.pg.mediators;

import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.zallador.apigateway.api.model.MaskingCriteria;
import com.zallador.apigateway.api.model.MaskingType;
import com.zallador.pg.content.identification.PayloadIdentifierTypes;

/**
 * The masking criteria of one identifier type (XPath, JSONPath or regular expression). Each criteria
 * names the part of the payload (its action) and whether it is replaced by the mask value or removed.
 */
public class PayloadMasker implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String type;

    /**
     * Holds a copy of the constructor's list, so later changes to that list are not seen here;
     * getMaskingCriteria returns this live list, and add appends to it.
     */
    private final List<MaskingCriteria> maskingCriteria = new ArrayList<MaskingCriteria>();

    /**
     * Maps prefixes to namespace URIs and is used only to resolve the prefixes in XPath actions.
     */
    private Map<String, String> nsMap = new HashMap<String, String>();

    public PayloadMasker(String type, List<MaskingCriteria> maskingCriteria) {
        this.type = type;
        if (maskingCriteria != null) {
            this.maskingCriteria.addAll(maskingCriteria);
        }
    }

    public String getType() {
        return type;
    }

    public List<MaskingCriteria> getMaskingCriteria() {
        return maskingCriteria;
    }

    public Map<String, String> getNsMap() {
        return nsMap;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void setNsMap(Map nsMap) {
        // The map is copied, so later changes to the caller's map have no effect; null gives an
        // empty map.
        this.nsMap = nsMap == null ? new HashMap<String, String>() : new HashMap<String, String>(nsMap);
    }

    /**
     * Adds the criteria and namespaces of another masker of the same type.
     */
    public void add(PayloadMasker other) {
        // Merging a masker into itself is skipped so its criteria are not doubled. When both maps
        // hold a prefix, the other masker's URI wins.
        if (other == null || other == this) {
            return;
        }
        maskingCriteria.addAll(other.getMaskingCriteria());
        nsMap.putAll(other.getNsMap());
    }

    /**
     * @return the payload with every criteria applied in order
     */
    public String mask(String payload) throws Exception {
        // A null payload, or no criteria at all, returns the input unchanged without parsing it,
        // so even malformed input passes through.
        if (payload == null || maskingCriteria.isEmpty()) {
            return payload;
        }
        if (PayloadIdentifierTypes.XPATH.toString().equals(type)) {
            return maskXml(payload);
        }
        if (PayloadIdentifierTypes.JSONPATH.toString().equals(type)) {
            return maskJson(payload);
        }
        // Any type other than the XPath and JSONPath names, null included, is handled as regular
        // expressions.
        return maskRegex(payload);
    }

    private static boolean isFilter(MaskingCriteria criteria) {
        return criteria.getMaskingType() == MaskingType.filter;
    }

    private static String maskValue(MaskingCriteria criteria) {
        return criteria.getMaskValue() == null ? "" : criteria.getMaskValue();
    }

    private String maskRegex(String payload) {
        String result = payload;
        for (MaskingCriteria criteria : maskingCriteria) {
            if (criteria.getAction() == null) {
                continue;
            }
            // quoteReplacement makes $ and \ in the mask value literal, so a mask of "$1" is
            // written as "$1" and not read as a group reference. A filter replaces every match
            // with nothing.
            String replacement = isFilter(criteria) ? "" : java.util.regex.Matcher.quoteReplacement(maskValue(criteria));
            // The pattern is compiled on each call and applied to the output of the previous
            // criteria; an invalid pattern throws out of mask.
            result = Pattern.compile(criteria.getAction()).matcher(result).replaceAll(replacement);
        }
        return result;
    }

    private String maskJson(String payload) {
        // JsonPath path errors are suppressed rather than thrown, so a criteria whose path matches
        // nothing leaves the document as it is.
        Configuration conf = Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS);
        DocumentContext doc = JsonPath.using(conf).parse(payload);
        for (MaskingCriteria criteria : maskingCriteria) {
            if (criteria.getAction() == null) {
                continue;
            }
            if (isFilter(criteria)) {
                doc.delete(criteria.getAction());
            } else {
                // The mask value is set as a JSON string, so a matched number or object becomes
                // that string, e.g. {"pin":1234} with mask "***" gives {"pin":"***"}.
                doc.set(criteria.getAction(), maskValue(criteria));
            }
        }
        return doc.jsonString();
    }

    private String maskXml(String payload) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets prefixed XPath actions match through the namespace context. The
        // two features make the parser reject any payload that carries a DOCTYPE declaration, and
        // that rejection throws out of mask.
        dbf.setNamespaceAware(true);
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = dbf.newDocumentBuilder();
        Document doc = builder.parse(new InputSource(new StringReader(payload)));
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new MapNamespaceContext(nsMap));
        for (MaskingCriteria criteria : maskingCriteria) {
            if (criteria.getAction() == null) {
                continue;
            }
            NodeList nodes = (NodeList) xpath.evaluate(criteria.getAction(), doc, XPathConstants.NODESET);
            // The matches are copied into a list before any node is removed, so the removals do
            // not disturb the walk over the result.
            List<Node> found = new ArrayList<Node>();
            for (int i = 0; i < nodes.getLength(); i++) {
                found.add(nodes.item(i));
            }
            for (Node node : found) {
                if (isFilter(criteria)) {
                    if (node instanceof Attr) {
                        Attr attr = (Attr) node;
                        attr.getOwnerElement().removeAttributeNode(attr);
                    } else if (node.getParentNode() != null && node != doc.getDocumentElement()) {
                        node.getParentNode().removeChild(node);
                    }
                } else {
                    // On an element this replaces all its children with a single text node, e.g.
                    // <card><n>1</n></card> becomes <card>***</card>; on an attribute it sets the
                    // value.
                    node.setTextContent(maskValue(criteria));
                }
            }
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // The XML declaration is written back only when the trimmed input began with one.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
                payload.trim().startsWith("<?xml") ? "no" : "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    /** Namespace context over the prefix to URI map of the masker. */
    private static final class MapNamespaceContext implements NamespaceContext {

        private final Map<String, String> map;

        MapNamespaceContext(Map<String, String> map) {
            this.map = map;
        }

        @Override
        public String getNamespaceURI(String prefix) {
            String uri = map.get(prefix);
            // An unbound prefix maps to the empty namespace URI rather than null, as the
            // NamespaceContext contract requires.
            return uri == null ? XMLConstants.NULL_NS_URI : uri;
        }

        @Override
        public String getPrefix(String namespaceURI) {
            // When several prefixes share one URI, the first one in HashMap iteration order is
            // returned, and that order is not fixed; getPrefixes therefore yields at most one
            // prefix.
            for (Map.Entry<String, String> e : map.entrySet()) {
                if (e.getValue().equals(namespaceURI)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public Iterator<String> getPrefixes(String namespaceURI) {
            String prefix = getPrefix(namespaceURI);
            List<String> list = new ArrayList<String>();
            if (prefix != null) {
                list.add(prefix);
            }
            return list.iterator();
        }
    }
}
