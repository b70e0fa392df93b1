/*
 * Wraps a list of rule parameters in a "rules" element in the synapse namespace. Each parameter
 * becomes a MonitorRule child sharing this object's isThrottle flag.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBList;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class MonitorRules extends GatewayADBList {
    
	private static final long serialVersionUID = -1673886296556859716L;
	/**
	 * Shares the field name RULE_Q with MonitorRule but has the local name "rules". The children
	 * below use MonitorRule.RULE_Q, which is "rule".
	 */
	public static final QName RULE_Q = new QName("http://ws.apache.org/ns/synapse", "rules");
	
	private List<PolicyActionParameter> rulesParam;
    private boolean isThrottle=false;

	public MonitorRules(List<PolicyActionParameter> rulesParam) {
		this.rulesParam = rulesParam;
	}
	
	public MonitorRules(List<PolicyActionParameter> rulesParam, boolean isThrottle) {
		this.rulesParam = rulesParam;
        this.isThrottle=isThrottle;
	}

	@Override
	public QName getQName() {
		return RULE_Q;
	}

	@Override
	public Object[] getElementPropertyList() {
		ArrayList<Object> propertyList = new ArrayList<Object>();

		// A null list yields an empty rules element. An empty list gives the same result.
		if (this.rulesParam != null) {
			for (PolicyActionParameter ruleParam : rulesParam) {
                // The flag is passed to every child, so all rules in one list read the same name
                // key.
                MonitorRule rule = new MonitorRule(ruleParam,isThrottle);
				propertyList.add(MonitorRule.RULE_Q);
				propertyList.add(rule);
			}

		}

		return propertyList.toArray();
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		return null;
	}
}
