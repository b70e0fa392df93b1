/*
 * Maps a mobile application filter policy action onto the enterprise gateway rule of the EG policy
 * that contains it. getAsIData spreads the list of filter conditions over numbered keys counted by
 * noOfProperties, and clearFilter reads that count back to remove the same keys. The two methods
 * must therefore keep the same key names and one-based numbering. Updates and deletes go through
 * the inherited saveEGRuleFilter and deleteFilter, which load the rule IData, apply these methods
 * and store it.
 */
package com.zallador.apigateway.is.converter.eg;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.is.enterprisegateway.Event;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.List;
import java.util.Map;

/**
 * Converts Mobile App Filter policy action into service IData
  */
public class EGMobileAppFilterConverter extends AbstractEGPolicyActionConverter {
	
	public static final String TRUE = "true";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveAsEGPolicyAction(PolicyAction policyAction, Event event) throws BadRequestException {
		// Update the rule
		if(Event.UPDATE == event)
		{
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
		
		
		// Put the application name and version
		List<Map<String, Object>> conditions = (List<Map<String, Object>>) parametersMap.get("filterCondition");
		
		// With no conditions nothing is written here, so the rule keeps its earlier numbered keys
		// and count.
		if (!CollectionUtils.isEmpty(conditions))
		{
			IDataUtil.put(cursor, "noOfProperties", conditions.size());
			int i = 1;
			for (Map<String, Object> map : conditions) {

				IDataUtil.put(cursor, "applicationName" + i, getValueAsString(map, "applicationName"));
				IDataUtil.put(cursor, "condition" + i, getValueAsString(map, "operator"));
				IDataUtil.put(cursor, "deviceType" + i, getValueAsString(map, "deviceType"));
				// The postfix increment runs after the key is built, so two conditions fill the
				// keys numbered 1 and 2, and noOfProperties is the Integer 2.
				IDataUtil.put(cursor, "applicationVersion" + i++, getValueAsString(map, "applicationVersion"));

			}
		}
		
		String isMobileAppProtectionFilterEnabled = getValueAsString(parametersMap, "isMobileAppProtectionEnabled");
		IDataUtil.put(cursor, "isMobileAppProtectionEnabled", isMobileAppProtectionFilterEnabled);
		if (TRUE.equalsIgnoreCase(isMobileAppProtectionFilterEnabled)) {
			IDataUtil.put(cursor, "mobileApplicationProtection", "on");
		}
		
		return idata;
	}
	
	
	/* (non-Javadoc)
	 * @see com.zallador.apigateway.is.converter.eg.AbstractEGPolicyActionConverter#clearFilter(com.zallador.apigateway.api.model.policy.PolicyAction, com.wm.data.IData)
	 */
	@Override
	protected void clearFilter(PolicyAction policyAction, IData idata) {			
		IDataCursor cursor = idata.getCursor();
		Object noOfProperties = IDataUtil.get(cursor, "noOfProperties");
		int count = 0;
		try{
			// String.valueOf accepts the Integer written by getAsIData or a string count; a
			// missing or non-numeric value fails to parse and leaves count at 0, so no keys are
			// removed.
			count = Integer.parseInt(String.valueOf(noOfProperties));
		}catch (Exception e) {    
			
		}
					
		for (int i = 1; i <= count; i++) {
			IDataUtil.remove(cursor, "applicationName" + i);
			IDataUtil.remove(cursor, "condition" + i);
			IDataUtil.remove(cursor, "deviceType" + i);
			IDataUtil.remove(cursor, "applicationVersion" + i);			
		}
		
		IDataUtil.put(cursor, "noOfProperties", "0");	
		IDataUtil.put(cursor, "isMobileAppProtectionEnabled", "false");
		IDataUtil.put(cursor, "mobileApplicationProtection", "off");
	}	
	

}
