package com.zallador.apigateway.core.alias.policyaction;

import com.zallador.apigateway.api.model.alias.EndpointAlias;
import com.zallador.apigateway.core.alias.AliasTemplateReplacer;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.util.Map;

/**
 * Routes endpoint alias replacement to a replacer chosen by the policy action's template key.
 */
public class PolicyActionEndpointAliasReplacer implements AliasTemplateReplacer<PolicyActionWrapper, EndpointAlias> {

	protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(PolicyActionEndpointAliasReplacer.class, ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);

	private Map<String, PolicyActionEndpointAliasReplacer> replacers;

	/**
	 * Sets the policy action template replacers. The expected map keys are the
	 * policy action template keys, the values are the replacers to delegate to.
	 */
	public void setReplacers(Map<String, PolicyActionEndpointAliasReplacer> replacers) {

		this.replacers = replacers;
	}

	/**
	 * Replaces the given alias in the policy action provided. In case the policy
	 * action template is not supported, a debug message will be logged.
	 */
	@Override
	public void replaceTemplate(PolicyActionWrapper policyAction, EndpointAlias alias) {
		LOG_RES.logger().traceString("PolicyActionEndpointAliasReplacer called");
		// setReplacers must be called before this. A template key with no entry only logs at debug
		// level and leaves the action unchanged.
		PolicyActionEndpointAliasReplacer replacer = replacers.get(policyAction.getTemplateKey());
		if (replacer != null) {
			replacer.replaceTemplate(policyAction, alias);
			LOG_RES.logger().traceString("PolicyActionEndpointAliasReplacer completed");
		} else {
			LOG_RES.logger().debug("0004.0017", policyAction, alias.getName());
		}
	}
}
