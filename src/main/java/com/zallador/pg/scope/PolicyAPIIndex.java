package com.zallador.pg.scope;

import java.util.ArrayList;
import java.util.List;

/**
 * The APIs that enforce a policy: the reverse of {@link APIPolicyIndex}.
 */
public class PolicyAPIIndex {

    private final String policyId;
    private final List<String> references = new ArrayList<>();

    public PolicyAPIIndex(String policyId) {
        this.policyId = policyId;
    }

    public String getPolicyId() {
        return policyId;
    }

    /**
     * @return the live list of the ids of the APIs that enforce the policy.
     */
    public List<String> getReferences() {
        return references;
    }

    /**
     * Records an API that enforces the policy, once.
     */
    public void addReference(String apiId) {
        if (apiId != null && !references.contains(apiId)) {
            references.add(apiId);
        }
    }
}
