/*
 * Supplies the evaluate-policy template with the identification types configured on a policy
 * action, plus the API key header name. These are gathered from every "IdentificationRule"
 * parameter's nested "identificationType" values. Subclasses can override getSecurityDefsForApis
 * to change which type names are gathered while keeping the same token map shape.
 */
package com.zallador.apigateway.acdl.base.template;

import com.zallador.apigateway.acdl.utils.ACDLUtils;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvaluatePolicyHandler extends AbstractTemplateProcessor {
    /**
     * Protected so that subclasses can read the action's parameters in their own
     * getSecurityDefsForApis.
     */
    protected PolicyAction policyAction;

    public EvaluatePolicyHandler(PolicyAction policyAction) {
        this.policyAction = policyAction;
    }

    @Override
    protected Map<String, Object> getTokenMap() {
        List<String> identificationTypes = getSecurityDefsForApis();
        Map<String, Object> tokenMap = new HashMap<>();
        // When no types are found, the map stays empty, so the template gets neither
        // "apiKeyHeader" nor "keys".
        if (ACDLUtils.isNotEmpty(identificationTypes)) {
            tokenMap.put("apiKeyHeader", ACDLUtils.retrieveAPIKeyHeader());
            tokenMap.put("keys", identificationTypes);
        }
        return tokenMap;
    }

    @Override
    protected String getTemplateKey() {
        return policyAction.getTemplateKey();
    }

    protected List<String> getSecurityDefsForApis() {
        List<String> stringList = new ArrayList<>();
        List<PolicyActionParameter> policyActionParameters = policyAction.getParameters();
        // One action can hold several IdentificationRule parameters, and each is searched in turn.
        List<PolicyActionParameter> identificationParams = ConvertorHelper.getAllPolicyParametersByID("IdentificationRule", policyActionParameters);
        if(identificationParams != null && !identificationParams.isEmpty()) {
           for(PolicyActionParameter identificationParam: identificationParams){
               List<PolicyActionParameter> identificationTypeParams = identificationParam.getParameters();
               List<String> identificationTypes = ConvertorHelper.getPolicyParameterValue("identificationType", identificationTypeParams);
               if(identificationTypes != null && !identificationTypes.isEmpty()) {
                   // Values are appended in rule order without removing duplicates. For example,
                   // rules giving [apiKey] and [apiKey, oauth2] yield [apiKey, apiKey, oauth2].
                   stringList.addAll(identificationTypes);
               }
           }
        }
        return stringList;
    }
}
