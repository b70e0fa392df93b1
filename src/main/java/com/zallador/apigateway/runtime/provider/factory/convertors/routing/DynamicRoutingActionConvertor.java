/*
 * Turns a dynamic routing policy action into an XML stream for a synapse "dynamic" element. It
 * looks up the "routeTo" and "dynamicRule" parameters, builds a rule bean from the second and a
 * send bean around an address endpoint from the first, and passes both as name/value pairs to
 * ADBXMLStreamReaderImpl. Only the PolicyAction overload produces output; the parameter overload
 * throws.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.routing;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.AbstractListOMElementConvertor;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.AddressEndpoint;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.DynamicRoutingRule;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.Endpoint;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.Send;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;

public class DynamicRoutingActionConvertor extends AbstractListOMElementConvertor {
    /**
     * The Identifier.
     */
    private static final String IDENTIFIER = "dynamic";

    @Override
    public String getIdentifier() {
        return DynamicRoutingActionConvertor.IDENTIFIER;
    }

    @Override
    public XMLStreamReader getXMLStreamReader(PolicyAction input) {

        QName contentQName = new QName("http://ws.apache.org/ns/synapse", IDENTIFIER);
        // ADBXMLStreamReaderImpl reads this array as alternating element name and value, so each
        // QName must be added directly before its bean. The rule pair is written before the send
        // pair.
        ArrayList<Object> propertyList = new ArrayList<Object>();

        PolicyActionParameter routingParam = ConvertorHelper.getPolicyParameterByID("routeTo", input.getParameters());
        PolicyActionParameter ruleParam = ConvertorHelper.getPolicyParameterByID("dynamicRule", input.getParameters());
        DynamicRoutingRule rule = new DynamicRoutingRule(ruleParam);
        propertyList.add(rule.getQName());
        propertyList.add(rule);

        // The nested parameters of "routeTo" form the address, which is wrapped first in an
        // Endpoint and then in a Send. Only the outer Send goes into the list.
        AddressEndpoint addressEndpoint = new AddressEndpoint(routingParam.getParameters());

        Endpoint ep = new Endpoint(addressEndpoint);
        Send send = new Send(ep);
        propertyList.add(send.getQName());
        propertyList.add(send);
        return new ADBXMLStreamReaderImpl(contentQName, propertyList.toArray(), null);

    }

    /**
     * This method is not supported.
     * 
     * @throws UnsupportedOperationException
     */
    @Override
    public XMLStreamReader getXMLStreamReader(PolicyActionParameter action) {
        throw new UnsupportedOperationException();
    }

}
