package com.zallador.pg.logging;

/**
 * Per-thread logging state of a request: the stage and the policy being run, so that what is
 * logged and traced can be attributed to them.
 */
public class LoggerState {

    private String stageKey;

    private String policyTemplateKey;

    public String getStageKey() {
        return stageKey;
    }

    public void setStageKey(String stageKey) {
        this.stageKey = stageKey;
    }

    public String getPolicyTemplateKey() {
        return policyTemplateKey;
    }

    public void setPolicyTemplateKey(String policyTemplateKey) {
        this.policyTemplateKey = policyTemplateKey;
    }
}
