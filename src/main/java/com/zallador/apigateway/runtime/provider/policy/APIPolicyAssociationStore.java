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

/**
 * It is implementation of the IAPIPolicyAssociationStore interface.
 * 
 * This class is used to keep the state of the Policy Action with API structure
 * for effective policy resolution and Scope and policy association.
 */

public class APIPolicyAssociationStore implements IAPIPolicyAssociationStore {
	/**
	 * Stores the tree map with role and resource restrictions and policy
	 * actions for API as key.
	 */
	private Map<String, Map<String, List<PolicyAction>>> policyActionsTreeMap;

	/**
	 * Map to store the list of policy holder objects for a policy action. and
	 * apiid is a key for this Map.
	 */
	private Map<String, Map<String, List<IPolicyHolder>>> policyHoldersTreeMap;

	/**
	 * Store the list of query parameter and environment based policy action
	 * applied for an API.
	 */
	private Map<String, APIPolicyIndex> apiPolicyIndex;

	/**
	 * Keyed by policy ID, the reverse direction of apiPolicyIndex.
	 */
	private Map<String, PolicyAPIIndex> policyApiIndex;

	/**
	 * Keyed by API ID; each API keeps the scope indexes added to it, in insertion order.
	 */
	private Map<String, List<ScopeResourceIndex>> scopeResourceIndex;

	public APIPolicyAssociationStore() {
		policyActionsTreeMap = new HashMap<>();
		policyHoldersTreeMap = new HashMap<>();
		apiPolicyIndex = new HashMap<>();
		policyApiIndex = new HashMap<>();
		scopeResourceIndex = new HashMap<>();
	}

	/**
	 * An unknown API gets an immutable empty map, so callers must not add to the result. A known
	 * API gets the live stored map.
	 */
	@Override
	public Map<String, List<PolicyAction>> getTreeForAPI(String api) {
		Map<String, List<PolicyAction>> result = policyActionsTreeMap.get(api);
		if (result == null)
			result = Collections.emptyMap();

		return result;
	}

	public void removeTreeForAPI(String apiID) {
		policyActionsTreeMap.remove(apiID);
	}

	@Override
	public void addToTreeForAPI(String apiID, String resource,
			List<PolicyAction> enforcements) {
		// The per-API map is created on first use. Putting the same resource again replaces its
		// earlier enforcement list.
		Map<String, List<PolicyAction>> resourceLevelEnforcements = policyActionsTreeMap
				.computeIfAbsent(apiID, k -> new HashMap<>());
		resourceLevelEnforcements.put(resource, enforcements);
	}

	public APIPolicyIndex getAPIPolicyIndex(String apiID) {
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

	/**
	 * An unknown API gets a new list that is not stored, so adding to it does not register a
	 * scope. Use addScopeToAPI for that.
	 */
	@Override
	public List<ScopeResourceIndex> getScopesForAPI(String apiID) {
		if (scopeResourceIndex.get(apiID) != null) {
			return scopeResourceIndex.get(apiID);
		} else {
			return new ArrayList<>();
		}
	}

	@Override
	public void addScopeToAPI(String apiID, ScopeResourceIndex index) {
		// Duplicates are not checked. Adding the same index twice lists it twice.
		if (scopeResourceIndex.get(apiID) == null) {
			scopeResourceIndex.put(apiID, new ArrayList<>());
		}
		List<ScopeResourceIndex> list = scopeResourceIndex.get(apiID);
		list.add(index);
	}

	public void clearScopesForAPI(String apiID) {
		scopeResourceIndex.remove(apiID);
	}

	/**
	 * The holder tree is keyed by policy action ID first and then by API ID. A missing entry at
	 * either level gives an immutable empty list.
	 */
	@Override
	public List<IPolicyHolder> getTreeForPolicyAction(String policyActionID,
			String apiID) {
		List<IPolicyHolder> policyHolderList = null;
		if (policyHoldersTreeMap.get(policyActionID) != null) {
			policyHolderList = policyHoldersTreeMap.get(policyActionID).get(
					apiID);
		}
		if (policyHolderList == null)
			policyHolderList = Collections.emptyList();

		return policyHolderList;
	}

	@Override
	public void addToTreeForPolicyAction(String policyActionID, String apiID,
			IPolicyHolder policyHolder) {
		Map<String, List<IPolicyHolder>> apiPolicyHoldersMap = policyHoldersTreeMap
				.computeIfAbsent(policyActionID, k -> new HashMap<>());
		List<IPolicyHolder> policyHolders = apiPolicyHoldersMap.computeIfAbsent(
				apiID, k -> new ArrayList<>());
		// Holders are appended without a duplicate check.
		policyHolders.add(policyHolder);

	}

	@Override
	public void cleanTreeForApi(String apiID) {
		// Drops the API under every policy action. Policy actions left with no APIs are then
		// removed, so no empty entries stay behind.
		policyHoldersTreeMap.entrySet().forEach(entry -> {
			@SuppressWarnings("unused")
			List list = entry.getValue().remove(apiID);
		});
		policyHoldersTreeMap.entrySet().removeIf(entry -> entry.getValue().isEmpty());
	}

}
