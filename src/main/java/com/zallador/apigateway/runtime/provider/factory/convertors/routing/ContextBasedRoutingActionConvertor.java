/*
 * Turns a policy action into a Synapse "context" routing element that is read as an XML stream.
 * Each "contextRules" parameter becomes one rule child, and the nested parameters of "routeTo"
 * become an address endpoint wrapped in endpoint and send elements, added last. The overload that
 * takes a single parameter is unsupported.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.routing;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.AbstractListOMElementConvertor;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.AddressEndpoint;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.ContextRule;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.Endpoint;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.Send;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;

public class ContextBasedRoutingActionConvertor extends AbstractListOMElementConvertor {

    private static final String IDENTIFIER = "context";

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public XMLStreamReader getXMLStreamReader(PolicyAction input) {
        QName contentQName = new QName("http://ws.apache.org/ns/synapse", IDENTIFIER);
        ArrayList<Object> propertyList = new ArrayList<Object>();

        // The nested parameters of "routeTo" build the endpoint, so this method expects the
        // parameter to be present.
        final PolicyActionParameter routingParam = ConvertorHelper.getPolicyParameterByID("routeTo" , input.getParameters());
        List<PolicyActionParameter> ruleParameters = ConvertorHelper.getAllPolicyParametersByID("contextRules", input.getParameters());

        // With no rule parameters, the element holds only the send child.
        if(ruleParameters != null) {
            for (PolicyActionParameter ruleParam : ruleParameters) {
                ContextRule contextRule = new ContextRule(ruleParam);
                // ADBXMLStreamReaderImpl reads the property array as name/value pairs, so each
                // child is added as its QName followed by its bean, and order is kept.
                propertyList.add(contextRule.getQName());
                propertyList.add(contextRule);
            }
        }

        AddressEndpoint addressEndpoint = new AddressEndpoint(routingParam.getParameters());
        Endpoint ep = new Endpoint(addressEndpoint);
        Send send = new Send(ep);
        propertyList.add(send.getQName());
        propertyList.add(send);

        // The root element uses the Synapse namespace with the "context" local name, and null
        // means it has no attributes.
        return new ADBXMLStreamReaderImpl(contentQName, propertyList.toArray(), null);
    }

    @Override
    public XMLStreamReader getXMLStreamReader(PolicyActionParameter action) {
        // Only whole actions can be converted; a lone parameter is rejected.
        throw new UnsupportedOperationException();
    }
}
