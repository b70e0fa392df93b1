package com.zallador.pg.cache;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * For one consumer type: the throttling policy actions registered for each API.
 */
public class APIThrottlingPolicyActionIndex implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, List<PolicyActionMetaDataIndex>> apiPolicyActions = new ConcurrentHashMap<>();

    /**
     * Returns the live list for the API, creating an empty one when there is none.
     */
    public List<PolicyActionMetaDataIndex> getPolicyActionsForAPIId(String apiId) {
        return apiPolicyActions.computeIfAbsent(apiId, k -> new CopyOnWriteArrayList<>());
    }

    public void removeAPIFromCache(String apiId) {
        apiPolicyActions.remove(apiId);
    }
}
