/*
 * Converts a policy action into a custom-error-variables element in the synapse namespace that
 * holds one custom-error-variable child per customErrorVariable parameter of the action. Only the
 * action overload is supported; the parameter overload throws.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.errorProcessing;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.AbstractOMElementConvertor;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;

public class CustomVariableOMElementConvertor extends AbstractOMElementConvertor {

    String IDENTIFIER = "customErrorVariable";
    
    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }
    
    @Override
    public XMLStreamReader getXMLStreamReader(PolicyActionParameter action) {
        throw new UnsupportedOperationException();
    }

    @Override
    public XMLStreamReader getXMLStreamReader(PolicyAction input) {
        

        final QName CUSTOMERRORVARIABLES_Q = new QName("http://ws.apache.org/ns/synapse", "custom-error-variables");

        ArrayList propertyList = new ArrayList();

        List<PolicyActionParameter> customErrorVariables = ConvertorHelper
                .getAllPolicyParametersByID("customErrorVariable", 
                        input.getParameters());

        // A null lookup result yields an empty custom-error-variables element rather than an
        // error.
        if (customErrorVariables != null) {
            for (PolicyActionParameter customErrorVariable : customErrorVariables) {
                // Each bean reads its name, payload type and payload identifiers from its own
                // parameter.
                CustomErrorVariable cev = new CustomErrorVariable(customErrorVariable);
                propertyList.add(cev.getQName());
                propertyList.add(cev);
            }
        }

        // The reader gets the alternating QName and bean pairs as child properties and null for
        // attributes, so the root has no attributes.
        return new ADBXMLStreamReaderImpl(CUSTOMERRORVARIABLES_Q, propertyList.toArray(), null);
    }

}
