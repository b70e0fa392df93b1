/*
 * Builds a synapse feature element whose name and value attributes come from the child parameters
 * of one policy parameter.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis2.databinding.utils.Constants;

class Feature extends GatewayADBBean
{

	String featureName = "";
	String featureValue = "";

	Feature(PolicyActionParameter name)
	{

		Map<String, String> valuesMap = new HashMap<>();
		// If featureName or featureValue is missing, the map returns null, which replaces the
		// empty-string defaults.
		ConvertorHelper.getParameterValuesFromCollection(name.getParameters(), valuesMap);
		this.featureName = valuesMap.get("featureName");
		this.featureValue = valuesMap.get("featureValue");
	}

	@Override
	public QName getQName()
	{

		return new QName("http://ws.apache.org/ns/synapse", "feature");
	}

	@Override
	public Object[] getElementPropertyList()
	{

		// Null means the feature element has no child elements.
		return null;
	}

	@Override
	public Object[] getElementAttributePropertyList()
	{

		// Attributes are listed as pairs of OM_ATTRIBUTE_KEY and OMAttribute, the layout
		// ADBXMLStreamReaderImpl expects.
		ArrayList attributePropertyList = new ArrayList();
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		attributePropertyList.add(createOMAttribute("name", this.featureName));
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		attributePropertyList.add(createOMAttribute("value", this.featureValue));
		return attributePropertyList.toArray();
	}
}
