package com.zallador.pg.policy.association;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.scope.APIPolicyIndex;
import com.zallador.pg.scope.PolicyAPIIndex;
import com.zallador.pg.service.IAPIPolicyAssociationStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Keeps the two-way index between APIs and the policies that apply to them in the association
 * store. Policies an API no longer uses are handed to the caller's callback.
 */
public class PolicyActionAssociationManager {

    /**
     * Builds the API's policy index with the handler of its type and records it. Each policy of
     * the old index that is not in the new one loses the API as a reference and is passed to the
     * callback. Nothing happens without a handler.
     */
    public void createAPIAssociation(GatewayAPI api, IAPIPolicyHandler<?> policyHandler,
            IPolicyDependencyEvaluator evaluator, Consumer<String> removedPolicyCallback) throws Exception {
        if (api == null || policyHandler == null) {
            return;
        }
        String apiId = api.getId();
        IAPIPolicyAssociationStore store = getStore();
        APIPolicyIndex newIndex = policyHandler.createPolicyIndex(api, evaluator);
        APIPolicyIndex oldIndex = store.getAPIPolicyIndex(apiId);
        List<String> newPolicies = newIndex == null ? Collections.emptyList() : newIndex.getAllPolicies();
        if (newIndex != null) {
            store.addAPIPolicyIndex(apiId, newIndex);
        } else if (oldIndex != null) {
            store.removeAPIPolicyIndexForAPI(apiId);
        }
        for (String policyId : newPolicies) {
            PolicyAPIIndex policyIndex = store.getPolicyAPIIndex(policyId);
            if (policyIndex == null) {
                policyIndex = new PolicyAPIIndex(policyId);
                store.addPolicyAPIIndex(policyId, policyIndex);
            }
            policyIndex.addReference(apiId);
        }
        if (oldIndex != null) {
            for (String policyId : new ArrayList<>(oldIndex.getAllPolicies())) {
                if (!newPolicies.contains(policyId)) {
                    removeReference(store, policyId, apiId);
                    notify(removedPolicyCallback, policyId);
                }
            }
        }
    }

    /**
     * Drops the API's policy index. Each of its policies loses the API as a reference and is
     * passed to the callback.
     */
    public void removeAPIAssociation(GatewayAPI api, Consumer<String> removedPolicyCallback) {
        if (api == null) {
            return;
        }
        String apiId = api.getId();
        IAPIPolicyAssociationStore store = getStore();
        APIPolicyIndex oldIndex = store.getAPIPolicyIndex(apiId);
        if (oldIndex == null) {
            return;
        }
        for (String policyId : new ArrayList<>(oldIndex.getAllPolicies())) {
            removeReference(store, policyId, apiId);
            notify(removedPolicyCallback, policyId);
        }
        store.removeAPIPolicyIndexForAPI(apiId);
    }

    private void removeReference(IAPIPolicyAssociationStore store, String policyId, String apiId) {
        PolicyAPIIndex policyIndex = store.getPolicyAPIIndex(policyId);
        if (policyIndex != null) {
            policyIndex.getReferences().remove(apiId);
            if (policyIndex.getReferences().isEmpty()) {
                store.removePolicyAPIIndex(policyId);
            }
        }
    }

    private void notify(Consumer<String> callback, String policyId) {
        if (callback != null) {
            callback.accept(policyId);
        }
    }

    private IAPIPolicyAssociationStore getStore() {
        return (IAPIPolicyAssociationStore) ConfigProvider.getInstance().getBeanProvider().getBean("apiPolicyAssociationStore");
    }
}
