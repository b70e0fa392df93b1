/*
 * Builds an EnforcementActionsMediator from an enforcement-actions element, setting its anonymous
 * flag and turning each expression into a list of Rule objects, one per params element. The lists
 * are added in document order, so the mediator sees the alternatives in the order they were
 * written. SynapseMediatorProvider maps enforcement-actions to this class.
 */
package com.zallador.pg.mediators.factory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.AbstractMediatorFactory;
import org.apache.synapse.config.xml.XMLConfigConstants;

import com.zallador.pg.mediators.enforce.EnforcementActionsMediator;

/**
 * Creates the mediator of the "identify and authorize" policy from its configuration:
 * &lt;enforcement-actions allow-anon&gt;&lt;expressions&gt;&lt;expression&gt;&lt;params identify type/&gt;...
 * (one expression per alternative, one params element per identification rule of it).
 */
public class EnforcementActionsMediatorFactory extends AbstractMediatorFactory {

    private static final String NS = XMLConfigConstants.SYNAPSE_NAMESPACE;

    public static final QName ENFORCEMENT_ACTIONS_Q = new QName(NS, "enforcement-actions");

    public static final QName EXPRESSIONS_Q = new QName(NS, "expressions");

    public static final QName EXPRESSION_Q = new QName(NS, "expression");

    public static final QName PARAMS_Q = new QName(NS, "params");

    @Override
    protected Mediator createSpecificMediator(OMElement elem, Properties properties) {
        EnforcementActionsMediator mediator = new EnforcementActionsMediator();
        processAuditStatus(mediator, elem);
        // Only "true" in any case allows anonymous callers; a missing attribute or any other text
        // gives false.
        mediator.setAllowAnonymous("true".equalsIgnoreCase(elem.getAttributeValue(new QName("allow-anon"))));
        OMElement expressions = elem.getFirstChildWithName(EXPRESSIONS_Q);
        if (expressions != null) {
            Iterator<?> expressionElements = expressions.getChildrenWithName(EXPRESSION_Q);
            while (expressionElements.hasNext()) {
                // Each expression gets a fresh list, so the rules of one alternative never mix
                // with those of another. An expression with no params still adds an empty list.
                List<EnforcementActionsMediator.Rule> rules = new ArrayList<>();
                Iterator<?> params = ((OMElement) expressionElements.next()).getChildrenWithName(PARAMS_Q);
                while (params.hasNext()) {
                    OMElement param = (OMElement) params.next();
                    // Rule takes the type first and the identify value second; either is null when
                    // its attribute is absent.
                    rules.add(new EnforcementActionsMediator.Rule(param.getAttributeValue(new QName("type")),
                            param.getAttributeValue(new QName("identify"))));
                }
                // Adds the alternative through getExpressions(), after all of its params have been
                // read.
                mediator.getExpressions().add(rules);
            }
        }
        return mediator;
    }

    @Override
    public QName getTagQName() {
        return ENFORCEMENT_ACTIONS_Q;
    }
}
