/*
 * Maps a message size limit policy action onto the enterprise gateway rule of the EG policy that
 * contains it. On update, the inherited saveEGRuleFilter overlays the rule IData with the flag and
 * maximum size from getAsIData and stores it. The inherited deleteFilter stores the same rule
 * after clearFilter disables the limit.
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
 * Converts Message Filter policy action into service IData
  */
public class EGMessageFilterConverter extends AbstractEGPolicyActionConverter {


	private static final String MESSAGE_SIZE = "messageSize";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveAsEGPolicyAction(PolicyAction policyAction, Event event) throws BadRequestException {
		// Update the rule
		if(Event.UPDATE == event)
		{
			// Only UPDATE events reach the rule, and only when the first value of isPassedFromUI
			// is false.
			this.saveEGRuleFilter(policyAction);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IData getAsIData(PolicyAction policyAction, IData idata) throws BadRequestException {
		
	
		IDataCursor cursor = idata.getCursor();
		
		List<PolicyActionParameter> parameters = policyAction.getParameters();
		
		PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");		
		Map<String, Object> parametersMap = policyManager.getParametersAsMap(parameters,policyAction.getTemplateKey());
		
		String isEnabled = getValueAsString(parametersMap, "isMessageSizeEnabled");
		IDataUtil.put(cursor, "isMessageSizeEnabled", isEnabled);
		// messageSize becomes on only for a case-insensitive true; any other value leaves the
		// stored entry unchanged.
		if ("true".equalsIgnoreCase(isEnabled)) {
			IDataUtil.put(cursor, MESSAGE_SIZE, "on");			
		}
		
		
		// The size is copied as the raw first string value with no parsing, and a missing
		// parameter writes an empty string.
		IDataUtil.put(cursor, "maximumMessageSize", 
				getValueAsString(parametersMap, "maximumMessageSize"));
		return idata;
	}
	
	/* (non-Javadoc)
	 * @see com.zallador.apigateway.is.converter.eg.AbstractEGPolicyActionConverter#clearFilter(com.zallador.apigateway.api.model.policy.PolicyAction, com.wm.data.IData)
	 */
	@Override
	protected void clearFilter(PolicyAction policyAction, IData idata) {
		IDataCursor cursor = idata.getCursor();
		// The messageSize entry itself is not reset here; only the flag and the size are.
		IDataUtil.put(cursor, "isMessageSizeEnabled", "false");			
		IDataUtil.put(cursor, "maximumMessageSize", "");
	}	

	
}
