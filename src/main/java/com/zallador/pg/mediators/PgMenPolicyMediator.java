package com.zallador.pg.mediators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.synapse.MessageContext;

import com.zallador.pg.pgmen.policy.config.ScheduledPolicyInfo;

/**
 * The mediator of a monitoring or limiting policy action (SLA, monitor, throttle, quota): it carries
 * the policy infos that are registered with the event engine when the API is deployed. At run time it
 * records on the message which policy infos apply (property {@link #APPLIED_POLICIES}); the engine
 * evaluates them from the events of the invocation.
 */
public class PgMenPolicyMediator extends NamedAbstractMediator {

    public static final String APPLIED_POLICIES = "pg.pgmen.appliedPolicyInfos";

    private List<ScheduledPolicyInfo> policyInfos = new ArrayList<ScheduledPolicyInfo>();

    /**
     * Copies of the policy infos: the callers name each copy after the API or subscription they
     * register it for.
     */
    public List<ScheduledPolicyInfo> getPolicyInfos() {
        List<ScheduledPolicyInfo> copies = new ArrayList<ScheduledPolicyInfo>();
        for (ScheduledPolicyInfo policyInfo : policyInfos) {
            copies.add(SerializationUtils.clone(policyInfo));
        }
        return copies;
    }

    public void setPolicyInfos(List<ScheduledPolicyInfo> policyInfos) {
        this.policyInfos = policyInfos == null ? new ArrayList<ScheduledPolicyInfo>() : policyInfos;
    }

    public void addPolicyInfo(ScheduledPolicyInfo policyInfo) {
        if (policyInfo != null) {
            policyInfos.add(policyInfo);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean mediate(MessageContext synCtx) {
        if (policyInfos.isEmpty()) {
            return true;
        }
        Object applied = synCtx.getProperty(APPLIED_POLICIES);
        List<ScheduledPolicyInfo> list = applied instanceof List ? (List<ScheduledPolicyInfo>) applied
                : new ArrayList<ScheduledPolicyInfo>();
        list.addAll(Collections.unmodifiableList(policyInfos));
        synCtx.setProperty(APPLIED_POLICIES, list);
        return true;
    }

    @Override
    public String getIdentifierType() {
        return "PgMenPolicyMediator";
    }
}
