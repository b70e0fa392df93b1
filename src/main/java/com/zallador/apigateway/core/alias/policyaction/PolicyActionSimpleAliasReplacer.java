package com.zallador.apigateway.core.alias.policyaction;

import com.zallador.apigateway.api.model.alias.SimpleAlias;
import com.zallador.apigateway.core.alias.AliasTemplateReplacer;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.util.Map;

/**
 * Routes simple alias replacement to a replacer chosen by the policy action's template key.
 */
public class PolicyActionSimpleAliasReplacer implements AliasTemplateReplacer<PolicyActionWrapper, SimpleAlias> {

	protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(PolicyActionSimpleAliasReplacer.class, ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);

	private Map<String, PolicyActionSimpleAliasReplacer> replacers;

	/**
	 * Sets the policy action template replacers. The expected map keys are the
	 * policy action template keys, the values are the replacers to delegate to.
	 */
	public void setReplacers(Map<String, PolicyActionSimpleAliasReplacer> replacers) {

		this.replacers = replacers;
	}

	/**
	 * Replaces the given alias in the policy action provided. In case the policy
	 * action template is not supported, a debug message will be logged.
	 */
	@Override
	public void replaceTemplate(PolicyActionWrapper policyAction, SimpleAlias alias) {
		LOG_RES.logger().traceString("PolicyActionSimpleAliasReplacer called");
		// setReplacers must be called before this. A template key with no entry only logs at debug
		// level and leaves the action unchanged.
		PolicyActionSimpleAliasReplacer replacer = replacers.get(policyAction.getTemplateKey());
		if (replacer != null) {
			replacer.replaceTemplate(policyAction, alias);
			LOG_RES.logger().traceString("PolicyActionSimpleAliasReplacer completed");
		} else {
			LOG_RES.logger().debug("0004.0017", policyAction, alias.getName());
		}
	}
}
