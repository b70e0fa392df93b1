/*
 * Builds a Synapse-namespaced rule element for context-based routing. The element holds one
 * condition-operator child followed by a Send. getElementPropertyList reads the first
 * transformationConditions group and its transformationCondition entries, plus an optional
 * logicalConnector. It wraps them in a ContextConditionOperator, then builds the Send, Endpoint
 * and AddressEndpoint chain from the routeTo parameter. Missing conditions stop conversion with a
 * BasePolicyViolationException instead of producing a rule that has no condition. Attributes hold
 * only an optional name.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBBean;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BasePolicyViolationException;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axis2.databinding.utils.Constants;

public class ContextRule extends GatewayADBBean {
	private static final long serialVersionUID = 6725982493933429071L;

	PolicyActionParameter ruleParam;
	QName ruleQname = new QName("http://ws.apache.org/ns/synapse", "rule");

	static final private ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(ContextRule.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
	
	public ContextRule(PolicyActionParameter ruleParam){
		this.ruleParam = ruleParam;
	}

	@Override
	public QName getQName() {
		return ruleQname;
	}
	
	@Override
	public Object[] getElementPropertyList() {
		ArrayList<Object> propertyList = new ArrayList<Object>();
		List<PolicyActionParameter> ruleParamParameters = ruleParam.getParameters();

		// Handling context based routing condition.
		List<PolicyActionParameter> outerConditions = ConvertorHelper.getAllPolicyParametersByID("transformationConditions",
				ruleParamParameters);

		// A missing transformationConditions group aborts conversion with the localized message
		// for key 0002.0115, after logging that key.
		if (CollectionUtils.isEmpty(outerConditions)) {
			LOG_RES.logger().info("0002.0115");
			throw new BasePolicyViolationException(LOG_RES.getLocalizedMessage("0002.0115"));
		}
		// Only the first transformationConditions group is read; any further groups are ignored.
		List<PolicyActionParameter> parameters = outerConditions.get(0).getParameters();
		List<PolicyActionParameter> conditions = ConvertorHelper.getAllPolicyParametersByID("transformationCondition",
				parameters);

		// The same error and message key apply when the group holds no individual
		// transformationCondition.
		if (CollectionUtils.isEmpty(conditions)) {
			LOG_RES.logger().info("0002.0115");
			throw new BasePolicyViolationException(LOG_RES.getLocalizedMessage("0002.0115"));
		}
		// The connector defaults to "or". Only the first configured value is used, and it is
		// lower-cased, so a configured "AND" becomes "and".
		String operator = "or";
		List<String> operatorValueList = ConvertorHelper.getPolicyParameterValue("logicalConnector", parameters);

		if (CollectionUtils.neitherNullNorEmpty(operatorValueList)) {
			operator = operatorValueList.get(0).toLowerCase();
		}

		// One operator bean wraps every condition and is added before the Send child.
		ContextConditionOperator operatorBean = new ContextConditionOperator(operator, conditions);
		propertyList.add(operatorBean.getQName());
		propertyList.add(operatorBean);

		/**
		 * Generating the Send element for the rule.
		 */
		PolicyActionParameter routingParam = ConvertorHelper.getPolicyParameterByID("routeTo",ruleParamParameters);
		// Send wraps Endpoint, which wraps an AddressEndpoint built from routeTo's children, the
		// same chain the payload rule uses.
		AddressEndpoint addressEndpoint = new AddressEndpoint(routingParam.getParameters());
		Endpoint ep = new Endpoint(addressEndpoint);
		Send send = new Send(ep);
		propertyList.add(send.getQName());
		propertyList.add(send);
		return propertyList.toArray();
	}
	
	@Override
	public Object[] getElementAttributePropertyList() {
		ArrayList<Object> attributeList = new ArrayList<Object>();
		List<String> valueArray = ConvertorHelper.getPolicyParameterValue("name", ruleParam.getParameters());
		// With no name value the element gets no attributes.
		if(!CollectionUtils.isEmpty(valueArray)){
			OMAttribute valueAttribute = createOMAttribute("name", ConvertorHelper.getValue(valueArray));
			attributeList.add(Constants.OM_ATTRIBUTE_KEY);
			attributeList.add(valueAttribute);
		}
		return attributeList.toArray();
	}
}
