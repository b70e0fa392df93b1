package com.zallador.pg.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the policy migration mapping: the xpath of an old policy definition, the
 * template that turns it into policy action JSON, and the policy action template keys it
 * migrates to. A template may give an array of policy actions instead of one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PolicyMigrationTemplate implements Serializable {
    private static final long serialVersionUID = 1L;

    private String xpath;

    private String templateName;

    private boolean responseArrayOfJSON;

    private List<String> templateKeys = new ArrayList<>();

    public String getXpath() {
        return xpath;
    }

    public void setXpath(String xpath) {
        this.xpath = xpath;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public boolean isResponseArrayOfJSON() {
        return responseArrayOfJSON;
    }

    public void setResponseArrayOfJSON(boolean responseArrayOfJSON) {
        this.responseArrayOfJSON = responseArrayOfJSON;
    }

    public List<String> getTemplateKeys() {
        return templateKeys;
    }

    public void setTemplateKeys(List<String> templateKeys) {
        this.templateKeys = templateKeys == null ? new ArrayList<>() : templateKeys;
    }

    @Override
    public String toString() {
        return "PolicyMigrationTemplate[xpath=" + xpath + ", templateName=" + templateName + ", templateKeys=" + templateKeys + "]";
    }
}
