package com.zallador.apigateway.api.model.policy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains collection of stage enforcements of the parent policy against a specific stage
 *
 */
public class StageEnforcements implements Serializable {

    private static final long serialVersionUID = 1L;
    private String stageKey;
    private List<PolicyAction> policyActions;

    public StageEnforcements(final String stageKey) {
        super();
        this.stageKey = stageKey;
    }

    /**
     * Leaves stageKey and policyActions null until set.
     */
    public StageEnforcements() {
        super();
    }

    /**
     * @return the policy enforcements
     */
    public List<PolicyAction> getPolicyActions() {
        // Lazily creates the list, so callers can add to the result directly. Passing null to
        // setPolicyActions restores this lazy creation.
        if (this.policyActions == null) {
            this.policyActions = new ArrayList<>();
        }
        return this.policyActions;
    }

    /**
     * @param policyActions
     *            the policy enforcements to set
     */
    public void setPolicyActions(final List<PolicyAction> policyActions) {
        this.policyActions = policyActions;
    }

    /**
     * @return the stageKey
     */
    public String getStageKey() {
        return this.stageKey;
    }

    /**
     * @param stageKey
     *            the stageKey to set
     */
    public void setStageKey(final String stageKey) {
        this.stageKey = stageKey;
    }

}
