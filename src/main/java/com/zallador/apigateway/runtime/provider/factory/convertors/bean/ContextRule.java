/*
 * Builds one context-based routing rule as a `rule` element. It has an optional name attribute,
 * then an operator element that groups the conditions, then a Send that wraps an Endpoint around
 * an AddressEndpoint built from the routeTo parameters. The conditions come only from the first
 * "transformationConditions" group. If that group is missing, or has no "transformationCondition"
 * entries, BasePolicyViolationException is thrown with message 0002.0115. All of this runs when
 * the property list is requested, so such errors surface during serialization, not in the
 * constructor.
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

/**
 * 
 * ADB for Context Steering rule.
 *
 */
public class ContextRule extends GatewayADBBean {
	private static final long serialVersionUID = 6725982493933429071L;
	PolicyActionParameter ruleParam;
	QName ruleQname = new QName("http://ws.apache.org/ns/synapse", "rule");
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			  .getLoggingResources(ContextRule.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	public ContextRule(PolicyActionParameter ruleParam) {
		this.ruleParam = ruleParam;
	}

	@Override
	public QName getQName() {
		return ruleQname;
	}

	@Override
	public Object[] getElementPropertyList() {

		ArrayList<Object> propertyList = new ArrayList<>();
		List<PolicyActionParameter> ruleParamParameters = ruleParam.getParameters();

		List<PolicyActionParameter> conditions = ConvertorHelper
				.getAllPolicyParametersByID("transformationConditions", ruleParamParameters);
		// A missing group and an empty group share the same logged code and message.
		if (CollectionUtils.isEmpty(conditions)) {
			LOG_RES.logger().info("0002.0115");
			throw new BasePolicyViolationException(LOG_RES.getLocalizedMessage("0002.0115"));
		}

		// operator ADB bean, built from the first conditions group only

		List<PolicyActionParameter> parameters = conditions.get(0).getParameters();
		List<PolicyActionParameter> conditionParams = ConvertorHelper
				.getAllPolicyParametersByID("transformationCondition", parameters);

		if (CollectionUtils.isEmpty(conditionParams)) {
			LOG_RES.logger().info("0002.0115");
			throw new BasePolicyViolationException(LOG_RES.getLocalizedMessage("0002.0115"));
		}
		// The connector defaults to "or". A "logicalConnector" value such as "AND" is lowercased
		// to "and" and becomes the operator element's name.
		String operator = "or";
		List<String> operatorValueList = ConvertorHelper.getPolicyParameterValue("logicalConnector", parameters);
		if (CollectionUtils.neitherNullNorEmpty(operatorValueList)) {
			operator = operatorValueList.get(0).toLowerCase();
		}
		// Only the condition parameters are passed, so the logicalConnector entry does not become
		// a condition.
		ContextConditionOperator operatorBean = new ContextConditionOperator(operator, conditionParams);

		propertyList.add(operatorBean.getQName());
		propertyList.add(operatorBean);

		// Gets the routeTo ADB bean
		PolicyActionParameter routingParam = ConvertorHelper
				.getPolicyParameterByID("routeTo", ruleParamParameters);
		// The routeTo child's parameters go to AddressEndpoint with its default "endpointUri" key,
		// and the send element follows the operator element.
		AddressEndpoint addressEndpoint = new AddressEndpoint(routingParam.getParameters());
		Endpoint ep = new Endpoint(addressEndpoint);
		Send send = new Send(ep);
		// adds it to property list
		propertyList.add(send.getQName());
		propertyList.add(send);

		return propertyList.toArray();
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		ArrayList attributeList = new ArrayList<>();
		List<String> valueArray;

		valueArray = ConvertorHelper.getPolicyParameterValue("name",
				ruleParam.getParameters());

		// With no name value the attribute is left out and an empty array is returned.
		if (valueArray != null && valueArray.size() > 0) {
			OMAttribute valueAttribute = createOMAttribute("name",
					ConvertorHelper.getValue(valueArray));
			attributeList.add(Constants.OM_ATTRIBUTE_KEY);
			attributeList.add(valueAttribute);
		}

		return attributeList.toArray();
	}

}
