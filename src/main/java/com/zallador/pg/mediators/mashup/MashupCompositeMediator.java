package com.zallador.pg.mediators.mashup;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractListMediator;

/**
 * One step of a mashup: the policies of the step (the call of a participating API and the
 * processing of its result) run in order; the first that stops the message ends the step and the
 * mashup.
 */
public class MashupCompositeMediator extends AbstractListMediator {

    private String stepName;

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    @Override
    public boolean mediate(MessageContext synCtx) {
        Object previous = synCtx.getProperty(MashupSendMediator.CURRENT_STEP);
        synCtx.setProperty(MashupSendMediator.CURRENT_STEP, stepName);
        try {
            return super.mediate(synCtx);
        } finally {
            synCtx.setProperty(MashupSendMediator.CURRENT_STEP, previous);
        }
    }
}
