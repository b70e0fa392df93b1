/*
 * Copies the two flags of an OAuth policy action onto the enterprise gateway rule of the EG policy
 * that contains it. On update, the inherited saveEGRuleFilter loads the rule IData, overlays it
 * with getAsIData and stores it. The inherited deleteFilter stores the same rule after clearFilter
 * sets both flags to false.
 */
package com.zallador.apigateway.is.converter.eg;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.is.enterprisegateway.Event;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.List;
import java.util.Map;

/**
 * Converts OAuth policy action into service IData
 */
public class EGOAuthFilterConvertor extends AbstractEGPolicyActionConverter {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveAsEGPolicyAction(PolicyAction policyAction, Event event) throws BadRequestException {
		// Update the rule
		if (Event.UPDATE == event) {
			// Other events do nothing, and the inherited method writes only when the first value
			// of isPassedFromUI is false.
			this.saveEGRuleFilter(policyAction);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IData getAsIData(PolicyAction policyAction, IData idata) throws BadRequestException {
		IDataCursor cursor = idata.getCursor();

		List<PolicyActionParameter> parameters = policyAction.getParameters();

		PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
		Map<String, Object> parametersMap = policyManager.getParametersAsMap(parameters, policyAction.getTemplateKey());
		// Both flags are copied as given, with no separate on or off key as in the other filters,
		// and a missing parameter yields an empty string.
		String isEnabled = getValueAsString(parametersMap, "isOAuthEnabled");
		String isOAuthCredentialsReqd = getValueAsString(parametersMap, "isRequireOAuthCredentials");
		IDataUtil.put(cursor, "isOAuthEnabled", isEnabled);
		IDataUtil.put(cursor, "isRequireOAuthCredentials", isOAuthCredentialsReqd);
		return idata;
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.is.converter.eg.AbstractEGPolicyActionConverter#clearFilter(com.zallador.apigateway.api.model.policy.PolicyAction, com.wm.data.IData)
	 */
	@Override
	protected void clearFilter(PolicyAction policyAction, IData idata) {
		IDataCursor cursor = idata.getCursor();
		// Both flags are written as the string false rather than removed from the rule.
		IDataUtil.put(cursor, "isOAuthEnabled", "false");
		IDataUtil.put(cursor, "isRequireOAuthCredentials", "false");
	}

}
