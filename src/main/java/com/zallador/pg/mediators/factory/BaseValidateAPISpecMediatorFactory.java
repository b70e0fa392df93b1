/*
 * Parses the validateAPISpec configuration element into a ValidateAPISpecMediator in one pass:
 * audit status, six boolean flags, the optional logical connector, then the header rules and
 * schema features. Each setting is read from the first child element of its name, so later repeats
 * of that element are ignored. A missing flag element sets its flag to false, and a missing
 * connector leaves the mediator's own value. getTagQName ties the factory to the element name.
 */
package com.zallador.pg.mediators.factory;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.AbstractMediatorFactory;
import org.apache.synapse.config.xml.XMLConfigConstants;

import com.zallador.pg.mediators.ValidateAPISpecMediator;

/**
 * Creates the mediator of the "validate API specification" policy from its configuration:
 * &lt;validateAPISpec&gt; with the flags validateSchema, validateHeaders, validateQueryParams,
 * validateCookieParams, validatePathParams, validateContentTypes ("true"/"false"), the
 * logicalConnector of the header rules, the header rules (&lt;headers&gt;&lt;header name value/&gt;)
 * and the schema features (&lt;features&gt;&lt;feature name value/&gt;).
 */
public class BaseValidateAPISpecMediatorFactory extends AbstractMediatorFactory {

    /**
     * All element names are in the Synapse namespace, so a child written in another namespace, or
     * in none, is not found.
     */
    private static final String NS = XMLConfigConstants.SYNAPSE_NAMESPACE;

    public static final QName VALIDATE_API_SPEC_Q = new QName(NS, "validateAPISpec");

    public static final QName VALIDATE_SCHEMA_Q = new QName(NS, "validateSchema");

    public static final QName LOGICAL_CONNECTOR_Q = new QName(NS, "logicalConnector");

    public static final QName VALIDATE_HEADERS_Q = new QName(NS, "validateHeaders");

    public static final QName VALIDATE_QUERY_PARAMS_Q = new QName(NS, "validateQueryParams");

    public static final QName VALIDATE_COOKIE_PARAMS_Q = new QName(NS, "validateCookieParams");

    public static final QName VALIDATE_PATH_PARAMS_Q = new QName(NS, "validatePathParams");

    public static final QName VALIDATE_CONTENT_TYPES_Q = new QName(NS, "validateContentTypes");

    public static final QName HEADERS_Q = new QName(NS, "headers");

    public static final QName FEATURES_Q = new QName(NS, "features");

    @Override
    protected Mediator createSpecificMediator(OMElement elem, Properties properties) {
        ValidateAPISpecMediator mediator = new ValidateAPISpecMediator();
        processAuditStatus(mediator, elem);
        // Every flag is set, even when its element is missing, so a missing element turns that
        // check off.
        mediator.setValidateSchema(flag(elem, VALIDATE_SCHEMA_Q));
        mediator.setValidateHeaders(flag(elem, VALIDATE_HEADERS_Q));
        mediator.setValidateQueryParams(flag(elem, VALIDATE_QUERY_PARAMS_Q));
        mediator.setValidateCookieParams(flag(elem, VALIDATE_COOKIE_PARAMS_Q));
        mediator.setValidatePathParams(flag(elem, VALIDATE_PATH_PARAMS_Q));
        mediator.setValidateContentTypes(flag(elem, VALIDATE_CONTENT_TYPES_Q));
        OMElement connector = elem.getFirstChildWithName(LOGICAL_CONNECTOR_Q);
        if (connector != null) {
            // The text is trimmed, so whitespace around the connector in the XML is not kept.
            mediator.setLogicalConnector(connector.getText().trim());
        }
        // The pairs are put straight into the maps the mediator's getters return.
        readPairs(elem.getFirstChildWithName(HEADERS_Q), mediator.getHeaders());
        readPairs(elem.getFirstChildWithName(FEATURES_Q), mediator.getSchemaFeatures());
        return mediator;
    }

    private static boolean flag(OMElement elem, QName name) {
        OMElement child = elem.getFirstChildWithName(name);
        // Only the text "true", in any case and after trimming, turns a flag on: " TRUE " gives
        // true, while "yes", "1" or an empty element give false.
        return child != null && "true".equalsIgnoreCase(child.getText().trim());
    }

    private static void readPairs(OMElement parent, Map<String, String> target) {
        if (parent == null) {
            return;
        }
        Iterator<?> children = parent.getChildElements();
        while (children.hasNext()) {
            OMElement pair = (OMElement) children.next();
            // The name and value attributes are looked up without a namespace, unlike the
            // elements, and any child element is read, whatever its local name.
            String name = pair.getAttributeValue(new QName("name"));
            // A child without a name, or with an empty one, is skipped. A missing value attribute
            // is stored as null, and when a name is repeated the last value wins.
            if (name != null && !name.isEmpty()) {
                target.put(name, pair.getAttributeValue(new QName("value")));
            }
        }
    }

    @Override
    public QName getTagQName() {
        return VALIDATE_API_SPEC_Q;
    }
}
