package com.zallador.pg.policy;

/**
 * An API, operation or method that carries policy sequences.
 */
public interface IPolicyHolder {

    /**
 * Identifies the holder in the policy caches; it starts with the API id.
 */
String getIdentifier();

    IPolicySequence getTargetInLineInSequence();

    IPolicySequence getTargetInLineOutSequence();

    IPolicySequence getTargetInLineFaultSequence();

    /**
 * The resource the holder stands for. A holder that is not a single resource is identified by
 * its identifier.
 */
default String getResourceID() {
    return getIdentifier();
};

    /**
 * Position of the policy with the given id in the stage of the in-sequence, or -1 when the
 * policy is not there.
 */
default int getOrderForPolicy(String policyId, String stageKey) {
    IPolicySequence sequence = getTargetInLineInSequence();
    if (sequence == null || policyId == null) {
        return -1;
    }
    for (IPolicy policy : sequence.getList()) {
        if (policyId.equals(policy.getId())) {
            return sequence.getPositionForPolicy(policy, stageKey);
        }
    }
    return -1;
};
}
