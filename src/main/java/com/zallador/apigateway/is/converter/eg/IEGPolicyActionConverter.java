package com.zallador.apigateway.is.converter.eg;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.is.enterprisegateway.Event;
import com.zallador.pg.exceptions.BadRequestException;
import com.wm.data.IData;

import java.util.List;

/**
 * Implementations are looked up by template key through EGPolicyConverterFactory.
 */
public interface IEGPolicyActionConverter {

	
	
	/**
	 * Store the policy actions into Eg. find appropriate action available in policyAction and post call
	 * 
	 * @param policyAction
	 * @param event
	 */
	public void saveAsEGPolicyAction(PolicyAction policyAction, Event event) throws BadRequestException;

	/**
	 * Removes or resets this action's configuration in Enterprise Gateway.
	 */
	public void deleteFilter(PolicyAction policyAction) throws BadRequestException;

	/**
	 * If the calling context requires to have an idata for appending some more
	 * parameters. This method is preferred to use.
	 * 
	 * @param policyAction
	 * @param idata
	 * @throws BadRequestException
	 */
	public IData getAsIData(PolicyAction policyAction, IData idata) throws BadRequestException;
	
	/**
	 * Builds a payload from a bare parameter list. The rule and alert converters call it with
	 * "emailTo" and ";".
	 */
	public IData getAsIData(List<PolicyActionParameter> parameters, IData idata, String nameEmailField, String delimeter) throws BadRequestException;

}
