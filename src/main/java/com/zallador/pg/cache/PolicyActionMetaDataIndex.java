/*
 * Groups PolicyInfoMetaData by policy action id in a concurrent map of copy-on-write lists, so
 * threads can register and read without outside locking. The lookup and removal guard a null id
 * and report it as absent, which ConcurrentHashMap itself would reject.
 */
package com.zallador.pg.cache;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Policy infos registered for policy actions of one API, by policy action id.
 */
public class PolicyActionMetaDataIndex implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, List<PolicyInfoMetaData>> policyActionInfoMetaDataMap = new ConcurrentHashMap<>();

    /**
     * Returns the live map, not a copy, so caller changes alter the index.
     */
    public Map<String, List<PolicyInfoMetaData>> getPolicyActionInfoMetaDataMap() {
        return policyActionInfoMetaDataMap;
    }

    public boolean containsPolicyActionId(String policyActionId) {
        return policyActionId != null && policyActionInfoMetaDataMap.containsKey(policyActionId);
    }

    public boolean removePolicyActionId(String policyActionId) {
        return policyActionId != null && policyActionInfoMetaDataMap.remove(policyActionId) != null;
    }

    public void associatePolicyInfoPolicyAction(String policyActionId, PolicyInfoMetaData metaData) {
        // computeIfAbsent creates the list atomically, so two first registrations for one id both
        // land in the same list.
        policyActionInfoMetaDataMap.computeIfAbsent(policyActionId, k -> new CopyOnWriteArrayList<>()).add(metaData);
    }
}
