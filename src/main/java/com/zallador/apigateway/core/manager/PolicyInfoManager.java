/*
 * Produces a readable summary of the policy actions an API enforces, grouped into categories by
 * stage and listing each action's parameters. getInfo loads the API's own policies and then its
 * global ones, while getEnforcementInfo takes an already built set of enforcements. Both feed
 * determinePolicyInfo, which resolves each enforcement to its policy action and template and
 * converts each parameter through ParameterInfo. Display names come from the first non-null
 * localized name, and stage keys become category names through the policy manager's stage list.
 * The withInternals flag decides whether stage keys, template keys and value names appear in the
 * output.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.Enforcement;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.InternationalizedString;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.policy.EnforcementInfo;
import com.zallador.apigateway.api.model.policy.EnforcementInfoPrioriy;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.policy.PolicyEnforcementsWrapper;
import com.zallador.apigateway.api.model.policy.template.PolicyActionParameterTemplate;
import com.zallador.apigateway.api.model.policy.template.PolicyActionTemplate;
import com.zallador.apigateway.api.model.policy.template.PolicyEnforcementStage;
import com.zallador.apigateway.api.model.policy.template.PossibleValue;
import com.zallador.apigateway.core.policy.GlobalPolicyUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;

import java.util.List;

public class PolicyInfoManager {
    /**
     * Logging resource bundle.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyInfoManager.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    private String apiID;
    private PolicyManager policyManager;
    /**
     * Nothing in this class changes it, so stage keys, template keys and value names stay out of
     * the output.
     */
    private boolean withInternals = false; // TODO how to determine?

    /**
     * Only stores the id. The policy manager is fetched on first use.
     */
    public PolicyInfoManager(String apiID) {
        // TODO with Internals!
        this.apiID = apiID;
        policyManager = null;
    }

    // Retrieve the policy manager lazily
    private PolicyManager getPolicyManager() {
        if (policyManager == null) {
            policyManager = PolicyAPIAssociationHandler.getPolicyManager();
        }
        return policyManager;
    }

    public EnforcementInfo getEnforcementInfo(PolicyEnforcementsWrapper policyEnforcementsWrapper) throws Exception {
        EnforcementInfo policyInfo = new EnforcementInfo();
        // Every entry is marked non-global, whatever its source.
        determinePolicyInfo(policyInfo, policyEnforcementsWrapper.getPolicyEnforcements(), false);
        return policyInfo;
    }

    public EnforcementInfo getInfo() throws Exception {
        // Get API
        GatewayAPI api = PolicyAPIAssociationHandler.getAPIManager().getApi(apiID);
        // Same message key and exception as the unknown-API case in PolicyAPIAssociationHandler.
        if (api == null) {
            LocalizedMessage newMessage = LOG_RES.newMessage("0001.0007", apiID);
            LOG_RES.logger().error("0001.0007", (Object)apiID);
            throw new BadRequestException(newMessage.getMessage());
        }

        // Iterate over the single policies
        EnforcementInfo policyInfo = new EnforcementInfo();
        List<String> policyIDs = api.getPolicies();
        for(String policyID: policyIDs) {
            Policy policy = getPolicyManager().getPolicy(policyID);
            // Policy ids that no longer resolve to a policy are skipped.
            if (policy != null) {
                determinePolicyInfo(policyInfo, policy.getPolicyEnforcements(), false);
            }
        }
        // Iterate over the global policies
        List<Policy> globalPolicies = GlobalPolicyUtils.getGlobalPoliciesForAPI(apiID, true);
        if (globalPolicies != null) {
            for(Policy globalPolicy: globalPolicies) {
                if (globalPolicy != null) {
                    determinePolicyInfo(policyInfo, globalPolicy.getPolicyEnforcements(), true);
                }
            }
        }

        return policyInfo;
    }

    private void determinePolicyInfo(EnforcementInfo policyInfo, List<PolicyEnforcements> policyEnforcementList, boolean global) throws Exception {
        for(PolicyEnforcements policyEnforcement: policyEnforcementList) {
            // Iterate over the enforcement category (called stage key)
            String stageKey = policyEnforcement.getStageKey();
            List<Enforcement> enforcements = policyEnforcement.getEnforcements();
            String categoryName = getCategoryName(stageKey);
            // The category is requested by display name together with the priority that belongs to
            // the raw stage key.
            EnforcementInfo.EnforcementCategoryInfo enfCat = policyInfo.locateCategoryInfo(categoryName, EnforcementInfoPrioriy.getPriority(stageKey));
            if (withInternals) {
                enfCat.setStageKey(stageKey);
            }
            // Go through the enforcement
            for(Enforcement enforcement: enforcements) {
                // Get policy name
                PolicyAction policyAction = getPolicyManager().getPolicyAction(enforcement.getEnforcementObjectId());
                String enforcementName = getPolicyActionName(policyAction);
                // Add policy to category
                EnforcementInfo.EnforcementCategoryPolicyInfo enfCatPol = new EnforcementInfo.EnforcementCategoryPolicyInfo();
                enfCatPol.setPolicy(enforcementName);
                if (withInternals) {
                    enfCatPol.setTemplateKey(policyAction.getTemplateKey());
                }
                // Add parameters
                PolicyActionTemplate actionTemplate = getPolicyManager().getPolicyActionTemplate(policyAction.getTemplateKey());
                // Add a global flag
                enfCatPol.setGlobal(global);
                // Add the enforcement category policy info object to the
                // enforcement category info object.
                // IMPORTANT: For now we add the policy always!
                enfCat.addPolicy(enfCatPol);

                // Now iterate through the parameters of the policy action
                List<PolicyActionParameter> parameters = policyAction.getParameters();
                if (parameters != null) {
                    // Only one level of nesting is flattened. Sub-parameters are listed under the
                    // same policy entry as their parent, and deeper levels are not visited.
                    for (PolicyActionParameter parameter : parameters) {
                        addParameter(enfCatPol, parameter, actionTemplate);
                        // There might be sub-parameters as well.
                        List<PolicyActionParameter> subParameters = parameter.getParameters();
                        if (subParameters != null) {
                            for (PolicyActionParameter subParameter : subParameters) {
                                addParameter(enfCatPol, subParameter, actionTemplate);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Parameters without a value are dropped from the summary.
     */
    private void addParameter(EnforcementInfo.EnforcementCategoryPolicyInfo enfCatPol, PolicyActionParameter parameter, PolicyActionTemplate actionTemplate) {
        ParameterInfo parameterInfo = new ParameterInfo(parameter, actionTemplate);
        if (parameterInfo.isPresent()) {
            enfCatPol.addParameter(parameterInfo.templateKey, parameterInfo.parameterName, parameterInfo.valueName, parameterInfo.value);
        }
    }

    private String getPolicyActionName(PolicyAction policyAction) {
        return getObjectName(policyAction.getNames());
    }

    /**
     * Takes the first non-null name in any language. Returns an empty string when the list holds
     * no non-null name.
     */
    private static String getObjectName(java.util.List<InternationalizedString> names) {
        // Determine default Name
        for (InternationalizedString n : names) {
            if (n != null) {
                return n.getValue();
            }
        }
        return "";
    }

    /**
     * Falls back to the raw stage key when the manager lists no stages or none of them matches.
     */
    private String getCategoryName(String stageKey) {
        List<PolicyEnforcementStage> stages = getPolicyManager().getStages();
        if (stages != null) {
            for (PolicyEnforcementStage stage : stages) {
                if (stageKey.equals(stage.getStageKey())) {
                    return getObjectName(stage.getNames());
                }
            }
        }
        return stageKey;
    }

    /**
     * A non-static inner class, so it can read the enclosing withInternals flag. addParameter
     * reads its fields directly.
     */
    class ParameterInfo {
        String templateKey;
        String parameterName;
        String value;
        String valueName;

        /**
         * Order matters: the values are joined, then converted to readable text, and only then
         * matched against the template. For example, setNames receives "SOAP 1.1" rather than
         * "soap".
         */
        public ParameterInfo(PolicyActionParameter parameter, PolicyActionTemplate actionTemplate) {
            String template = parameter.getTemplateKey();
            templateKey = withInternals ? template : null;
            // The parameter name starts as the template key until setNames finds a template name
            // for it.
            parameterName = parameter.getTemplateKey();
            value = getPolicyParamValues(parameter);
            valueName = null;
            checkHumanReadableValues(parameter);
            setNames(actionTemplate, template, value);
        }

        private void checkHumanReadableValues(PolicyActionParameter parameter) {
            switch (parameter.getTemplateKey()) {
                case PolicyConstants.SOAP_VERSION:
                    if (value == null) {
                        break;
                    }
                    // Only "soap" and "soap12" are rewritten. Any other version passes through
                    // unchanged.
                    switch (value) {
                        case PolicyConstants.SOAP:
                            value = "SOAP 1.1";
                            break;
                        case "soap12":
                            value = "SOAP 1.2";
                            break;
                    }
                    break;
                case "destinationType":
                    if (value == null) {
                        break;
                    }
                    // Known destination codes become display names. Unknown codes pass through
                    // unchanged.
                    switch (value) {
                        case "localLog":
                            value = "Local Log";
                            break;
                        case "GATEWAY":
                            value = "Gateway";
                            break;
                        case "CENTRASITE":
                            value = "CentraSite";
                            break;
                        case "AUDITLOG":
                            value = "Audit Log";
                            break;
                        case "ELASTICSEARCH":
                            value = "Elasticsearch";
                            break;
                    }
                    break;
                case "document":
                    // Replaces any value, even a null one, so a document parameter is always
                    // reported as present.
                    value = "the document";
                    break;
            }
        }

        /**
         * An empty values list gives "" and still counts as present. Only a null list, with no
         * document override, is absent.
         */
        public boolean isPresent() {
            return value != null;
        }

        /**
         * Runs only when there is both a template and a value. If several parameter templates
         * share the key, the last match sets the names.
         */
        private void setNames(PolicyActionTemplate actionTemplate, String parameterTemplateKey, String value) {
            if (actionTemplate != null && value != null) {
                List<PolicyActionParameterTemplate> allParameterTemplates = actionTemplate.getParameterTemplates();
                if (allParameterTemplates != null) {
                    for (PolicyActionParameterTemplate parameterTemplate : allParameterTemplates) {
                        String currentTemplateKey = parameterTemplate.getTemplateKey();
                        if (currentTemplateKey != null && currentTemplateKey.equals(parameterTemplateKey)) {
                            this.parameterName = PolicyInfoManager.getObjectName(parameterTemplate.getNames());
                            // OK, we have found the correct template
                            setValueName(parameterTemplate, value);
                        }
                    }
                }
            }
        }

        /**
         * valueName is set only when internals are on, and the last matching possible value wins.
         * The value is never null here because setNames checks it first.
         */
        private void setValueName(PolicyActionParameterTemplate parameterTemplate, String value) {
            List<PossibleValue> possibleValues = parameterTemplate.getPossibleValues();
            if (possibleValues != null) {
                for (PossibleValue possibleValue: possibleValues) {
                    // Only set valueName when internals are used!
                    if (withInternals && value.equals(possibleValue.getValue())) {
                        this.valueName = PolicyInfoManager.getObjectName(possibleValue.getNames());
                    }
                }
            }
        }

        /**
         * Joins the values with ", ", so ["a", "b"] gives "a, b". A null list gives null, and an
         * empty list gives "".
         */
        private String getPolicyParamValues(PolicyActionParameter parameter) {
            List<String> values = parameter.getValues();
            if (values == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for(String value: values) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(value);
            }
            return sb.toString();
        }

        public String toString() {
            return parameterName + ": " + value;
        }
    }
}
