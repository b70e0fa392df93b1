/*
 * Converts a SQL injection filter action into the flat keys the gateway rule expects, and supplies
 * the reset values used to clear them. getAsIData reads the action's parameters through the policy
 * manager and copies each switch as given. For each switch equal to 'true' in any case, it adds
 * the matching 'on' flag. The database switch also brings the database list and the numbered
 * parameter names. Saving happens only on update events, through the inherited saveEGRuleFilter.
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

public class EGSQLInjectionFilterConverter extends AbstractEGPolicyActionConverter  {

	@Override
	public void saveAsEGPolicyAction(PolicyAction policyAction, Event event) throws BadRequestException {
		// Other events send nothing here. On create, these fields reach the gateway when the rule
		// converter's processFilters gathers them into the rule.
		if (Event.UPDATE == event){
			saveEGRuleFilter(policyAction);
		} 
	}

	@Override
	public IData getAsIData(PolicyAction policyAction, IData idata) throws BadRequestException {
		IDataCursor cursor = idata.getCursor();
		List<PolicyActionParameter> parameters = policyAction.getParameters();
		// The bean is fetched on every call rather than held in a field.
		PolicyManager policyManager = (PolicyManager) BeanConfigUtil
				.getInstance().getBean("policyManager");
		Map<String, Object> parametersMap = policyManager
				.getParametersAsMap(parameters,policyAction.getTemplateKey()); 
		String isEnabled = getValueAsString(parametersMap, "isSQLInjectionFilterEnabled");
		IDataUtil.put(cursor,"isSQLInjectionFilterEnabled",isEnabled);
		
		
		if("true".equalsIgnoreCase(isEnabled)){
			IDataUtil.put(cursor,"sqlInjectionFilter","on");
		}
		
		String isDBEnabled = getValueAsString(parametersMap, "isDBSQLInjectionEnabled");
		IDataUtil.put(cursor,"isDBSQLInjectionEnabled",isDBEnabled);
		
		if("true".equalsIgnoreCase(isDBEnabled)){

			// The same database list is written under two keys.
			IDataUtil.put(cursor,"SQLInjectionDBList",getValueAsString(parametersMap, "SQLInjectionDBList"));
			IDataUtil.put(cursor,"databasesForSQLFilter",getValueAsString(parametersMap, "SQLInjectionDBList"));
			
			// Each name gets a numbered key starting at 1; for example, values [id, name] give
			// sqlParameterNamerow1 = id, sqlParameterNamerow2 = name, and then
			// SQLInjectionParameters = "id,name". The loop needs this list present whenever the
			// database switch is on.
			List<String> paramValues = (List<String>) parametersMap.get("SQLInjectionParameters");
			int i = 1;
			for(String value:paramValues){
				IDataUtil.put(cursor,"sqlParameterNamerow"+(i++),value);
			}
			String paramValue = CollectionUtils.getCollectionAsString(paramValues, ",");
			IDataUtil.put(cursor,"SQLInjectionParameters",paramValue);
			IDataUtil.put(cursor,"databaseSpecificSql","on");
		}
		
		String isSTDDBEnabled = getValueAsString(parametersMap, "isStdSQLInjectionEnabled");
		IDataUtil.put(cursor,"isStdSQLInjectionEnabled",isSTDDBEnabled);
		if("true".equalsIgnoreCase(isSTDDBEnabled)){
			IDataUtil.put(cursor,"standardSql","on");
		}
		return idata;
	}

	@Override
	protected void clearFilter(PolicyAction policyAction, IData idata) {
		IDataCursor cursor = idata.getCursor();
		IDataUtil.put(cursor,"isSQLInjectionFilterEnabled","false");
		IDataUtil.put(cursor,"isDBSQLInjectionEnabled","false");
		IDataUtil.put(cursor,"databasesForSQLFilter","None");
		IDataUtil.put(cursor,"SQLInjectionParameters","");
	}

	

}
