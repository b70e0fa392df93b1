/*
 * Turns a Policy into an Enterprise Gateway rule and manages that rule through the rule manager
 * singleton: create or update, delete, read its properties and index, and move it up or down. The
 * rule name, rule type and action are each the first value of a parameter in the policy's
 * parameter map, or an empty string when absent. Saving copies the policy parameters into one
 * IData and lets each referenced action's converter add its filter fields. It then sends the
 * result and, if an alertOption parameter exists, sends that alert for the rule separately.
 */
package com.zallador.apigateway.is.converter.eg;

import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.is.enterprisegateway.Event;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ValidationException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class EGRuleConverter implements IEGPolicyConverter {
	/**
	 * Looked up when an instance is constructed. The factory creates its instance at class load,
	 * so the policyManager bean must be available by then.
	 */
	private PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");

	
	/**
	 * Key under which the rule's position appears in the properties returned by the rule manager.
	 */
	private static final String INDEX ="index";

	@Override
	public void deleteEGRule(Policy policy)
			throws BadRequestException {
		// Uses the ruleType stored in the policy; the two-argument form lets a caller name the
		// type directly.
		deleteEGRule(policy, getRuleType(policy));
	}
	
	public void deleteEGRule(Policy policy, String ruleType)
			throws BadRequestException {
		try {
			EnterpriseGatewayRuleManager.getInstance().deleteRule(ruleType, getRuleName(policy));
		} catch (ValidationException e) {
			throw new BadRequestException(e);
		} catch (IOException | CloneNotSupportedException e) {
			throw new BadRequestException(e);
		}

	}
	
	

	@Override
	public void saveAsEGRule(Policy policy, Event event)
			throws BadRequestException {
		IData idata = IDataFactory.create();
		IDataCursor cursor = idata.getCursor();
		IDataUtil.put(cursor, "operation", "createRule");
		// Policy parameters are copied first so that the filter fields and the final rule name,
		// put later, replace any parameter with the same key.
		idata = getAsIData(policy, idata);
		IDataUtil.put(cursor, "fromUI", "true");

		processFilters(policy, idata);

		// The rule key is set last from the ruleName parameter, so a 'rule' entry written by a
		// parameter or a filter converter cannot change which rule is sent.
		IDataUtil.remove(cursor, "rule");
		IDataUtil.put(cursor, "rule", getRuleName(policy));

		// Any event other than UPDATE, null included, takes the create path.
		if (Event.UPDATE == event) {
			try {
				EnterpriseGatewayRuleManager.getInstance().updateRule(idata);
				// The alert is sent only after the rule call returns, so a failed rule save sends
				// no alert. A failed alert save does not undo the saved rule.
				saveAlertOption(policy);
			} catch (ValidationException e) {

				throw new BadRequestException(e);
			} catch (IOException e) {
				// IO and clone failures escape unchecked instead of as BadRequestException.
				throw new RuntimeException(e);
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException(e);
			}
		} else {
			try {
				EnterpriseGatewayRuleManager.getInstance().addRule(idata);
				saveAlertOption(policy);
			} catch (ValidationException e) {
				throw new BadRequestException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Returns without sending anything when there is no alertOption parameter. Otherwise the
	 * alert's nested parameters go through the violation-alert converter with emailTo and a
	 * semicolon delimiter, and the result is tied to this rule. Both ruleType and action receive
	 * the policy's action value, not its ruleType.
	 */
	private void saveAlertOption(Policy policy) throws BadRequestException {
		String ruleName = getRuleName(policy);
		String action = getAction(policy);

		List<PolicyActionParameter> parameters = policy.getParameters();

		PolicyActionParameter alertOptionParam = ConvertorHelper.getPolicyParameterByID("alertOption",
				parameters);

		if (alertOptionParam == null) {
			return;
		}
		IEGPolicyActionConverter egPolicyActionDelegator = EGPolicyConverterFactory
				.getEGPolicyActionDelegator(EGPolicyConverterFactory.EGVIOLATIONALERT);

		IData idata = IDataFactory.create();
		idata = egPolicyActionDelegator.getAsIData(alertOptionParam.getParameters(), idata, "emailTo", ";");

		IDataCursor cursor = idata.getCursor();
		IDataUtil.put(cursor, "rule", ruleName);
		IDataUtil.put(cursor, "ruleType", action);
		IDataUtil.put(cursor, "action", action);
		try {
			EnterpriseGatewayRuleManager.getInstance().addAlertOption(idata);
		} catch (ValidationException e) {
			// Here even validation errors surface as RuntimeException rather than
			// BadRequestException.
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public IData getRulePropertiesAsIData(Policy policy)
			throws BadRequestException {

		if (policy == null) {
			return null;
		}

		IData idata = IDataFactory.create();
		IDataCursor cursor = idata.getCursor();

		String ruleName = getRuleName(policy);
		String ruleType = getRuleType(policy);

		IDataUtil.put(cursor, "rule", ruleName);
		IDataUtil.put(cursor, "ruleType", ruleType);
		IData rule = null;
		try {
			// Both lookup names are written back onto the returned IData, so the result carries
			// the rule and ruleType used for the lookup.
			rule = EnterpriseGatewayRuleManager.getInstance().getRuleByName(idata);
			IDataCursor newCursor = rule.getCursor();
			IDataUtil.put(newCursor, "rule", ruleName);
			IDataUtil.put(newCursor, "ruleType", ruleType);
		} catch (ValidationException e) {
			throw new BadRequestException(e);
		} catch (CloneNotSupportedException e) {
			throw new BadRequestException(e);
		}
		return rule;
	}


	/**
	 * Actions are resolved by ID in list order. IDs with no stored action and template keys with
	 * no registered converter are skipped without error. All converters write into the same IData,
	 * so a later filter replaces any key an earlier one put.
	 */
	private void processFilters(Policy policy, IData idata) throws BadRequestException {
		List<String> policyActionIds = policy.getPolicyActions();
		for (String policyActionId : policyActionIds) {
			PolicyAction policyAction = policyManager.getPolicyAction(policyActionId);
			if (policyAction == null) {
				continue;
			}
			String templateKey = policyAction.getTemplateKey();
			IEGPolicyActionConverter egPolicyActionConverter = EGPolicyConverterFactory
					.getEGPolicyActionDelegator(templateKey);
			if(egPolicyActionConverter != null){
				egPolicyActionConverter.getAsIData(policyAction, idata);
			}
		}

	}

	/**
	 * Each parameter with values becomes one entry under its template key, with the values joined
	 * by newlines; for example, values [a, b] under key x give x = "a\nb". Null value lists are
	 * skipped, while an empty list writes an empty string.
	 */
	private IData getAsIData(Policy policy, IData idata) {
		IDataCursor pipelineCursor = idata.getCursor();
		List<PolicyActionParameter> parameters = policy.getParameters();
		for (PolicyActionParameter policyActionParameter : parameters) {
			String templateKey = policyActionParameter.getTemplateKey();
			List<String> values = policyActionParameter.getValues();
			if (values == null) {
				continue;
			}
			String paramValues = String.join("\n", values);
			IDataUtil.put(pipelineCursor, templateKey, paramValues);

		}
		return idata;
	}

	private String getRuleType(Policy policy) {
		List<PolicyActionParameter> parameters = policy.getParameters();
		Map<String, Object> paramtersAsMap = policyManager.getParametersAsMap(parameters, "");
		return getValueAsString(paramtersAsMap, "ruleType");
	}

	private String getAction(Policy policy) {
		List<PolicyActionParameter> parameters = policy.getParameters();
		Map<String, Object> paramtersAsMap = policyManager.getParametersAsMap(parameters, "");
		return getValueAsString(paramtersAsMap, "action");
	}

	/**
	 * Returns the first value, or "" when the helper reports the list null or empty. The cast
	 * assumes the map holds List<String> values.
	 */
	private String getValueAsString(Map<String, Object> parametersMap, String key) {
		List<String> values = (List<String>) parametersMap.get(key);
		if (CollectionUtils.eitherNullOrEmpty(values)) {
			return "";
		}
		return values.get(0);
	}

	@Override
	public String getEGRuleIndex(Policy policy) throws BadRequestException {
		IData idata = getRulePropertiesAsIData(policy);
		IDataMap map = new IDataMap(idata);
		// The index is returned as the string form of the 'index' entry in the rule's properties.
		return map.getAsString(INDEX);
	}

	@Override
	public void moveUpEGRule(Policy policy) throws Exception {
		// Checked exceptions from the manager pass through unwrapped, since this method declares
		// Exception.
		EnterpriseGatewayRuleManager.getInstance().moveUp(getRuleType(policy), getRuleName(policy));
		
	}

	@Override
	public void moveDownEGRule(Policy policy) throws Exception {
		EnterpriseGatewayRuleManager.getInstance().moveDown(getRuleType(policy), getRuleName(policy));
		
	}

	/**
	 * Without a ruleName parameter the name is an empty string, and that empty name is what gets
	 * sent to the manager.
	 */
	private String getRuleName(Policy policy) {
		List<PolicyActionParameter> parameters = policy.getParameters();
		Map<String, Object> paramtersAsMap = policyManager.getParametersAsMap(parameters, "");
		return getValueAsString(paramtersAsMap, "ruleName");
	}



}
