/*
 * Enum pairing each migration sequence name with the stage sequence it runs in: inSequence,
 * outSequence and faultSequence map to themselves, while monitorPolicies and policy both map to
 * inSequence.
 */
package com.zallador.apigateway.api.model.policy.template;

import java.util.Arrays;

public enum PolicyMigrationSequenceType {

    inSequence("inSequence", "inSequence"),
    outSequence("outSequence", "outSequence"),
    faultSequence("faultSequence", "faultSequence"),
    monitorPolicies("monitorPolicies", "inSequence"),
    policy("policy", "inSequence");

    private String name;
    private String stageSequence;

    PolicyMigrationSequenceType(String name, String stageSequence) {
        this.name = name;
        this.stageSequence = stageSequence;
    }

    /**
     * Matches names ignoring case, so "OUTSEQUENCE" yields outSequence; an unknown or null name
     * returns null.
     */
    public static PolicyMigrationSequenceType getSequenceTypeByName(String name) {
        return Arrays.stream(PolicyMigrationSequenceType.values())
                .filter(x -> x.getName().equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }

    public String getName() {
        return name;
    }

    public String getStageSequence() {
        return stageSequence;
    }
}
