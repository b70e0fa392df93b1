/*
 * Maps a custom service filter policy action onto the enterprise gateway rule of the EG policy
 * that contains it. Updates go through the inherited saveEGRuleFilter, which loads the rule IData,
 * overlays it with getAsIData and stores it. The inherited deleteFilter runs clearFilter on the
 * same rule IData before storing it.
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
 * Converts Custom  policy action into service IData
 */
public class EGCustomFilterConverter extends AbstractEGPolicyActionConverter {

	private static final String CUSTOM_SERVICE = "customService";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveAsEGPolicyAction(PolicyAction policyAction, Event event) throws BadRequestException {
		// Update the rule
		if (Event.UPDATE == event) {
			// Only UPDATE events reach the rule, and the write also needs an isPassedFromUI
			// parameter whose first value is false.
			this.saveEGRuleFilter(policyAction);
		}
	}

	/**
	 * {@inheritDoc}
	 * The custom service is saved as 
	 * on when enabled
	 */
	@Override
	public IData getAsIData(PolicyAction policyAction, IData idata) throws BadRequestException {
		IDataCursor cursor = idata.getCursor();
		List<PolicyActionParameter> parameters = policyAction.getParameters();
		PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
		// The map's values are lists, and getValueAsString takes the first entry, or an empty
		// string when the key is missing or its list is empty.
		Map<String, Object> parametersMap = policyManager.getParametersAsMap(parameters, policyAction.getTemplateKey());
		String isEnabled = getValueAsString(parametersMap, "isCustomFilterEnabled");
		IDataUtil.put(cursor, "isCustomFilterEnabled", isEnabled);
		// customService is switched on only for a case-insensitive true; otherwise the existing
		// entry stays, so taking it out is left to clearFilter.
		if ("true".equalsIgnoreCase(isEnabled)) {
			IDataUtil.put(cursor, CUSTOM_SERVICE, "on");
		}
		// customServiceName and runAsUser are written even when empty, which overwrites any
		// earlier value held in the rule.
		IDataUtil.put(cursor, "customServiceName", getValueAsString(parametersMap, "customServiceName"));
		IDataUtil.put(cursor, "runAsUser", getValueAsString(parametersMap, "runAsUser"));
		return idata;
	}
	
	/* (non-Javadoc)
	 * @see com.zallador.apigateway.is.converter.eg.AbstractEGPolicyActionConverter#clearFilter(com.zallador.apigateway.api.model.policy.PolicyAction, com.wm.data.IData)
	 */
	@Override
	protected void clearFilter(PolicyAction policyAction, IData idata) {
		IDataCursor cursor = idata.getCursor();
		// The service name and user are blanked, customService is removed and
		// the filter is marked as disabled.
		IDataUtil.put(cursor, "customServiceName", "");
		IDataUtil.put(cursor, "runAsUser", "");
		IDataUtil.put(cursor, "isCustomFilterEnabled", "false");
		IDataUtil.remove(cursor, CUSTOM_SERVICE);
	}
}
