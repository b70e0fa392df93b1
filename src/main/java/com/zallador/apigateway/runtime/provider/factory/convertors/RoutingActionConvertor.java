package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.AddressEndpoint;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.Endpoint;
import com.zallador.pg.config.PGSendMediatorFactory;

import java.util.ArrayList;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;

/**
 * This convertor generates the following synapse config for the RoutingAction policy action:
 * <send>
 *   <endpoint>
 *      <address uri="endpointAddress"/>
 *   </endpoint>
 * </send> 
 *
 */
public class RoutingActionConvertor extends AbstractOMElementConvertor {
    
    /**
     * Identifier of this PolicyAction.
     */
    private static final String IDENTIFIER = "straightThroughRouting";

    /**
     * 
     * get the identifier of Policy Action.
     * 
     */
    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }
    
    /**
     * Build the send element.
     * @param input PolicyAction
     * @return XMLStreamReader 
     */
    @Override
    public XMLStreamReader getXMLStreamReader(PolicyAction input) {
        
        // The same send QName serves as the root element name and as the name of the single
        // endpoint child pair.
        QName sendQname = PGSendMediatorFactory.SEND_Q;
        ArrayList<Object> propertyList = new ArrayList<Object>();
       
        // The endpoint address is read from the action's own top-level parameters.
        AddressEndpoint addressEndpoint = new AddressEndpoint(input.getParameters());
        
        propertyList.add(sendQname);
        Endpoint ep = new Endpoint(addressEndpoint);
        propertyList.add(ep);
        
        // A null attribute array means the send element carries no attributes.
        return new ADBXMLStreamReaderImpl(sendQname, propertyList.toArray(), null);
    }
    
    /**
     * Build the send element from the parameters of the given policy action parameter.
     * 
     * @param action the PolicyActionParameter
     * 
     * @return XMLStreamReader
     */
    @Override
    public XMLStreamReader getXMLStreamReader(PolicyActionParameter action) {

        QName sendQname = PGSendMediatorFactory.SEND_Q;
        ArrayList<Object> propertyList = new ArrayList<Object>();
       
        // Same output as the PolicyAction variant, but built from the nested parameters of one
        // parameter, so routing can appear inside another action.
        AddressEndpoint addressEndpoint = new AddressEndpoint(action.getParameters());
        
        propertyList.add(sendQname);
        Endpoint ep = new Endpoint(addressEndpoint);
        propertyList.add(ep);
        
        return new ADBXMLStreamReaderImpl(sendQname, propertyList.toArray(), null);

    }
}
