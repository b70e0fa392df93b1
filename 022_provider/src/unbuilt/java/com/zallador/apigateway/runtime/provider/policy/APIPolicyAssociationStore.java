/*
 * Keeps in-memory lookup tables for policy enforcement, held in plain HashMaps that each method
 * reads or changes directly. Keyed by API id, it holds resource-to-policy-action trees,
 * API-to-policy index objects and scope lists. Keyed by policy or policy-action id, it holds
 * policy-to-API indexes and API-to-policy-holder trees. The tree and scope getters return empty
 * collections when nothing is stored, while the index getters return null. cleanTreeForApi removes
 * one API from every policy-action tree, but the other tables are cleared through their own remove
 * methods.
 */
package com.zallador.apigateway.runtime.provider.policy;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.policy.IPolicyHolder;
import com.zallador.pg.scope.APIPolicyIndex;
import com.zallador.pg.scope.PolicyAPIIndex;
import com.zallador.pg.scope.ScopeResourceIndex;
import com.zallador.pg.service.IAPIPolicyAssociationStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APIPolicyAssociationStore implements IAPIPolicyAssociationStore {

  /**
   * Maps API id to a map from resource to the policy actions enforced on that resource.
   */
  private Map<String, Map<String, List<PolicyAction>>> policyActionsTreeMap;
  /**
   * Maps policy-action id to a map from API id to policy holders, the reverse direction of
   * policyActionsTreeMap.
   */
  private Map<String, Map<String, List<IPolicyHolder>>> policyHoldersTreeMap;
  private Map<String, APIPolicyIndex> apiPolicyIndex;
  private Map<String, PolicyAPIIndex> policyApiIndex;
  private Map<String, List<ScopeResourceIndex>> scopeResourceIndex;

  public APIPolicyAssociationStore() {
    policyActionsTreeMap = new HashMap<>();
    policyHoldersTreeMap = new HashMap<>();
    apiPolicyIndex = new HashMap<>();
    policyApiIndex = new HashMap<>();
    scopeResourceIndex = new HashMap<>();
  }

  @Override
  public Map<String, List<PolicyAction>> getTreeForAPI(String api) {
    // The stored map itself is returned, so later calls to addToTreeForAPI show through it; a
    // missing API gets an immutable empty map instead.
    Map<String, List<PolicyAction>> result = policyActionsTreeMap.get(api);
    if (result == null) {
      result = Collections.emptyMap();
    }
    return result;
  }

  public void removeTreeForAPI(final String apiID) {

    policyActionsTreeMap.remove(apiID);
  }

  @Override
  public void addToTreeForAPI(String apiID, String resource,
      List<PolicyAction> enforcements) {
    Map<String, List<PolicyAction>> resourceLevelEnforcements =
        policyActionsTreeMap.computeIfAbsent(apiID, k -> new HashMap<>());
    // put replaces any earlier list for the same resource: adding [a] and then [b] for "/orders"
    // leaves only [b].
    resourceLevelEnforcements.put(resource, enforcements);
  }

  public APIPolicyIndex getAPIPolicyIndex(String apiID) {
    // Returns null when no index was added for the API, unlike the tree getters.
    return apiPolicyIndex.get(apiID);
  }

  public void addAPIPolicyIndex(String api, APIPolicyIndex index) {
    apiPolicyIndex.put(api, index);
  }

  public void removeAPIPolicyIndexForAPI(String api) {
    apiPolicyIndex.remove(api);
  }

  @Override
  public PolicyAPIIndex getPolicyAPIIndex(String policyID) {
    return policyApiIndex.get(policyID);
  }

  public void addPolicyAPIIndex(String policyID, PolicyAPIIndex index) {
    policyApiIndex.put(policyID, index);
  }

  public void removePolicyAPIIndex(String policyID) {
    policyApiIndex.remove(policyID);
  }

  @Override
  public List<ScopeResourceIndex> getScopesForAPI(String apiID) {
    // The stored list is returned live, but the new ArrayList for an unknown API is never stored,
    // so adding to it registers nothing.
    if (scopeResourceIndex.get(apiID) != null)
      return scopeResourceIndex.get(apiID);

    return new ArrayList<>();

  }

  @Override
  public void addScopeToAPI(String apiID, ScopeResourceIndex index) {

    // The list is created on the first scope for an API; nothing checks for duplicates, so adding
    // the same index twice stores it twice.
    if (scopeResourceIndex.get(apiID) == null)
      scopeResourceIndex.put(apiID, new ArrayList<>());

    List<ScopeResourceIndex> list = scopeResourceIndex.get(apiID);
    list.add(index);

  }

  public void clearScopesForAPI(String apiID) {

    scopeResourceIndex.remove(apiID);

  }

  @Override
  public List<IPolicyHolder> getTreeForPolicyAction(String policyActionID,
      String apiID) {
    List<IPolicyHolder> policyHolderList = null;

    // Two-level lookup: a missing policy action or a missing API under it both end in an immutable
    // empty list.
    if (policyHoldersTreeMap.get(policyActionID) != null)
      policyHolderList = policyHoldersTreeMap.get(policyActionID).get(apiID);

    if (policyHolderList == null) {
      policyHolderList = Collections.emptyList();
    }

    return policyHolderList;
  }

  @Override
  public void addToTreeForPolicyAction(String policyActionID, String apiID,
      IPolicyHolder policyHolder) {
    Map<String, List<IPolicyHolder>> apiPolicyHoldersMap =
        policyHoldersTreeMap.computeIfAbsent(policyActionID, k -> new HashMap<>());

    // Holders are appended, so the same holder added twice appears twice.
    List<IPolicyHolder> policyHolders =
        apiPolicyHoldersMap.computeIfAbsent(apiID, k -> new ArrayList<>());

    policyHolders.add(policyHolder);
  }

  @Override
  public void cleanTreeForApi(String apiID) {
    // First removes the API from every policy action's map, then drops policy actions whose map
    // became empty: an action used only by API A disappears after cleanTreeForApi("A"), while one
    // used by A and B keeps B.
    policyHoldersTreeMap.entrySet().forEach(entry -> {
      entry.getValue().remove(apiID);
    });
    policyHoldersTreeMap.entrySet().removeIf(entry -> {
      return entry.getValue().isEmpty();
    });

  }

}
