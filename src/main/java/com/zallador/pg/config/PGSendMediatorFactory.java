/*
 * Lets synapse's send factory parse the element first, then swaps a plain address endpoint for a
 * delegating one filled from the same XML. The method, connect timeout and SSL aliases are read
 * straight from the address element. getTagQName ties this factory to the send element in the
 * synapse namespace.
 */
package com.zallador.pg.config;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.SendMediatorFactory;
import org.apache.synapse.endpoints.AddressEndpoint;
import org.apache.synapse.mediators.builtin.SendMediator;

import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.pg.config.endpoints.DelegatorEndpoint;
import com.zallador.pg.config.endpoints.address.AddressEndpointFactory;
import com.zallador.pg.config.endpoints.address.SSLConfig;
import com.zallador.pg.config.endpoints.address.SSLConfigFactory;

/**
 * The factory of the gateway's send mediator: as synapse's, but an address endpoint becomes a
 * {@link DelegatorEndpoint} that also carries the address element's HTTP method, connect timeout
 * and SSL settings.
 */
public class PGSendMediatorFactory extends SendMediatorFactory {

    public static final String SYNAPSE_NS = "http://ws.apache.org/ns/synapse";

    public static final QName SEND_Q = new QName(SYNAPSE_NS, "send");

    public static final QName ENDPOINT_Q = new QName(SYNAPSE_NS, "endpoint");

    public static final QName LOADBALANACE_ENDPOINT_Q = new QName(SYNAPSE_NS, "loadbalance");

    @Override
    public Mediator createSpecificMediator(OMElement elem, Properties properties) {
        // The cast holds because the parent factory builds a SendMediator for this element.
        SendMediator send = (SendMediator) super.createSpecificMediator(elem, properties);
        // Only a plain address endpoint is replaced; load balance and other endpoints stay as synapse built them.
        if (send.getEndpoint() != null && send.getEndpoint().getClass() == AddressEndpoint.class) {
            // Reads the extra settings from the XML, under the send element's endpoint child and
            // its address child.
            OMElement address = elem.getFirstChildWithName(ENDPOINT_Q).getFirstChildWithName(AddressEndpointFactory.Q_EL_ADDR);
            AddressEndpoint synapseEndpoint = (AddressEndpoint) send.getEndpoint();
            DelegatorEndpoint endpoint = new DelegatorEndpoint();
            // Copying the name and definition makes the new endpoint target the same address with
            // the same settings that synapse parsed.
            endpoint.setName(synapseEndpoint.getName());
            endpoint.setDefinition(synapseEndpoint.getDefinition());
            // The method attribute is read without a namespace; for example method=" post " gives
            // POST, and an unknown value gives null.
            endpoint.setHttpMethod(getMethod(address.getAttributeValue(new QName("method"))));
            OMElement connectTimeout = address.getFirstChildWithName(AddressEndpointFactory.Q_EL_CONNECT_TO);
            if (connectTimeout != null && connectTimeout.getFirstChildWithName(AddressEndpointFactory.Q_EL_DURATION) != null) {
                // The trimmed duration text is parsed as a long; text that is not a number throws
                // NumberFormatException, and the mediator is not built.
                endpoint.setConnectTimeoutDuration(Long.parseLong(
                        connectTimeout.getFirstChildWithName(AddressEndpointFactory.Q_EL_DURATION).getText().trim()));
            }
            OMElement ssl = address.getFirstChildWithName(SSLConfigFactory.Q_EL_SSL_CONFIG);
            if (ssl != null) {
                // Each alias is null when its element is missing or blank, so an SSL element with
                // no children still creates a config whose aliases are all null.
                endpoint.setSslConfig(new SSLConfig(getText(ssl, SSLConfigFactory.Q_EL_KS_ALIAS),
                        getText(ssl, SSLConfigFactory.Q_EL_KEY_ALIAS), getText(ssl, SSLConfigFactory.Q_EL_TS_ALIAS)));
            }
            // Swapping in the endpoint afterwards keeps everything else the parent factory parsed
            // on the mediator.
            send.setEndpoint(endpoint);
        }
        return send;
    }

    @Override
    public QName getTagQName() {
        return SEND_Q;
    }

    /**
     * @return the method the endpoint names, or null (the request's own method) when it names none or no known one
     */
    private static MethodType getMethod(String method) {
        if (method != null) {
            for (MethodType type : MethodType.values()) {
                // Matching ignores case and surrounding blanks, so "get" and " GET " both give
                // GET.
                if (type.name().equalsIgnoreCase(method.trim())) {
                    return type;
                }
            }
        }
        return null;
    }

    private static String getText(OMElement parent, QName name) {
        OMElement child = parent.getFirstChildWithName(name);
        // Blank text counts as absent: "  " gives null, " ks1 " gives "ks1".
        return child == null || child.getText().trim().isEmpty() ? null : child.getText().trim();
    }
}
