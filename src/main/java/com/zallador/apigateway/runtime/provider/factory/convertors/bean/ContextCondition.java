/*
 * Writes one transformation condition as a transformationCondition element with three attributes,
 * variable, operator and value, and no child elements. The constructor reads the three values from
 * the condition parameter's children. When the parameter is null, all three stay empty strings.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis2.databinding.utils.Constants;

/**
 * 
 * ADB for a transformation condition
 *
 */
public class ContextCondition extends GatewayADBBean {

	private static final long serialVersionUID = -1673886296556859716L;
	public static final QName CONDITION_Q = new QName("http://ws.apache.org/ns/synapse", "transformationCondition");

	/**
	 * The empty-string defaults mean all three attributes are still written when conditionParam is
	 * null.
	 */
	private String variable = "";
	private String operator = "";
	private String value = "";

	public ContextCondition(PolicyActionParameter conditionParam) {
		if (conditionParam != null) {
			List<PolicyActionParameter> parameters = conditionParam.getParameters();
			// Only the first value of each list is used, and get(0) is called directly on the
			// lookup result.
			variable = ConvertorHelper.getPolicyParameterValue("transformationVariable", parameters).get(0);
			operator = ConvertorHelper.getPolicyParameterValue("transformationConditionOperator", parameters).get(0);

			List<String> paramValues = ConvertorHelper.getPolicyParameterValue("transformationConditionValue",
					parameters);
			// The value is optional: a null or empty list gives an empty attribute rather than
			// leaving it out.
			value = CollectionUtils.isEmpty(paramValues)
					? "" : paramValues.get(0);
		}
	}

	@Override
	public QName getQName() {
		return CONDITION_Q;
	}

	@Override
	public Object[] getElementPropertyList() {
		// Returning null gives the element no children.
		return null;
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		ArrayList<Object> attributePropertyList = new ArrayList<>();
		// omattribute key
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		attributePropertyList.add(createOMAttribute("transformationVariable", variable));
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		attributePropertyList.add(createOMAttribute("transformationConditionOperator", operator));
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		attributePropertyList.add(createOMAttribute("transformationConditionValue", value));
		return attributePropertyList.toArray();
	}

}
