package com.zallador.pg.pgmen.cache;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.ScopedEventPolicyInfo;
import com.zallador.pg.pgmen.policy.BaseIntervalManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The control cache of the policy engine: the registered policies, by name, type and scope key,
 * and the engine's current interval.
 */
public class RuntimePolicyCache {

    private final Map<String, IPolicyInfo> policies = new ConcurrentHashMap<>();

    public int getCurrentInterval() {
        return BaseIntervalManager.inst().getCurrentInterval();
    }

    /**
     * The scope key a policy is registered under: its scope key when it is bound to part of an
     * API, otherwise its API id.
     */
    public static String scopeKeyOf(IPolicyInfo info) {
        if (info instanceof ScopedEventPolicyInfo && ((ScopedEventPolicyInfo) info).getScopeKey() != null) {
            return ((ScopedEventPolicyInfo) info).getScopeKey();
        }
        return info.getApiId();
    }

    public IPolicyInfo getPolicyInfo(String name, PolicyType type, String scopeKey) {
        return policies.get(key(name, type, scopeKey));
    }

    public void putPolicy(IPolicyInfo info) {
        policies.put(key(info.getName(), info.getPolicyType(), scopeKeyOf(info)), info);
    }

    /**
     * Replaces the registered policy of the same name, type and scope key.
     */
    public void updatePolicy(IPolicyInfo info) {
        putPolicy(info);
    }

    public IPolicyInfo removePolicy(IPolicyInfo info) {
        return info == null ? null : policies.remove(key(info.getName(), info.getPolicyType(), scopeKeyOf(info)));
    }

    public List<IPolicyInfo> getPolicies() {
        return new ArrayList<>(policies.values());
    }

    private static String key(String name, PolicyType type, String scopeKey) {
        return type + "|" + name + "|" + scopeKey;
    }
}
