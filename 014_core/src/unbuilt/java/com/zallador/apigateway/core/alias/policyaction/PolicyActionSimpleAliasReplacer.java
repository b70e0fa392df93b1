/*
 * Routes template replacement for a simple alias to the replacer registered under the policy
 * action's template key. setReplacers must be called first, because replaceTemplate reads the map
 * without a null check. A key with no registered replacer is only logged, and the alias is left as
 * it was.
 */
package com.zallador.apigateway.core.alias.policyaction;

import com.zallador.apigateway.api.model.alias.SimpleAlias;
import com.zallador.apigateway.core.alias.AliasTemplateReplacer;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Map;

/**
 * SimpleAlias replacer that delegates to the replacer registered for the
 * policy action's template key.
 */
public class PolicyActionSimpleAliasReplacer implements
        AliasTemplateReplacer<PolicyActionWrapper, SimpleAlias> {
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
            PolicyActionSimpleAliasReplacer.class, ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);
    private Map<String, PolicyActionSimpleAliasReplacer> replacers;

    public void setReplacers(Map<String, PolicyActionSimpleAliasReplacer> replacers) {
        this.replacers = replacers;
    }

    @Override
    public void replaceTemplate(PolicyActionWrapper policyAction, SimpleAlias alias) {
        LOG_RES.logger().traceString("PolicyActionSimpleAliasReplacer called");
        // Map entries are of this same class, so a delegate runs this lookup again against its own
        // map.
        PolicyActionSimpleAliasReplacer replacer = replacers.get(policyAction.getTemplateKey());
        if(replacer != null){
            replacer.replaceTemplate(policyAction, alias);
            LOG_RES.logger().traceString("PolicyActionSimpleAliasReplacer completed");
        }else{
            // The debug message carries the action and the alias name, and no exception is raised.
            LOG_RES.logger().debug("0004.0017", new Object[] { policyAction, alias.getName() });
        }
    }

}
