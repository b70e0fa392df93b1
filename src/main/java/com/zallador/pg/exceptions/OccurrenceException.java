/*
 * Effective-policy error raised when a policy action occurs more often than its template allows.
 * Besides the message, it records the template id, the policy action id, the allowed occurrence
 * and a stage-specific flag. All four are final, fixed in the constructor and only read through
 * getters.
 */
package com.zallador.pg.exceptions;

import com.zallador.apigateway.api.model.policy.template.PolicyActionOccurrence;

/**
 * A policy action occurs more often than its template allows.
 */
public class OccurrenceException extends EffectivePolicyException {

    private static final long serialVersionUID = 1L;

    private final String templateId;

    private final String policyActionId;

    private final PolicyActionOccurrence occurrence;

    /**
     * Only stored and returned by isStageSpecific; nothing in this class reads it.
     */
    private final boolean stageSpecific;

    public OccurrenceException(String message, String templateId, String policyActionId,
            PolicyActionOccurrence occurrence, boolean stageSpecific) {
        super(message);
        this.templateId = templateId;
        this.policyActionId = policyActionId;
        this.occurrence = occurrence;
        this.stageSpecific = stageSpecific;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getPolicyActionId() {
        return policyActionId;
    }

    public PolicyActionOccurrence getOccurrence() {
        return occurrence;
    }

    public boolean isStageSpecific() {
        return stageSpecific;
    }
}
