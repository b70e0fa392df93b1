package com.zallador.apigateway.is.converter.eg;

import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.is.enterprisegateway.Event;
import com.zallador.pg.exceptions.BadRequestException;
import com.wm.data.IData;

public interface IEGPolicyConverter {

	/**
	 * Store the policy as a rule in Eg, adding or updating it depending on the event.
	 * 
	 * @param policy
	 * @param event
	 */
	public void saveAsEGRule(Policy policy, Event event) throws BadRequestException;

	/**
	 * Deletes the rule of the given policy from Enterprise Gateway.
	 * 
	 * @param policy
	 * @throws BadRequestException
	 */
	public void deleteEGRule(Policy policy) throws BadRequestException;

	/**
	 * Returns the stored rule, looked up by the rule name and type taken from the policy
	 * parameters.
	 */
	public IData getRulePropertiesAsIData(Policy policy) throws BadRequestException;

	/**
	 * Returns the rule's "index" property from the stored rule.
	 */
	public String getEGRuleIndex(Policy policy) throws BadRequestException;

	/**
	 * The rule is identified by the rule type and name taken from the policy parameters.
	 */
	public void moveUpEGRule(Policy policy) throws Exception;
	
	public void moveDownEGRule(Policy policy) throws Exception;
	
}
