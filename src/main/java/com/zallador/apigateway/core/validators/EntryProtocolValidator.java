/*
 * Validates entry protocol and require-JMS policy actions by confirming that a transport listener
 * is running for every protocol the action names. It uses the Axis2 listener manager from the
 * configuration context bean. For requireJMS the protocol list is just jms, and after the listener
 * check the JMS provider endpoint alias is also checked through the WSEndpointAliasValidator bean.
 * Failures are logged and thrown as PolicyValidationException with localized text.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.IConfigurationContextSupplier;
import com.zallador.pg.config.IPolicyActionValidator;
import com.zallador.pg.exceptions.PolicyValidationException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.ConvertorHelper;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.engine.ListenerManager;

public class EntryProtocolValidator implements IPolicyActionValidator
{
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(EntryProtocolValidator.class,
																			   ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
	protected static final PGLogger logger = LOG_RES.logger();


	@Override
	public void validate(PolicyAction policyAction) throws PolicyValidationException
	{
		/***
		 * If multiple protocols are configured, check if for all of the protocols listeners are configured.
		 */

		List<PolicyActionParameter> parameters = policyAction.getParameters();

		List<String> allSupportedTransports;
		// For requireJMS the transport list is fixed to jms rather than read from a protocol
		// parameter. Other actions take every value of their protocol parameter.
		if ("requireJMS".equals(policyAction.getTemplateKey()))
		{
			allSupportedTransports = new ArrayList<>();
			allSupportedTransports.add("jms");
		}
		else
		{
			PolicyActionParameter supportedProtocols = ConvertorHelper.getPolicyParameterByID
					("protocol", parameters);

			allSupportedTransports = supportedProtocols.getValues();
		}

		//validate for configuration of listeners
		IConfigurationContextSupplier cSupplier = (IConfigurationContextSupplier) BeanConfigUtil.
				getInstance().getBean("configurationcontextsupplier");

		// Without the supplier bean or a listener manager, the listener check is skipped and
		// validation goes on to the alias check.
		if (cSupplier != null)
		{
			ConfigurationContext cCtx = cSupplier.getConfigurationContext();
			ListenerManager ltmr = cCtx.getListenerManager();

			if(ltmr != null)
			{
				try
				{
					if (!isTransportListenersConfigured(allSupportedTransports, ltmr))
					{
						// This PolicyValidationException is not an AxisFault, so the catch below
						// lets it through unchanged.
						LocalizedMessage msg = LOG_RES.newMessage("0002.0042", policyAction.getId());

						logger.error("0002.0042", policyAction.getId());
						throw new PolicyValidationException(msg.getMessage());
					}
				}
				catch (AxisFault e)
				{
					// The first message argument is left empty, and the fault message fills the
					// second.
					LocalizedMessage msg = LOG_RES.newMessage("0002.0043","", e.getMessage());

					logger.error("0002.0043", new Object[]{e.getLocalizedMessage()}, e);
					throw new PolicyValidationException(msg.getMessage(), e);
				}
			}

		}


		//for JMS protocol policies, validate JMS provider endpoint alias
		if ("requireJMS".equals(policyAction.getTemplateKey()))
		{
			validateProviderEndpointAlias(policyAction);
		}
	}

	/**
	 * Checks for the array of supported transports whether all of them
	 * have listeners configured.
	 * @param allSupportedTransports
	 * @param ltmr
	 * @return
	 * @throws AxisFault
	 */
	private boolean isTransportListenersConfigured(List<String> allSupportedTransports, ListenerManager ltmr) throws AxisFault
	{
		// Returns true for an empty list. Because && short-circuits, once a transport is found not
		// running, isListenerRunning is not called for the rest. For example, with [http, jms] and
		// http stopped, jms is never queried.
		boolean listenersRunning = true;
		for (String transport : allSupportedTransports)
		{
			listenersRunning = listenersRunning && ltmr.isListenerRunning(transport);
		}

		return listenersRunning;
	}

	private void validateProviderEndpointAlias(PolicyAction policyAction) throws PolicyValidationException
	{
		PolicyActionParameter jmsProviderAliasParam = ConvertorHelper.getPolicyParameterByID("jmsProviderAlias",
																						policyAction.getParameters());

		// Only the first value of jmsProviderAlias is checked, as an endpoint alias for the jms
		// transport.
		String triggerValue = jmsProviderAliasParam.getValues().get(0);
		IWSEndpointAliasValidator epAliasValidator = (IWSEndpointAliasValidator) BeanConfigUtil.getInstance().getBean("WSEndpointAliasValidator");
		if (!epAliasValidator.isValidProviderEndpointAlias(triggerValue, "jms"))
		{
			logger.error("0002.0100", triggerValue);
			LocalizedMessage msg = LOG_RES.newMessage("0002.0100", triggerValue);
			throw new PolicyValidationException(msg.getMessage());
		}
	}


	@Override
	public boolean isApplicable(String policyActionTemplateID)
	{
		return "entryProtocolPolicy".equals(policyActionTemplateID) ||
			   "requireJMS".equals(policyActionTemplateID);
	}
}
