/*
 * Fills in the inline XSLT document of transformation policy actions from a transformation alias.
 * getXsltTransformations first gathers every parameter under the two transformation template keys.
 * replaceTemplate then scans their children for XSLT alias selectors. Where a selector's
 * "xsltAlias" values contain the alias name, it writes the alias content, Base64-encoded, into
 * that selector's "document" value. A failure on one child parameter is logged and the scan goes
 * on with the next one.
 */
package com.zallador.apigateway.core.alias.policyaction;

import com.zallador.apigateway.api.model.alias.TransformationAlias;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.alias.AliasHelperUtils;
import com.zallador.apigateway.core.alias.AliasTemplateReplacer;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class TransformationAliasReplacer implements AliasTemplateReplacer<PolicyActionWrapper, TransformationAlias> {

    protected final static ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
                                                                     .getLoggingResources(TransformationAliasReplacer.class,
                                                                                          ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
    protected static ILogger logger = LOG_RES.logger();
    /**
     * Both top-level keys are searched, so aliases are resolved under either template key.
     */
    private final String[] XSLT_ALIAS_TEMPLATE_KEYS = {"payloadTransformation", "xsltTransformation"};

    @Override
    public void replaceTemplate(PolicyActionWrapper policyAction, TransformationAlias alias) {
        LOG_RES.logger().traceString("TransformationAliasReplacer.replaceTemplate() called");
            // May be empty, in which case the loops below do nothing and the action is left
            // unchanged.
            List<PolicyActionParameter> xsltTransformations = getXsltTransformations(policyAction);

            for (PolicyActionParameter xsltTransformation : xsltTransformations) {
                List<PolicyActionParameter> policyActionParametersList = xsltTransformation.getParameters();
                for (PolicyActionParameter param : policyActionParametersList) {
                    //Match only if this is for XSLT Selector.
                    try {
                        // Other child parameters, such as plain settings, are skipped and only log
                        // the trace line.
                        if ("xsltAliasSelector".equals(param.getTemplateKey())) {
                            // A selector may hold several "xsltAlias" parameters, each with
                            // several values, so every value is compared with the alias name.
                            List<PolicyActionParameter> aliasParameters = ConvertorHelper.getAllPolicyParametersByID("xsltAlias", param.getParameters());
                            for (PolicyActionParameter aliasParameter : aliasParameters) {
                                for (String aliasValue : aliasParameter.getValues()) {
                                    //If update required
                                    if (alias.getName().equals(aliasValue)) {
                                        // The content is encoded as UTF-8 bytes, so content "ab"
                                        // is stored as "YWI=". getBytes with a charset name
                                        // declares a checked exception, which the surrounding try
                                        // handles.
                                        String encodedContentString = Base64.getEncoder().encodeToString(alias.getContent().getBytes("UTF-8"));
                                        // The "document" value goes into the selector's own child
                                        // list, so each matching selector is updated in place.
                                        AliasHelperUtils.replaceValue("document", encodedContentString, param.getParameters());
                                    }
                                }
                            }
                        }
                        LOG_RES.logger().traceString("TransformationAliasReplacer.replaceTemplate() completed");
                    } catch (Exception ex) {
                        // The catch sits inside the inner loop, so one failing child is logged
                        // under this code and the remaining children and transformations are still
                        // processed.
                        LOG_RES.logger().error("0004.0040", ex);
                    }

                }
            }
    }

    /**
     * Concatenates the matches for each key in array order, so "payloadTransformation" entries
     * come before "xsltTransformation" entries.
     */
    private List<PolicyActionParameter> getXsltTransformations(PolicyActionWrapper policyAction) {
        List<PolicyActionParameter> xsltActionParameters = new ArrayList<>();
        for (int i = 0; i < XSLT_ALIAS_TEMPLATE_KEYS.length; i++) {
            List<PolicyActionParameter> xsltParameters= ConvertorHelper.getAllPolicyParametersByID(XSLT_ALIAS_TEMPLATE_KEYS[i], policyAction.getParameters());
            xsltActionParameters.addAll(xsltParameters);
        }
        return xsltActionParameters;
    }
}
