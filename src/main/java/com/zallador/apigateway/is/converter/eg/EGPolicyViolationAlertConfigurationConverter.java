/*
 * Converts a global violation-alert policy action into alert-option data and sends it to the
 * gateway rule manager. Saving builds the payload with the inherited four-argument getAsIData,
 * passing emailTo and a semicolon delimiter. It then marks the payload global, with an empty rule
 * and ruleType, and adds the editAlertOptions operation. Deleting sends the same global markers
 * with alertType None instead of removing anything.
 */
package com.zallador.apigateway.is.converter.eg;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.is.enterprisegateway.Event;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.ValidationException;

import java.io.IOException;

public class EGPolicyViolationAlertConfigurationConverter extends AbstractEGPolicyActionConverter{

	/**
	 * The global alert payload is sent as an "editAlertOptions" operation. A ValidationException
	 * becomes a BadRequestException, and IO and clone failures are rethrown as unchecked
	 * exceptions, so the caller does not see success.
	 */
	@Override
	public void saveAsEGPolicyAction(PolicyAction policyAction, Event event) throws BadRequestException {

		IData idata = getAsIData(policyAction);		
		// The event argument is not read, so create and update send the same editAlertOptions
		// payload.
		idata.getCursor().insertAfter("operation", "editAlertOptions");
		try {
			EnterpriseGatewayRuleManager.getInstance().addAlertOption(idata);
		} catch (ValidationException e) {
			throw new BadRequestException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@Override
	public IData getAsIData(PolicyAction policyAction, IData idata) throws BadRequestException {
		return this.getAsIData(policyAction, idata,"emailTo",";");
	}
	/**
	 * Builds only the save payload. Empty rule and ruleType with global set to true tie the alert
	 * to no single rule.
	 */
	protected IData getAsIData(PolicyAction policyAction) throws BadRequestException {
		IData idata = IDataFactory.create();
		idata = getAsIData(policyAction, idata);
		IDataCursor cursor = idata.getCursor();		
		cursor.insertAfter("rule", "");
		cursor.insertAfter("ruleType", "");
		cursor.insertAfter("global", "true");
		return idata;
	}
	
	@Override
	public void deleteFilter(PolicyAction policyAction) throws BadRequestException {
		// Starts from an empty IData, so none of the action's parameters are sent. Only the global
		// markers and alertType None are sent.
		IData idata = IDataFactory.create();
		IDataCursor cursor = idata.getCursor();
		cursor.insertAfter("rule", "");
		cursor.insertAfter("ruleType", "");
		cursor.insertAfter("global", "true");
		cursor.insertAfter("alertType", "None");
		try {
			EnterpriseGatewayRuleManager.getInstance().addAlertOption(idata);
		} catch (ValidationException e) {
			throw new BadRequestException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Left empty because this converter has no rule-filter fields to reset.
	 */
	@Override
	protected void clearFilter(PolicyAction policyAction, IData idata) {
		
	}

	
	

}
