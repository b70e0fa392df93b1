/*
 * Passes each API in the given list, in order, to PolicyUtils.addAllApplicableResource together
 * with the same API method index map taken from the result.
 */
package com.zallador.apigateway.core.policy.scope.filter;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.api.model.policy.scope.ScopeResult;
import com.zallador.apigateway.core.policy.PolicyUtils;

import java.util.List;

public class BaseHttpMethodEvaluator {

    public void getAssociatedApis(Attribute attribute, List<GatewayAPI> apiList, ScopeResult result) {
        apiList.stream().forEach(api -> PolicyUtils.addAllApplicableResource(api, result.getApiMethodIndexMap()));
    }

}
