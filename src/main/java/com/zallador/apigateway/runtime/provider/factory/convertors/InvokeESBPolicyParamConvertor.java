/*
 * Turns the invokeISService parameters under a policy action, or under a single parameter, into an
 * invokeESBParam element that lists the named services as esb entries. Both entry points pass
 * their child parameters to the same reader builder, so they produce the same shape.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;

public class InvokeESBPolicyParamConvertor extends AbstractOMElementConvertor {

	@Override
	public String getIdentifier() {
		return "invokeESBParam";
	}

	@Override
	public XMLStreamReader getXMLStreamReader(PolicyAction input) {
		List<PolicyActionParameter> childParameters = input.getParameters();
		return getReader(childParameters);
	}

	@Override
	public XMLStreamReader getXMLStreamReader(PolicyActionParameter action) {
		List<PolicyActionParameter> childParameters = action
				.getParameters();
		return getReader(childParameters);
	}
	
	private XMLStreamReader getReader(List<PolicyActionParameter> parameters) {
		
		List<String> serviceNames = new ArrayList<String>();
		QName EL_QNAME = new QName("http://ws.apache.org/ns/synapse",
				"invokeESBParam");

		// Every invokeISService entry is collected, not just the first; an entry without a
		// serviceName child is skipped, so the resulting list may be empty.
		List<PolicyActionParameter> invokeISServiceparams = ConvertorHelper.getAllPolicyParametersByID(
				"invokeISService",
				parameters);

		for (PolicyActionParameter invokeISServiceparam : invokeISServiceparams) {
			PolicyActionParameter serviceNameParam = ConvertorHelper.getPolicyParameterByID(
					"serviceName", invokeISServiceparam.getParameters());
			if (serviceNameParam != null) {
				// Only the first value of serviceName is used.
				serviceNames.add(serviceNameParam.getValues().get(0));
			}
		}
		// Built with the one-argument constructor, so every service is written with isAlias false.
		ESBServiceList serviceList = new ESBServiceList(serviceNames);

		// The property array pairs a QName with the bean written under it; here the single pair is
		// the esbNames list.
		ArrayList propertyList = new ArrayList();
		propertyList.add(serviceList.getQName());
		propertyList.add(serviceList);

		return new ADBXMLStreamReaderImpl(EL_QNAME,
				propertyList.toArray(), null);
	}
}
