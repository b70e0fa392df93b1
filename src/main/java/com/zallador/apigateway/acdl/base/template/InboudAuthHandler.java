/*
 * Narrows the inherited token map so that "keys" lists only "httpBasicAuth", and only when that
 * flag is enabled on the action.
 */
package com.zallador.apigateway.acdl.base.template;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class InboudAuthHandler extends EvaluatePolicyHandler {

    public InboudAuthHandler(PolicyAction policyAction) {
        super(policyAction);
    }

    @Override
    protected List<String> getSecurityDefsForApis() {
        List<String> stringList = new ArrayList<>();
        List<PolicyActionParameter> policyActionParameters = policyAction.getParameters();
        List<String> values = ConvertorHelper.getPolicyParameterValue("httpBasicAuth", policyActionParameters);
        // Only the first value is read. Boolean.parseBoolean gives true just for "true" in any
        // letter case, so "yes" or "1" leave the list empty.
        if(!CollectionUtils.eitherNullOrEmpty(values) &&  Boolean.parseBoolean(values.get(0))){
            stringList.add("httpBasicAuth");
        }
        return stringList;
    }
}
