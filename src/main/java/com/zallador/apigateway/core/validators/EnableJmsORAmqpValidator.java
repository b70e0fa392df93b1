/*
 * Validates messaging policy actions. The named connection alias must exist, and the list of JMS
 * or AMQP source entries must be consistent. validate first picks the parameter list: the nested
 * messaging group for custom policies, or the action's own parameters otherwise. It then runs
 * validateConnectionAlias before validateSourceDetails, so an unknown alias is reported before any
 * source conflict. Errors are logged and raised as PolicyValidationException with localized text.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.jms.ISJMSManager;
import com.zallador.pg.config.IPolicyActionValidator;
import com.zallador.pg.exceptions.PolicyValidationException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.ConvertorHelper;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EnableJmsORAmqpValidator implements IPolicyActionValidator
{
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(EnableJmsORAmqpValidator.class,
																			   ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
	protected static final PGLogger logger = LOG_RES.logger();


	@Override
	public void validate(PolicyAction policyAction) throws PolicyValidationException
	{
		List<PolicyActionParameter> parameters = null;

		// Custom policies without a messaging group return here without any check.
		if ("customPolicy".equalsIgnoreCase(policyAction.getTemplateKey()))
		{
			PolicyActionParameter messagingParameter = ConvertorHelper.getPolicyParameter("messaging",
																						  policyAction.getParameters());

			if (messagingParameter == null)
			{
				return;
			}
			else
			{
				parameters = messagingParameter.getParameters();
			}
		}
		else
		{
			parameters = policyAction.getParameters();
		}

		validateConnectionAlias(parameters);
		
		validateSourceDetails(parameters);
	}
	
	private void validateSourceDetails(List<PolicyActionParameter> parameters) throws PolicyValidationException
	{
		List<PolicyActionParameter> sourceDetailsParameters = ConvertorHelper.getAllPolicyParametersByID("jmsOrAmqpSourceDetails", parameters);

		// With no source entry there is nothing to check.
		if (sourceDetailsParameters == null || sourceDetailsParameters.isEmpty())
			return;

		// The first set holds bare source names. The second holds each name used with selectors
		// plus each name_selector key, so one name cannot appear both bare and with selectors.
		Set<String> sourceNamesWithoutSelectors = new HashSet<>();
		Set<String> sourceNamesWithSelectors = new HashSet<>();
		
		for(PolicyActionParameter parameter:sourceDetailsParameters)
		{
			List<PolicyActionParameter> eachSourceParams = parameter.getParameters();
			
			List<String> jmsSelector = new ArrayList<>();
			String sourceName = null;
			String httpMethod = null;
			String contentType = null;
			
			// Only the first value of sourceName, httpMethods and content-type is read. A later
			// entry with the same key overwrites an earlier one, and unknown keys are ignored.
			for(PolicyActionParameter eachSourceParam:eachSourceParams)
			{
				String templateKey = eachSourceParam.getTemplateKey();
				if(templateKey.equals("jmsSelector"))
				{
					jmsSelector = eachSourceParam.getValues();
				}
				else if(templateKey.equals("sourceName"))
				{
					sourceName = eachSourceParam.getValues().get(0);
				}
				else if(templateKey.equals("httpMethods"))
				{
					httpMethod = eachSourceParam.getValues().get(0);
				}
				else if(templateKey.equals("content-type"))
				{
					contentType = eachSourceParam.getValues().get(0);
				}
			}
			
			// The method comparison is case-sensitive. A POST or PUT source with no content-type
			// entry is rejected with 0002.0108.
			if("POST".equals(httpMethod) || "PUT".equals(httpMethod))
			{
				if(contentType == null)
					throwError(new Object[]{},"0002.0108");
			}
			
			// A jmsSelector entry whose value list is empty counts as having no selector.
			if(jmsSelector.isEmpty())
			{
				//{sourceName} or {sourceName}_{jmsSelector}
				//Both cannot co-exist
				if(sourceNamesWithoutSelectors.contains(sourceName) || sourceNamesWithSelectors.contains(sourceName))
				{
					throwError(new Object[] {sourceName},"0002.0106");
				}
				
				sourceNamesWithoutSelectors.add(sourceName);	
			
			}
			else
			{
				//{sourceName}_{jmsSelector} or {sourceName}
				//Both cannot co-exist
				if(sourceNamesWithoutSelectors.contains(sourceName))
				{
					throwError(new Object[] {sourceName},"0002.0106");
				}
				
				sourceNamesWithSelectors.add(sourceName);
				
				//each {sourceName} and {jmsSelector} combination must be distinct
				
				for(String selector:jmsSelector)
				{
					// For example, take source q1 with selectors [a], then q1 with [a] again. The
					// first adds q1 and q1_a. The second passes the bare-name check but finds q1_a
					// and fails with 0002.0107. A bare q1 after either would fail with 0002.0106.
					String withSelector = sourceName+"_"+selector;
					
					if(sourceNamesWithSelectors.contains(withSelector))
					{
						throwError(new Object[] {sourceName, selector},"0002.0107");
					}
					else
					{
						sourceNamesWithSelectors.add(sourceName+"_"+selector);	
					}
				}
			}
		}
		
	}
	
	/**
	 * Logs the message id with its arguments before throwing, so each rejection also appears in
	 * the log.
	 */
	private void throwError(Object[] params, String messageId) throws PolicyValidationException
	{
		logger.error(messageId, params);

		LocalizedMessage msg = LOG_RES.newMessage(messageId,params);
		throw new PolicyValidationException(msg.getMessage());
	}
	

	/***
	 * Validate configured connection alias exists or not.
	 * 
	 * @param parameters
	 * @throws PolicyValidationException
	 */
	private void validateConnectionAlias(List<PolicyActionParameter> parameters) throws PolicyValidationException
	{
		// The alias is read by ID, and only its first value is used.
		PolicyActionParameter connectionAliasParameter = ConvertorHelper.getPolicyParameterByID ("connectionAlias", parameters);

		String connectionAliasName = connectionAliasParameter.getValues().get(0);

		ISJMSManager jmsManager = (ISJMSManager) BeanConfigUtil.getInstance().getBean("isjmsManager");

		// When no isjmsManager bean is available, the alias existence check is skipped.
		if (jmsManager != null && !jmsManager.doesConnectionAliasExist(connectionAliasName))
		{
			logger.error("0002.0105", connectionAliasName);

			LocalizedMessage msg = LOG_RES.newMessage("0002.0105", connectionAliasName);
			throw new PolicyValidationException(msg.getMessage());
		}
	}


	@Override
	public boolean isApplicable(String policyActionTemplateID)
	{
		// customPolicy is matched ignoring case, unlike the other two IDs.
		return "enableJmsORAmqp".equals(policyActionTemplateID) ||
			   "amqpRouting".equals(policyActionTemplateID) ||
			   "customPolicy".equalsIgnoreCase(policyActionTemplateID);
	}

}
