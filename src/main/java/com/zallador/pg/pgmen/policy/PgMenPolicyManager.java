package com.zallador.pg.pgmen.policy;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.cache.BaseCacheManager;
import com.zallador.pg.pgmen.cache.RuntimePolicyCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the policies registered with the policy engine.
 */
public class PgMenPolicyManager {

    private static final PgMenPolicyManager INSTANCE = new PgMenPolicyManager();

    protected PgMenPolicyManager() {
    }

    public static PgMenPolicyManager inst() {
        return INSTANCE;
    }

    /**
     * The policies registered for the API (or package) id, directly or as their scope key.
     */
    public List<IPolicyInfo> getPolicies(String id) {
        List<IPolicyInfo> result = new ArrayList<>();
        if (id == null) {
            return result;
        }
        for (IPolicyInfo info : BaseCacheManager.inst().getControlCache().getPolicies()) {
            if (id.equals(info.getApiId()) || id.equals(RuntimePolicyCache.scopeKeyOf(info))) {
                result.add(info);
            }
        }
        return result;
    }
}
