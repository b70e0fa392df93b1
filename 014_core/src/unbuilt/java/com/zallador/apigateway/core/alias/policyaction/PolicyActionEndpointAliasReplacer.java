/*
 * Routes template replacement for an endpoint alias to the replacer registered under the policy
 * action's template key. setReplacers must be called first, because replaceTemplate reads the map
 * without a null check. A key with no registered replacer is only logged, and the alias is left as
 * it was.
 */
package com.zallador.apigateway.core.alias.policyaction;

import com.zallador.apigateway.api.model.alias.EndpointAlias;
import com.zallador.apigateway.core.alias.AliasTemplateReplacer;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Map;

/**
 * Endpoint alias replacer that delegates to the replacer registered for the
 * policy action's template key.
 */
public class PolicyActionEndpointAliasReplacer implements
        AliasTemplateReplacer<PolicyActionWrapper, EndpointAlias> {
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
            PolicyActionEndpointAliasReplacer.class, ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);

    private Map<String, PolicyActionEndpointAliasReplacer> replacers;

    public void setReplacers(Map<String, PolicyActionEndpointAliasReplacer> replacers) {
        this.replacers = replacers;
    }

    @Override
    public void replaceTemplate(PolicyActionWrapper policyAction, EndpointAlias alias) {
        LOG_RES.logger().traceString("PolicyActionEndpointAliasReplacer called");
        // Map entries are of this same class, so a delegate runs this lookup again against its own
        // map.
        PolicyActionEndpointAliasReplacer replacer = replacers.get(policyAction.getTemplateKey());
        if(replacer != null){
            replacer.replaceTemplate(policyAction, alias);
            LOG_RES.logger().traceString("PolicyActionEndpointAliasReplacer completed");
        }else{
            // The debug message carries the action and the alias name, and no exception is raised.
            LOG_RES.logger().debug("0004.0017", new Object[] { policyAction, alias.getName() });
        }
    }
}
