/*
 * Maps a JSON threat protection policy action onto the enterprise gateway rule of the EG policy
 * that contains it. On update, the inherited saveEGRuleFilter loads that rule IData and lets
 * getAsIData write the enabled flag, one entry per JSON threat limit, and the applicable content
 * types, then stores it. The inherited deleteFilter runs clearFilter on the same rule before
 * storing.
 */
package com.zallador.apigateway.is.converter.eg;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.is.enterprisegateway.Event;
import com.zallador.is.enterprisegateway.EnterpriseGatewayConstants;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Converts JSON Threat Protection policy action into service IData
 */
public class EGJSONThreatProtectionFilterConverter extends AbstractEGPolicyActionConverter {

	private static final String JSON_THREAT_PROTECTION = "jsonThreatProtection";

	
	private static final String APPLICABLE_CONTENT_TYPES = "applicableContentTypes";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveAsEGPolicyAction(PolicyAction policyAction, Event event) throws BadRequestException {
		// Update the rule
		if(Event.UPDATE == event)
		{
			// Other events change nothing, and the inherited method also skips the write unless
			// the first value of isPassedFromUI is false.
			this.saveEGRuleFilter(policyAction);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IData getAsIData(PolicyAction policyAction, IData iData) {
		
		IDataCursor cursor = iData.getCursor();
		
		List<PolicyActionParameter> parameters = policyAction.getParameters();
		
		PolicyManager policyManager = (PolicyManager)BeanConfigUtil.getInstance().getBean("policyManager");
		Map<String, Object> parametersMap = policyManager.getParametersAsMap(parameters, policyAction.getTemplateKey());
		String isEnabled = getValueAsString(parametersMap, "isJSONThreatProtectionEnabled");
		IDataUtil.put(cursor, "isJSONThreatProtectionEnabled", isEnabled);
		// jsonThreatProtection is set to on only for a case-insensitive true and is otherwise left
		// as the rule had it.
		if ("true".equalsIgnoreCase(isEnabled)) {
			IDataUtil.put(cursor, JSON_THREAT_PROTECTION, "on");
		}

		// Each JSONThreatLimit constant supplies its own key, and a limit with no parameter value
		// is written as an empty string.
		for (EnterpriseGatewayConstants.JSONThreatLimit limit : EnterpriseGatewayConstants.JSONThreatLimit.values()) {
			IDataUtil.put(cursor, limit.getLimitName(), getValueAsString(parametersMap, limit.getLimitName()));
		}

		// All content types are kept, not just the first, and a missing entry becomes an empty
		// array.
		List<String> applicableContentTypes = (List<String>) parametersMap.get(APPLICABLE_CONTENT_TYPES);
		if (applicableContentTypes == null) {
			applicableContentTypes = Collections.emptyList();
		}

		IDataUtil.put(cursor, "applicableContentTypesForJson",
				applicableContentTypes.toArray(new String[applicableContentTypes.size()]));
		return iData;
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.is.converter.eg.AbstractEGPolicyActionConverter#clearFilter(com.zallador.apigateway.api.model.policy.PolicyAction, com.wm.data.IData)
	 */
	@Override
	protected void clearFilter(PolicyAction policyAction, IData idata) {
		
		IDataCursor cursor = idata.getCursor();
		IDataUtil.put(cursor, "isJSONThreatProtectionEnabled", "false");

		for (EnterpriseGatewayConstants.JSONThreatLimit limit : EnterpriseGatewayConstants.JSONThreatLimit.values()) {
			// Limits are reset to the Integer -1 rather than to a string, while getAsIData writes
			// strings.
			IDataUtil.put(cursor, limit.getLimitName(), -1);
		}

		IDataUtil.put(cursor, "applicableContentTypesForJson", new String[0]);		
	}


}
