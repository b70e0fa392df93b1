/*
 * Builds one "rule" element in the synapse namespace from a policy parameter's children, rendered
 * as three attributes: reading, operator and value. Every child is first merged into one string
 * map, and each attribute is then looked up in it by key. The isThrottle flag only changes which
 * key supplies the reading. MonitorRules creates one of these per rule parameter and passes its
 * own flag down.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis2.databinding.utils.Constants;

public class MonitorRule extends GatewayADBBean {
    
	private static final long serialVersionUID = -1673886296556859716L;
	public static final QName RULE_Q = new QName("http://ws.apache.org/ns/synapse", "rule");
	
	private PolicyActionParameter monitorRuleParam;
	/**
	 * False unless the two-argument constructor sets it, so the single-argument form always reads
	 * monitorRuleName.
	 */
	private boolean isThrottle=false;

	public MonitorRule(PolicyActionParameter monitorRuleParam) {
		this.monitorRuleParam = monitorRuleParam;
	}
	
	public MonitorRule(PolicyActionParameter monitorRuleParam, boolean isThrottle) {
		this.monitorRuleParam = monitorRuleParam;
		this.isThrottle=isThrottle;
	}
	

	@Override
	public QName getQName() {
		return RULE_Q;
	}

	@Override
	public Object[] getElementPropertyList() {
		ArrayList<Object> propertyList = new ArrayList<Object>();
		return propertyList.toArray();
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		ArrayList<Object> attributePropertyList = new ArrayList<Object>();
		// With no rule parameter the attribute array is empty, giving a bare rule element.
		if (this.monitorRuleParam != null) {
			List<PolicyActionParameter> parameters = monitorRuleParam.getParameters();
			
			// One map is shared by all children, and the lookups below read it by key.
			Map<String, String> valuesMap = new HashMap<>();
			for (PolicyActionParameter paramerter : parameters) {
				ConvertorHelper.getParameterValues(paramerter, valuesMap);
			}
			
			String paramName="monitorRuleName";
			// Throttle rules take their reading name from throttleRuleName instead of
			// monitorRuleName.
			if(this.isThrottle) {
			    paramName="throttleRuleName";
			}
			
			String name = valuesMap.get(paramName);
			
			// When no usable name is found, the reading falls back to requestCount.
			if (CollectionUtils.eitherNullOrEmpty(name)) {
				name = "requestCount";
			}
			
			// Operator and value have no defaults, so a missing key passes null to
			// createOMAttribute. Throttle rules also read the operator from monitorRuleOperator.
			String operator = valuesMap.get("monitorRuleOperator");
			String value = valuesMap.get("value");

			// E.g. with no name key, monitorRuleOperator "GT" and value "100", the rule gets
			// reading="requestCount", operator="GT", value="100", in that order.
			attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
			attributePropertyList.add(createOMAttribute("reading", name));
			attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
			attributePropertyList.add(createOMAttribute("operator", operator));
			attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
			attributePropertyList.add(createOMAttribute("value", value));
		}
		return attributePropertyList.toArray();
	}

}
