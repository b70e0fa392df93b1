package com.zallador.apigateway.is.converter.eg;

import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ValidationException;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Abstract converter for policy actions. Contains the common functions among the policy actions which are used by the subclasses for conversion
 */
public abstract class AbstractEGPolicyActionConverter implements IEGPolicyActionConverter {


	/**
	 * {@inheritDoc}
	 */
	public IData getAsIData(PolicyAction policyAction, IData idata) throws BadRequestException {
		
		// When no IData is passed in, a new one is created. Otherwise the caller's IData is filled
		// in place and that same instance is returned, which lets callers overlay values onto an
		// existing rule.
		if ( idata== null){
			idata = IDataFactory.create();
		}
		IDataCursor pipelineCursor = idata.getCursor();
		
		List<PolicyActionParameter> parameters = policyAction.getParameters();
		
		// Every parameter becomes one entry keyed by its template key. The values are joined with
		// no separator, so ["a","b"] is stored as "ab". Use the four-argument overload when the
		// values need a separator.
		for (PolicyActionParameter policyActionParameter : parameters) {
			String templateKey = policyActionParameter.getTemplateKey();
			List<String> values = policyActionParameter.getValues();
			StringBuilder paramValues = new StringBuilder();
			for (String paramValue : values) {
				paramValues.append(paramValue);
			}
			IDataUtil.put(pipelineCursor, templateKey, paramValues.toString());
		}
		
		return idata;
	}
	
	/**
	 * Creates IData from parameter list 
	 * @param policyAction Policy action for which the prarameters provided need to be converted
	 * @param idata IData that needs to be filled 
	 * @param paramKey Parameter Key  
	 * @param seperator Seperator for the parameter values
	 * @return IData for the provided parameter list
	 */
	public IData getAsIData(PolicyAction policyAction, IData idata, String paramKey, String seperator) throws BadRequestException {
		
		if ( idata== null){
			idata = IDataFactory.create();
		}
		
		// The parameter list is read from the policy action, and the list-based overload below
		// does the conversion.
		return this.getAsIData(policyAction.getParameters(), idata, paramKey, seperator);
	}
		
		
	/**
	 * Creates IData from parameter list 
	 * @param parameters Parameter list for which conversion needs to be done
	 * @param idata IData that needs to be filled 
	 * @param paramKey Parameter Key  
	 * @param seperator Seperator for the parameter values
	 * @return IData for the provided parameter list
	 */
	public IData getAsIData(List<PolicyActionParameter> parameters, IData idata, String paramKey, String seperator) throws BadRequestException {
			
		if ( idata== null){
			idata = IDataFactory.create();
		}
			
		IDataCursor pipelineCursor = idata.getCursor();			
		
		// paramKey must not be null, because it is compared with equals on every parameter.
		for (PolicyActionParameter policyActionParameter : parameters) {
			String templateKey = policyActionParameter.getTemplateKey();
			List<String> values = policyActionParameter.getValues();
			StringBuilder paramValues = new StringBuilder();
			for (String paramValue : values) {
				paramValues.append(paramValue);
				// Only the parameter whose template key equals paramKey gets a separator after
				// each value. All other parameters are concatenated the same way as in the
				// two-argument overload.
				if (paramKey.equals(policyActionParameter.getTemplateKey())) {
					paramValues.append(seperator);
				}
			}			
			if (paramKey.equals(policyActionParameter.getTemplateKey()) && paramValues.length() > 0) {
				IDataUtil.put(pipelineCursor, templateKey, paramValues.substring(0, paramValues.lastIndexOf(seperator)));
			} else {
				IDataUtil.put(pipelineCursor, templateKey, paramValues.toString());
			}
		}
			
		return idata;
	}	
	
	/**
	 * Finds the parent EG policy for the PolicyAction which is to be saved or updated
	 * @param policyActionId Policy Action Id 
	 * @return the EG policy containing the given policy action, or null if none
	 */
	protected Policy getAssociatedEGPolicy(String policyActionId)
	{	
		Policy egPolicy = null;
		PolicyManager policyManager = (PolicyManager)BeanConfigUtil.getInstance().getBean("policyManager");		
		Collection<Policy> allEGPolicies = policyManager.getAllEGPolicies();
		// The first EG policy whose action id list contains the id wins. The result stays null
		// when no policy contains it.
		for(Policy policy : allEGPolicies)
		{
			List<String> policyActionIds = policy.getPolicyActions();
			if(policyActionIds.contains(policyActionId)) 
			{
				egPolicy = policy;
				break;
			}
		}		
		return egPolicy;
	}
	
