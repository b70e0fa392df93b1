/*
 * Effective-policy error raised when two policy actions that exclude each other are both present.
 * Besides the message, it keeps the template id, the policy action id and the mutually exclusive
 * template id. All three are final, set once in the constructor and only read back through the
 * getters.
 */
package com.zallador.pg.exceptions;

/**
 * Two policy actions that exclude each other are both present.
 */
public class MutuallyExclusiveException extends EffectivePolicyException {

    private static final long serialVersionUID = 1L;

    private final String templateId;

    private final String policyActionId;

    private final String mutuallyExclusiveTemplateId;

    public MutuallyExclusiveException(String message, String templateId, String policyActionId,
            String mutuallyExclusiveTemplateId) {
        super(message);
        this.templateId = templateId;
        this.policyActionId = policyActionId;
        this.mutuallyExclusiveTemplateId = mutuallyExclusiveTemplateId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getPolicyActionId() {
        return policyActionId;
    }

    public String getMutuallyExclusiveTemplateId() {
        return mutuallyExclusiveTemplateId;
    }
}
