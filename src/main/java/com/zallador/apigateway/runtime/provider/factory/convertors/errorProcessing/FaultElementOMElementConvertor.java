/*
 * Converts a custom failure messages parameter into a makefault element in the synapse namespace.
 * Each nested failureMessage parameter becomes a fault-message-criteria child, and a default
 * reason with no values is always appended last. The attributes carry an optional
 * sendNativeProviderFault flag and a version of pox.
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

import org.apache.axis2.databinding.utils.Constants;
import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;

public class FaultElementOMElementConvertor extends AbstractOMElementConvertor {

    String IDENTIFIER = "customfailureMessages";

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public XMLStreamReader getXMLStreamReader(PolicyActionParameter action) {
        List<PolicyActionParameter> parameters = action.getParameters();
        final QName FAULT_Q = new QName("http://ws.apache.org/ns/synapse", "makefault");

        ArrayList propertyList = new ArrayList();

        List<PolicyActionParameter> failureMessages = ConvertorHelper
                .getAllPolicyParametersByID("failureMessage", parameters);

        // Children keep the order of the failureMessage parameters; with two of them, the element
        // gets two fault-message-criteria children followed by the default reason.
        for (PolicyActionParameter param : failureMessages) {
            FailureMessage message = new FailureMessage(param);
            propertyList.add(message.getQName());
            propertyList.add(message);
        }

        // Use a default reason with the default error template

        Reason defaultReason = new Reason();
        // This reason is appended after the configured messages and carries only the global fault
        // template as its value.
        propertyList.add(defaultReason.getQName());
        propertyList.add(defaultReason);

        ArrayList attributePropertyList = new ArrayList();
        List<String> policyParameterValue = ConvertorHelper
                .getPolicyParameterValue("sendNativeProviderFault", parameters);
        // Only the first value of sendNativeProviderFault is used; an absent or empty value list
        // omits the attribute.
        if (policyParameterValue != null && !policyParameterValue.isEmpty()) {
            final String value = policyParameterValue.get(0);
            attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
            attributePropertyList.add(createOMAttribute("sendNativeProviderFault", value));
        }

        // The version attribute is added unconditionally, after the optional flag.
        attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
        attributePropertyList.add(createOMAttribute("version", "pox"));

        ADBXMLStreamReaderImpl reader = new ADBXMLStreamReaderImpl(FAULT_Q, propertyList.toArray(),
                attributePropertyList.toArray());
        return reader;
    }

    @Override
    public XMLStreamReader getXMLStreamReader(PolicyAction input) {
        throw new UnsupportedOperationException();
    }

}
