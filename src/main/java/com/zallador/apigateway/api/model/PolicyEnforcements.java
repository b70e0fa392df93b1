package com.zallador.apigateway.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PolicyEnforcements implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The enforcements of one policy stage (e.g. "IAM", "LMT", "threatProtection").
     */
    private String stageKey;
    private List<Enforcement> enforcements;

    public PolicyEnforcements() {
    }

    public PolicyEnforcements(String stageKey) {
        this.stageKey = stageKey;
    }

    public String getStageKey() {
        return stageKey;
    }

    public void setStageKey(String stageKey) {
        this.stageKey = stageKey;
    }

    /**
     * Never null: a missing (or cleared) list is created empty, so callers can add to it at once.
     */
    public List<Enforcement> getEnforcements() {
        if (enforcements == null) {
            enforcements = new ArrayList<>();
        }
        return enforcements;
    }

    public void setEnforcements(List<Enforcement> enforcements) {
        this.enforcements = enforcements;
    }
}
