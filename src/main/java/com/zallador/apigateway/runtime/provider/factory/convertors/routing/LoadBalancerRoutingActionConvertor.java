/*
 * Turns a load-balanced routing action into a stream for a synapse "send" element. Every
 * "lbRouteTo" parameter becomes an address endpoint wrapped in its own Endpoint. The list of these
 * is placed in a LoadBalanceEndpoint, and an outer Endpoint around it becomes the single
 * name/value child of the element. Only the PolicyAction overload is supported.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.routing;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.AbstractListOMElementConvertor;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.AddressEndpoint;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.Endpoint;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.LoadBalanceEndpoint;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;

public class LoadBalancerRoutingActionConvertor extends AbstractListOMElementConvertor {
    /**
     * The Identifier.
     */
    private static final String IDENTIFIER = "send";

    @Override
    public String getIdentifier() {
        return LoadBalancerRoutingActionConvertor.IDENTIFIER;
    }

    @Override
    public XMLStreamReader getXMLStreamReader(PolicyAction input) {

        QName contentQName = new QName("http://ws.apache.org/ns/synapse", IDENTIFIER);
        ArrayList<Object> propertyList = new ArrayList<Object>();

        // All parameters with this ID are collected, and each one gives one member endpoint in
        // list order. For example, three "lbRouteTo" entries give a load balancer with three
        // members.
        List<PolicyActionParameter> routingParams = ConvertorHelper.getAllPolicyParametersByID("lbRouteTo",
                input.getParameters());
        List<Endpoint> endpoints = new ArrayList<Endpoint>();
        // When the lookup returns null, the endpoint list stays empty and a LoadBalanceEndpoint
        // with no members is still built and written.
        if (routingParams != null) {
            for (PolicyActionParameter routingParam : routingParams) {
                AddressEndpoint addressEndpoint = new AddressEndpoint(routingParam.getParameters());
                Endpoint ep = new Endpoint(addressEndpoint);
                endpoints.add(ep);
            }
        }
        LoadBalanceEndpoint lbEndpoint = new LoadBalanceEndpoint(endpoints);

        // The load balancer is wrapped in an outer Endpoint, so the child element's name is
        // whatever ep.getQName() reports.
        Endpoint ep = new Endpoint(lbEndpoint);

        propertyList.add(ep.getQName());
        propertyList.add(ep);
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
