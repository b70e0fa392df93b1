/*
 * Builds the XML stream for a JMS routing policy action. All of the action's parameters are handed
 * to a JMSAddressEndpoint, which is wrapped in an Endpoint and written as the one child of the
 * element. Both the root and that child are named by JMSRoutingMediatorFactory.SENDJMS_Q. Only the
 * PolicyAction overload is supported.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.routing;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.AbstractOMElementConvertor;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.Endpoint;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.JMSAddressEndpoint;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.mediators.factory.JMSRoutingMediatorFactory;

import java.util.ArrayList;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;

public class JMSRoutingActionConvertor extends AbstractOMElementConvertor {

    /**
     * The Identifier.
     */
    private static final String IDENTIFIER = "jmsRouting";

    @Override
    public String getIdentifier() {
        return JMSRoutingActionConvertor.IDENTIFIER;
    }

    @Override
    public XMLStreamReader getXMLStreamReader(PolicyAction input) throws BadRequestException {

        QName sendJMSQname = JMSRoutingMediatorFactory.SENDJMS_Q;

        ArrayList<Object> propertyList = new ArrayList<Object>();

        // The whole parameter list is passed on rather than one parameter looked up by ID, so
        // picking out the JMS settings is left to JMSAddressEndpoint.
        JMSAddressEndpoint addressEndpoint = new JMSAddressEndpoint(
                input.getParameters());

        // The name goes in before the endpoint because the reader pairs each name with the value
        // that follows it. This gives a single pair.
        propertyList.add(sendJMSQname);


        Endpoint ep = new Endpoint(addressEndpoint);
        propertyList.add(ep);

        return new ADBXMLStreamReaderImpl(sendJMSQname, propertyList.toArray(), null);
    }

    /**
     * This method is not supported.
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public XMLStreamReader getXMLStreamReader(PolicyActionParameter action)
            throws BadRequestException {
        throw new UnsupportedOperationException();
    }

}
