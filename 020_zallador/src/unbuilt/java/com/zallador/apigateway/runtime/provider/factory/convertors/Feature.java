/*
 * Wraps one feature parameter as a Synapse "feature" element with no children, whose name and
 * value attributes come from the parameter's featureName and featureValue children.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis2.databinding.utils.Constants;

/**
 * This class defines the structure of generating individual feature element with 
 * name and value for each schema feature defined in the synapse configuration.
 * 
 */
class Feature extends GatewayADBBean {
	String featureName = "";
	String featureValue = "";

	/**
	 * The nested parameters are gathered into valuesMap and read by the keys featureName and
	 * featureValue. A key absent from the map sets the field to null, replacing the empty-string
	 * default.
	 */
	Feature(PolicyActionParameter name) {
		Map valuesMap = new HashMap();
		ConvertorHelper.getParameterValuesFromCollection(name.getParameters(), valuesMap);
		featureName = (String) valuesMap.get("featureName");
		featureValue = (String) valuesMap.get("featureValue");
	}

	public QName getQName() {
		return new QName("http://ws.apache.org/ns/synapse", "feature");
	}

	public Object[] getElementPropertyList() {
		// Returning null gives the element no child elements, only attributes.
		return null;
	}

	public Object[] getElementAttributePropertyList() {
		// Each attribute takes two entries: the OM_ATTRIBUTE_KEY marker, then the attribute
		// itself, giving name and then value.
		ArrayList attributePropertyList = new ArrayList();
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		attributePropertyList.add(createOMAttribute("name", this.featureName));
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		attributePropertyList.add(createOMAttribute("value", this.featureValue));
		return attributePropertyList.toArray();
	}
}
