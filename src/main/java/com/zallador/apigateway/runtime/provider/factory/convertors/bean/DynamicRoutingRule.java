/*
 * Builds a Synapse rule element for a dynamic routing action from one wrapping policy parameter.
 * getElementPropertyList flattens the wrapper's children into a name/value map. It nests the
 * routing condition key and value as rule → and → condition → property. It then adds a send
 * element whose endpoint comes from the children of the dynRouteTo parameter. Every bean here
 * reports children as pairs of a QName followed by the child, and attributes as pairs of
 * Constants.OM_ATTRIBUTE_KEY followed by an OMAttribute.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis2.databinding.utils.Constants;

/**
 * XML Generated on the basis on policy parameters for dynamic Routing rule action
 */
public class DynamicRoutingRule extends GatewayADBBean{

	private static final long	serialVersionUID	= -1673886296556859716L;

	public static final QName RULE_Q = new QName("http://ws.apache.org/ns/synapse","rule");
	
	/**
	 * Wrapper whose children hold the routing condition and the route target; when it is null the
	 * rule element gets no children.
	 */
	private PolicyActionParameter dynamicRuleParam;

	public DynamicRoutingRule(PolicyActionParameter wrapParam) {
		dynamicRuleParam = wrapParam;
	}

	@Override
	public QName getQName() {
		return RULE_Q;
	}

	@Override
	public Object[] getElementPropertyList() {
		ArrayList<Object> propertyList = new ArrayList<>();
		
		// A null wrapper makes this return an empty array rather than null.
		if(dynamicRuleParam != null){
			List<PolicyActionParameter> parameters = dynamicRuleParam.getParameters();
			// Each child adds its values to one map keyed by name; routingConditionKey and
			// routingConditionValue are read from it and are null when no child supplies them.
			Map<String, String> valuesMap = new HashMap<>();
			for(PolicyActionParameter paramerter : parameters){
				ConvertorHelper.getParameterValues(paramerter, valuesMap);
			}
			String routingConditionKey = valuesMap.get("routingConditionKey");
			String routingConditionValue = valuesMap.get("routingConditionValue");
			ConditionBean conditionBean = new ConditionBean(routingConditionKey, routingConditionValue);
			
			// The and element is added before send, so the condition is emitted ahead of the send
			// action inside the rule.
			AndBean andBean = new AndBean(conditionBean);
			propertyList.add(andBean.getQName());
			propertyList.add(andBean);
			
			// The dynRouteTo child must exist, because its getParameters() is called without a
			// check; its own children carry the endpoint address under "dynEndpointUri".
			PolicyActionParameter routingParam = ConvertorHelper.getPolicyParameterByID("dynRouteTo", parameters);
			AddressEndpoint addressEndpoint = new AddressEndpoint(routingParam.getParameters(),"dynEndpointUri");
			Endpoint ep = new Endpoint(addressEndpoint);
			
			Send send = new Send(ep);
			propertyList.add(send.getQName());
			propertyList.add(send);
		}
		
		return propertyList.toArray();
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		return null;
	}

	
	
	/**
	 * Emits an and element holding exactly one condition child.
	 */
	static class AndBean extends GatewayADBBean{
		
		private static final long serialVersionUID = -1673886296556859716L;
	
		public final QName AND_Q = new QName("http://ws.apache.org/ns/synapse","and");
		
		private ConditionBean conditionBean;

		public AndBean(ConditionBean conditionBean) {
			this.conditionBean = conditionBean;
		}

		@Override
		public QName getQName() {
			return AND_Q;
		}

		@Override
		public Object[] getElementPropertyList() {
			ArrayList<Object> propertyList = new ArrayList<Object>();
			propertyList.add(conditionBean.getQName());
			propertyList.add(conditionBean);
			return propertyList.toArray();
		}

		@Override
		public Object[] getElementAttributePropertyList() {
			return null;
		}
	}
	
	/**
	 * Emits a condition element carrying a variable attribute set to the condition key, with one
	 * property child built from the same key and value.
	 */
	static class ConditionBean extends GatewayADBBean{
		
		private static final long	serialVersionUID	= -1673886296556859716L;

		public final QName CONDITION_Q = new QName("http://ws.apache.org/ns/synapse","condition");
		
		private String routingConditionKey;
		
		private String routingConditionValue;

		public ConditionBean(String routingConditionKey, String routingConditionValue) {
			this.routingConditionValue = routingConditionValue;
			this.routingConditionKey = routingConditionKey;
		}

		@Override
		public QName getQName() {
			return CONDITION_Q;
		}

		@Override
		public Object[] getElementPropertyList() {
			ArrayList<Object> propertyList = new ArrayList<Object>();
			
			PropertyBean bean = new PropertyBean(routingConditionKey, routingConditionValue);
			propertyList.add(bean.getQName());
			propertyList.add(bean);
			
			return propertyList.toArray();
			
		}

		@Override
		public Object[] getElementAttributePropertyList() {
			ArrayList<Object> attributePropertyList = new ArrayList<Object>();
			attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
			attributePropertyList.add(createOMAttribute("variable", routingConditionKey));
			return attributePropertyList.toArray();
		}
		
	}

/**
 * Emits an empty property element whose attributes depend on the condition key.
 */
static class PropertyBean extends GatewayADBBean{
		
		private static final long	serialVersionUID	= -1673886296556859716L;

		public final QName PROPERTY_Q = new QName("http://ws.apache.org/ns/synapse","property");
		
		private String routingConditionKey;
		
		private String routingConditionValue;

		public PropertyBean( String routingConditionKey,String routingConditionValue ) {
			this.routingConditionValue = routingConditionValue;
			this.routingConditionKey = routingConditionKey;
		}

		@Override
		public QName getQName() {
			return PROPERTY_Q;
		}

		@Override
		public Object[] getElementPropertyList() {
			// Property elements have no children, so an empty array is returned rather than null.
			ArrayList<Object> propertyList = new ArrayList<Object>();
			return propertyList.toArray();
		}

		@Override
		public Object[] getElementAttributePropertyList() {
			ArrayList<Object> attributePropertyList = new ArrayList<Object>();
			attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
			// The key is compared ignoring case, and a null key fails the test: key "Header",
			// value "x-route" gives name="header-name" value="x-route"; any other key, null
			// included, gives only name="context-name" and drops the value.
			if("header".equalsIgnoreCase(routingConditionKey)){
				attributePropertyList.add(createOMAttribute("name", "header-name"));
				attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
				attributePropertyList.add(createOMAttribute("value", routingConditionValue));
			}else{
				attributePropertyList.add(createOMAttribute("name", "context-name"));
			}
			
			return attributePropertyList.toArray();
		}
		
	}
}