	/**
	 * Retrieves the Rule idata for the given PolicyAction
	 * @param policyAction Policy Action for which the rule idata needs to retrieved
	 * @return IData object for the rule for the given policy action
	 */
	protected IData getEGRuleIData(PolicyAction policyAction) throws BadRequestException {
		
		Policy associatedEGPolicy = getAssociatedEGPolicy(policyAction.getId());
		IEGPolicyConverter egPolicyConverter = EGPolicyConverterFactory.getEGPolicyDelegator("egRule");
		// The rule properties come from the converter registered under "egRule". The policy passed
		// to it may be null when no EG policy contains the action.
		return egPolicyConverter.getRulePropertiesAsIData(associatedEGPolicy);
	}
	
	/**
	 * Saves the filtered rule. The save is made only if the isPassedFromUI parameter is false, otherwise no action will be taken
	 * @param policyAction Policy Action with for which the rule needs to be saved
	 */
	protected void saveEGRuleFilter(PolicyAction policyAction) throws BadRequestException {
		
		List<PolicyActionParameter> parameters = policyAction.getParameters();
		
		for(PolicyActionParameter parameter : parameters){
			// Key and value are compared ignoring case. Only the first value is checked, so the
			// isPassedFromUI parameter must carry at least one value. When the flag is absent or
			// not "false", nothing is saved.
			if ("isPassedFromUI".equalsIgnoreCase(parameter.getTemplateKey()) && "false".equalsIgnoreCase(parameter.getValues().get(0))){
				this.saveEGRuleFilterFinal(policyAction);
				break;
			}
		}
	}
	
	/**
	 * Saves the filtered rule
	 * @param policyAction Policy Action with for which the rule needs to be saved
	 */
	protected void saveEGRuleFilterFinal(PolicyAction policyAction) throws BadRequestException {
		
		// When no rule IData is found, nothing is saved and no error is raised.
		IData idata = getEGRuleIData(policyAction);
		if (idata != null) {
			// The call goes to the subclass override, which writes its own filter fields into the
			// rule IData. This must run before updateRule, or the unchanged rule would be stored.
			this.getAsIData(policyAction, idata);
			try {
				// The checked exceptions from the rule update all reach callers as
				// BadRequestException.
				EnterpriseGatewayRuleManager.getInstance().updateRule(idata);
			} catch (ValidationException e) {
				throw new BadRequestException(e);
			} catch (IOException e) {
				throw new BadRequestException(e);
			} catch (CloneNotSupportedException e) {
				throw new BadRequestException(e);
			}
		}		
	}
	
	/**
	 * Clears the filter of the given Policy Action from its associated EG rule
	 * @param policyAction Policy action which describes the filter to be deleted
	 */
	public void deleteFilter(PolicyAction policyAction) throws BadRequestException {
		
			IData idata = getEGRuleIData(policyAction);
			if (idata != null) {
					// clearFilter resets this filter's fields in the rule IData before the rule is
					// stored again.
					clearFilter(policyAction, idata);
					try {
						EnterpriseGatewayRuleManager.getInstance().updateRule(idata);
					} catch (ValidationException e) {
						throw new BadRequestException(e);
					} catch (IOException e) {
						throw new BadRequestException(e);
					} catch (CloneNotSupportedException e) {
						throw new BadRequestException(e);
					}
			}
	}
	
	/**
	 * Clears the given filter from EG rule
	 * @param policyAction Policy action which describes the filter to be deleted 
	 * @param idata service IData for the rule
	 */
	protected abstract void clearFilter(PolicyAction policyAction, IData idata);
	
	
	
	/**
	 * Gets the param value as string from a parameter map
	 * @param parametersMap map of parameter keys to value lists
	 * @param key parameter key
	 * @return the first value for the key, or an empty string if there is none
	 */
	protected String getValueAsString(Map<String, Object> parametersMap, String key) {
		// The map value must be a List of strings; any other type fails the cast.
		List<String> values = (List<String>) parametersMap.get(key);
		// A missing, null or empty list yields "". When there are several values, only the first
		// is used.
		if (CollectionUtils.eitherNullOrEmpty(values)) {
			return "";
		} else {
			return values.get(0);
		}
	}
}
