/*
 * Builds a Synapse SendMediator for a sendJMS element and gives it the first endpoint element
 * found beneath it. findEndpoint searches depth-first and descends only into nested sendJMS
 * elements; EndpointFactory then turns the element it finds into the Endpoint.
 */
package com.zallador.pg.mediators.factory;

import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.AbstractMediatorFactory;
import org.apache.synapse.config.xml.XMLConfigConstants;
import org.apache.synapse.config.xml.endpoints.EndpointFactory;
import org.apache.synapse.endpoints.Endpoint;
import org.apache.synapse.mediators.builtin.SendMediator;

/**
 * Creates the mediator of the JMS routing policy from its configuration:
 * &lt;sendJMS&gt;&lt;endpoint .../&gt;&lt;/sendJMS&gt; (the endpoint element may itself be wrapped
 * in a sendJMS element). The mediator sends the message to the JMS endpoint.
 */
public class JMSRoutingMediatorFactory extends AbstractMediatorFactory {

    public static final QName SENDJMS_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "sendJMS");

    private static final String ENDPOINT = "endpoint";

    @Override
    protected Mediator createSpecificMediator(OMElement elem, Properties properties) {
        SendMediator sendMediator = new SendMediator();
        processAuditStatus(sendMediator, elem);
        OMElement endpointElement = findEndpoint(elem);
        // When no endpoint element is found, the send mediator is returned without an endpoint.
        if (endpointElement != null) {
            // The factory properties are passed on to the endpoint factory unchanged.
            Endpoint endpoint = EndpointFactory.getEndpointFromElement(endpointElement, true, properties);
            sendMediator.setEndpoint(endpoint);
        }
        return sendMediator;
    }

    /**
     * Children are matched by local name only, so an endpoint or sendJMS in any namespace counts.
     * The first match in document order wins: in <sendJMS><sendJMS><endpoint
     * A/></sendJMS><endpoint B/></sendJMS>, A is returned.
     */
    private static OMElement findEndpoint(OMElement elem) {
        Iterator<?> children = elem.getChildElements();
        while (children.hasNext()) {
            OMElement child = (OMElement) children.next();
            if (ENDPOINT.equals(child.getLocalName())) {
                return child;
            }
            // A nested sendJMS with no endpoint does not end the search; the loop goes on to the
            // next sibling.
            if (SENDJMS_Q.getLocalPart().equals(child.getLocalName())) {
                OMElement inner = findEndpoint(child);
                if (inner != null) {
                    return inner;
                }
            }
        }
        // Null when neither this element nor any nested sendJMS holds an endpoint.
        return null;
    }

    @Override
    public QName getTagQName() {
        return SENDJMS_Q;
    }
}
