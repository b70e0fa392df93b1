package com.zallador.pg.mediators;

import org.apache.synapse.mediators.AbstractMediator;

/**
 * A mediator that names the kind of policy it enforces, and remembers the template key of the policy
 * action it was created from.
 */
public abstract class NamedAbstractMediator extends AbstractMediator {

    private String templateKey;

    /**
     * @return the kind of the mediator, e.g. "InvokeESBMediator"
     */
    public abstract String getIdentifierType();

    public String getTemplateKey() {
        return templateKey;
    }

    public void setTemplateKey(String templateKey) {
        this.templateKey = templateKey;
    }

    @Override
    public String toString() {
        return getIdentifierType() + (templateKey == null ? "" : "[" + templateKey + "]");
    }
}
