/*
 * Declares the store that ties policy actions to APIs. Per API it keeps a map from resource to
 * policy actions, filled through addToTreeForAPI, and the API's scope indexes. It keeps policy
 * indexes in both directions, from API to policies and from policy to APIs. Per policy action and
 * API it keeps a list of policy holders.
 */
package com.zallador.pg.service;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.policy.IPolicyHolder;
import com.zallador.pg.scope.APIPolicyIndex;
import com.zallador.pg.scope.PolicyAPIIndex;
import com.zallador.pg.scope.ScopeResourceIndex;
import java.util.List;
import java.util.Map;

/**
 * Which policy actions apply to which APIs, resources and policy holders.
 */
public interface IAPIPolicyAssociationStore {

    Map<String, List<PolicyAction>> getTreeForAPI(String api);

    void addToTreeForAPI(String apiID, String resource, List<PolicyAction> enforcements);

    APIPolicyIndex getAPIPolicyIndex(String apiID);

    void addAPIPolicyIndex(String api, APIPolicyIndex index);

    void removeAPIPolicyIndexForAPI(String api);

    PolicyAPIIndex getPolicyAPIIndex(String policyID);

    void addPolicyAPIIndex(String policyID, PolicyAPIIndex index);

    void removePolicyAPIIndex(String policyID);

    List<ScopeResourceIndex> getScopesForAPI(String apiID);

    void addScopeToAPI(String apiID, ScopeResourceIndex index);

    List<IPolicyHolder> getTreeForPolicyAction(String policyActionID, String apiID);

    void addToTreeForPolicyAction(String policyActionID, String apiID, IPolicyHolder policyHolder);

    void cleanTreeForApi(String apiID);
}
