/*
 * Builds denial-of-service settings from a policy action and hands them to the rule manager's
 * saveDOS, instead of editing an EG rule. Saving flattens every parameter into a fresh IData and
 * joins the trustedIPRange values with commas. Deleting writes a fixed disabled record whose
 * limitBy depends on the action id.
 */
package com.zallador.apigateway.is.converter.eg;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.is.enterprisegateway.Event;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ValidationException;

import java.io.IOException;

/**
 * Converts DOS policy action into service IData
 */
public class EGDOSConverter extends AbstractEGPolicyActionConverter {
	
	private static final String GLOBAL_IP_DOS = "globalipdos";
	
	private static String STR_COMMA = ",";
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveAsEGPolicyAction(PolicyAction policyAction, Event event) throws BadRequestException {

		try {
			// This runs for every event, not only updates, and a fresh IData is built each time,
			// so no earlier settings are merged.
			EnterpriseGatewayRuleManager.getInstance().saveDOS(getAsIData(policyAction));
		} catch (ValidationException e) {
			throw new BadRequestException(e);
		} catch (BadRequestException e) {
			// Rethrown as it is so that the generic catch below does not wrap it; other failures
			// become unchecked.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Fetches the idata properties from the list of parameters
	 * @param policyAction Policy action containing the user parameters
	 * @return returns the rule idata
	 */
	 
	protected IData getAsIData(PolicyAction policyAction) throws BadRequestException {

		IData idata = IDataFactory.create();
		return this.getAsIData(policyAction, idata, "trustedIPRange", STR_COMMA);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void deleteFilter(PolicyAction policyAction) throws BadRequestException {

		IData idata = IDataFactory.create();
		IDataCursor cursor = idata.getCursor();	
		// Only an id equal to globalipdos, ignoring case, selects GLOBALIP; any other id selects
		// IP.
		IDataUtil.put(cursor, "limitBy", GLOBAL_IP_DOS.equalsIgnoreCase(policyAction.getId()) ? "GLOBALIP" :"IP");
		IDataUtil.put(cursor, "isDOSEnabled", "false");
		IDataUtil.put(cursor, "whenLimitExceeds", "Block");
			
		try {
			EnterpriseGatewayRuleManager.getInstance().saveDOS(idata);
		} catch (ValidationException e) {
			throw new BadRequestException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.zallador.apigateway.is.converter.eg.AbstractEGPolicyActionConverter#clearFilter(com.zallador.apigateway.api.model.policy.PolicyAction, com.wm.data.IData)
	 */
	@Override
	protected void clearFilter(PolicyAction policyAction, IData idata) {

	}
	
}
