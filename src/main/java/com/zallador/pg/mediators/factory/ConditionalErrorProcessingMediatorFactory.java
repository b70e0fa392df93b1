/*
 * Builds a ConditionalErrorProcessingMediator from a fault-criteria-all element by passing the
 * reason of each fault-message-criteria under makefault to the mediator as a failure message, in
 * document order. SynapseMediatorProvider maps fault-criteria-all to this class, and getTagQName
 * reports the same name to Synapse.
 */
package com.zallador.pg.mediators.factory;

import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.AbstractMediatorFactory;
import org.apache.synapse.config.xml.XMLConfigConstants;

import com.zallador.pg.mediators.ConditionalErrorProcessingMediator;

/**
 * Creates the mediator of the conditional error processing policy from its configuration:
 * &lt;fault-criteria-all&gt;&lt;makefault&gt;&lt;fault-message-criteria&gt;&lt;reason isDefault type value&gt;
 * (one fault-message-criteria per custom failure message, in order; value is the message).
 */
public class ConditionalErrorProcessingMediatorFactory extends AbstractMediatorFactory {

    /**
     * All child elements are looked up in the Synapse configuration namespace, so children written
     * in another namespace are not found; attributes are read with unqualified names.
     */
    private static final String NS = XMLConfigConstants.SYNAPSE_NAMESPACE;

    public static final QName FAULT_CRITERIA_ALL_Q = new QName(NS, "fault-criteria-all");

    public static final QName MAKE_FAULT_Q = new QName(NS, "makefault");

    public static final QName FAULT_MESSAGE_CRITERIA_Q = new QName(NS, "fault-message-criteria");

    public static final QName REASON_Q = new QName(NS, "reason");

    @Override
    protected Mediator createSpecificMediator(OMElement elem, Properties properties) {
        ConditionalErrorProcessingMediator mediator = new ConditionalErrorProcessingMediator();
        // processAuditStatus, inherited from AbstractMediatorFactory, applies the element's audit
        // settings before any child is read.
        processAuditStatus(mediator, elem);
        OMElement makeFault = elem.getFirstChildWithName(MAKE_FAULT_Q);
        // Without a makefault element the mediator gets no failure messages.
        if (makeFault != null) {
            Iterator<?> criteria = makeFault.getChildrenWithName(FAULT_MESSAGE_CRITERIA_Q);
            while (criteria.hasNext()) {
                OMElement reason = ((OMElement) criteria.next()).getFirstChildWithName(REASON_Q);
                // A criteria element with no reason, or a reason with no value attribute, is
                // skipped because the value is the message itself; a missing type attribute is
                // passed on as null.
                if (reason != null && reason.getAttributeValue(new QName("value")) != null) {
                    // isDefault is true only for "true" in any case, so isDefault="yes" or no
                    // attribute at all gives false.
                    mediator.addFailureMessage(reason.getAttributeValue(new QName("type")),
                            reason.getAttributeValue(new QName("value")),
                            Boolean.parseBoolean(reason.getAttributeValue(new QName("isDefault"))));
                }
            }
        }
        return mediator;
    }

    @Override
    public QName getTagQName() {
        return FAULT_CRITERIA_ALL_Q;
    }
}
