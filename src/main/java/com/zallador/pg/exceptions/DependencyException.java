/*
 * Effective policy exception that names a policy action, its template and the dependent actions it
 * lacks, so a caller can report each missing dependency.
 */
package com.zallador.pg.exceptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A policy action lacks the policy actions it depends on.
 */
public class DependencyException extends EffectivePolicyException {

    private static final long serialVersionUID = 1L;

    private final String templateId;

    private final String policyActionId;

    private final List<String> missingDependentActions;

    public DependencyException(String message, String templateId, String policyActionId,
            List<String> missingDependentActions) {
        super(message);
        this.templateId = templateId;
        this.policyActionId = policyActionId;
        // The list is copied, and null becomes empty, so later changes to the caller's list do not
        // show here and getMissingDependentActions never returns null.
        this.missingDependentActions = missingDependentActions == null ? new ArrayList<>()
                : new ArrayList<>(missingDependentActions);
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getPolicyActionId() {
        return policyActionId;
    }

    public List<String> getMissingDependentActions() {
        return missingDependentActions;
    }
}
