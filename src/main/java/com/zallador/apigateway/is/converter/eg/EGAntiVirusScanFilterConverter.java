/*
 * Maps an antivirus scan policy action onto the enterprise gateway rule of the EG policy that
 * contains it. On an update event, the inherited saveEGRuleFilter loads that rule IData, lets
 * getAsIData overlay the scan settings, and stores the rule through the rule manager. The
 * inherited deleteFilter takes the same path but runs clearFilter instead, and both edit the rule
 * IData in place through a cursor.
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
 * Converts AntiVirusScanFilter policy action into service IData
 */
public class EGAntiVirusScanFilterConverter extends AbstractEGPolicyActionConverter {

	private static final String ANTI_VIRUS_SCAN = "antiVirusScan";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveAsEGPolicyAction(PolicyAction policyAction, Event event) throws BadRequestException {
		// Update the rule
		if (Event.UPDATE == event) {
			// Any other event is ignored, and saveEGRuleFilter writes the rule only when the
			// isPassedFromUI parameter's first value is false.
			this.saveEGRuleFilter(policyAction);
		}
	}

	/**
	 * {@inheritDoc}
	 * The antivirus Scan is saved as 
	 * on or off
	 */
	@Override
	public IData getAsIData(PolicyAction policyAction, IData pipeline) throws BadRequestException {

		// Unlike the base version, a null pipeline is not replaced, so the caller must pass the
		// rule IData.
		IDataCursor cursor = pipeline.getCursor();

		List<PolicyActionParameter> parameters = policyAction.getParameters();

		PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
		Map<String, Object> parametersMap = policyManager.getParametersAsMap(parameters, policyAction.getTemplateKey());

		String isEnabled = getValueAsString(parametersMap, "isAntiVirusScanEnabled");
		IDataUtil.put(cursor, "isAntiVirusScanEnabled", isEnabled);
		// antiVirusScan is set to on only for a case-insensitive true; any other value, including
		// the empty string for a missing parameter, leaves the rule's existing entry as it was.
		if ("true".equalsIgnoreCase(isEnabled)) {
			IDataUtil.put(cursor, ANTI_VIRUS_SCAN, "on");
		}
		
		// Each ICAP field takes the first value of its parameter, or an empty string when the
		// parameter is absent.
		IDataUtil.put(cursor, "icapEngineName", getValueAsString(parametersMap, "icapEngineName"));
		IDataUtil.put(cursor, "icapHost", getValueAsString(parametersMap, "icapHost"));
		IDataUtil.put(cursor, "icapPort", getValueAsString(parametersMap, "icapPort"));
		IDataUtil.put(cursor, "icapService", getValueAsString(parametersMap, "icapService"));
		return pipeline;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.apigateway.is.converter.eg.AbstractEGPolicyActionConverter#clearFilter(com.zallador.apigateway.api.model.policy.PolicyAction , com.wm.data.IData)
	 */
	@Override
	protected void clearFilter(PolicyAction policyAction, IData idata) {
		IDataCursor cursor = idata.getCursor();
		IDataUtil.put(cursor, "icapEngineName", "");
		IDataUtil.put(cursor, "icapHost", "");
		IDataUtil.put(cursor, "icapPort", "");
		IDataUtil.put(cursor, "icapService", "");
		IDataUtil.put(cursor, ANTI_VIRUS_SCAN, "off");
	}

}
