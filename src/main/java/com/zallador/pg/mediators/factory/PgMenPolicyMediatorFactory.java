/*
 * Builds the mediator for an sla or monitor element. createSpecificMediator first reads the rules,
 * the alert and the rejection code through the helper methods. It then chooses the policy info
 * class from the element's own name, sets the interval from the policy action, and turns the alert
 * interval into a Schedule counted in ticks. The resulting ScheduledPolicyInfo goes into a
 * PgMenPolicyMediator, which is wrapped in a throttle only when a rejection code was found. The
 * static counter is shared by every instance and thread.
 */
package com.zallador.pg.mediators.factory;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.AbstractMediatorFactory;
import org.apache.synapse.config.xml.XMLConfigConstants;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.mediators.PgMenPolicyMediator;
import com.zallador.pg.mediators.ThrottleMediator;
import com.zallador.pg.pgmen.EventPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.config.BaseConfigManager;
import com.zallador.pg.pgmen.policy.config.AlertConfig;
import com.zallador.pg.pgmen.policy.config.AlertFrequencyType;
import com.zallador.pg.pgmen.policy.config.MonitorPolicyInfo;
import com.zallador.pg.pgmen.policy.config.OperatorType;
import com.zallador.pg.pgmen.policy.config.PolicyRuleConfig;
import com.zallador.pg.pgmen.policy.config.PolicyRulesConfig;
import com.zallador.pg.pgmen.policy.config.ReadingType;
import com.zallador.pg.pgmen.policy.config.ScheduledPolicyInfo;
import com.zallador.pg.pgmen.policy.config.SlaPolicyInfo;
import com.zallador.pg.policy.ConvertorHelper;

/**
 * Creates the mediator of a monitoring or limiting policy action from its configuration, the
 * &lt;sla name&gt; element (for the listed consumers: &lt;consumers&gt;&lt;name&gt;) or the &lt;monitor name&gt;
 * element (for any consumer), each with &lt;rules&gt;&lt;rule reading operator value/&gt;, an optional
 * &lt;alert interval frequency alertMessage/&gt; (interval in minutes) and, for a throttle, &lt;enforcement&gt;&lt;rejection
 * code/&gt;. The policy info is an {@link SlaPolicyInfo} or a {@link MonitorPolicyInfo} named
 * "&lt;name&gt;-&lt;number&gt;", evaluated every alert interval; with an enforcement the {@link PgMenPolicyMediator}
 * is the first child of a {@link ThrottleMediator}. The interval and its unit as the action gives them are read
 * from the policy action passed under "PolicyAction". One factory serves both elements
 * ({@link SynapseMediatorProvider} registers it for each).
 */
public class PgMenPolicyMediatorFactory extends AbstractMediatorFactory {

    private static final String NS = XMLConfigConstants.SYNAPSE_NAMESPACE;

    public static final QName SLA_Q = new QName(NS, "sla");

    public static final QName MONITOR_Q = new QName(NS, "monitor");

    public static final QName RULES_Q = new QName(NS, "rules");

    public static final QName RULE_Q = new QName(NS, "rule");

    public static final QName ALERT_Q = new QName(NS, "alert");

    public static final QName CONSUMERS_Q = new QName(NS, "consumers");

    public static final QName NAME_Q = new QName(NS, "name");

    public static final QName ENFORCEMENT_Q = new QName(NS, "enforcement");

    public static final QName REJECTION_Q = new QName(NS, "rejection");

    /**
     * Numbers the policy infos, so that two actions of one name are registered apart.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    @Override
    protected Mediator createSpecificMediator(OMElement elem, Properties properties) {
        // For example, an element named "latency" that is the third policy info numbered gives
        // "latency-3"; without a name attribute it gives "null-3".
        String name = elem.getAttributeValue(new QName("name")) + "-" + SEQUENCE.incrementAndGet();
        EventPolicyInfo info;
        // The helpers run before the kind is chosen, so sla and monitor get the same rules, alert
        // and rejection code.
        PolicyRulesConfig rules = rules(elem.getFirstChildWithName(RULES_Q));
        AlertConfig alert = alert(elem.getFirstChildWithName(ALERT_Q));
        String rejectionCode = rejectionCode(elem.getFirstChildWithName(ENFORCEMENT_Q));
        // Any element other than sla, monitor included, becomes a MonitorPolicyInfo; consumers are
        // read only for sla.
        if (SLA_Q.equals(elem.getQName())) {
            SlaPolicyInfo sla = new SlaPolicyInfo(name, PolicyType.SlaAlert);
            sla.setRules(rules);
            sla.setAlertConfig(alert);
            sla.setRejectionCode(rejectionCode);
            OMElement consumers = elem.getFirstChildWithName(CONSUMERS_Q);
            if (consumers != null) {
                Iterator<?> names = consumers.getChildrenWithName(NAME_Q);
                while (names.hasNext()) {
                    // Consumer names are trimmed; duplicates are added as they are written.
                    sla.getConsumers().add(((OMElement) names.next()).getText().trim());
                }
            }
            info = sla;
        } else {
            MonitorPolicyInfo monitor = new MonitorPolicyInfo(name, PolicyType.MonitorAlert);
            monitor.setRules(rules);
            monitor.setAlertConfig(alert);
            monitor.setRejectionCode(rejectionCode);
            info = monitor;
        }
        // Without properties, or without a PolicyAction under "PolicyAction", the interval unit
        // and actual interval stay unset. Only the first value of each parameter is used.
        Object action = properties == null ? null : properties.get("PolicyAction");
        if (action instanceof PolicyAction) {
            info.setIntervalUnit(first(ConvertorHelper.getPolicyParameterValue("alertIntervalUnit",
                    ((PolicyAction) action).getParameters())));
            String interval = first(ConvertorHelper.getPolicyParameterValue("alertInterval", ((PolicyAction) action).getParameters()));
            // A missing alertInterval gives 0; a value that is not an integer makes parseInt throw
            // NumberFormatException.
            info.setActualInterval(interval == null ? 0 : Integer.parseInt(interval.trim()));
        }
        Schedule schedule = null;
        // With an interval of zero or less, including the default when there is no alert element
        // or interval attribute, the schedule stays null.
        if (alert.getInterval() > 0) {
            // The tick interval is used as seconds and is raised to at least 1 to avoid dividing
            // by zero. For example, a 5-minute alert with 30-second ticks gives 5*60/30 = 10
            // ticks, while a 1-minute alert with 120-second ticks gives 0 and is raised to 1.
            int tickSeconds = Math.max(1, BaseConfigManager.getConfigurationBean().getTickInterval());
            schedule = new Schedule(Math.max(1, alert.getInterval() * 60 / tickSeconds));
        }

        PgMenPolicyMediator policyMediator = new PgMenPolicyMediator();
        processAuditStatus(policyMediator, elem);
        policyMediator.addPolicyInfo(new ScheduledPolicyInfo(info, schedule));
        // A throttle is built only when an enforcement element holds a rejection with a code
        // attribute; an enforcement without one returns the plain policy mediator.
        if (rejectionCode == null) {
            return policyMediator;
        }
        ThrottleMediator throttle = new ThrottleMediator();
        throttle.addChild(policyMediator);
        return throttle;
    }

    private static PolicyRulesConfig rules(OMElement rulesElement) {
        PolicyRulesConfig rules = new PolicyRulesConfig();
        if (rulesElement != null) {
            Iterator<?> ruleElements = rulesElement.getChildrenWithName(RULE_Q);
            while (ruleElements.hasNext()) {
                OMElement ruleElement = (OMElement) ruleElements.next();
                PolicyRuleConfig rule = new PolicyRuleConfig();
                // A rule without a reading attribute throws NullPointerException, and an unknown
                // name makes valueOf throw IllegalArgumentException. Upper-casing with
                // Locale.ENGLISH keeps the lookup independent of the default locale.
                rule.setReading(ReadingType.valueOf(ruleElement.getAttributeValue(new QName("reading")).toUpperCase(Locale.ENGLISH)));
                String operator = ruleElement.getAttributeValue(new QName("operator"));
                // A missing or empty operator leaves the rule's operator unset.
                if (operator != null && !operator.isEmpty()) {
                    rule.setOperator(OperatorType.valueOf(operator.toUpperCase(Locale.ENGLISH)));
                }
                // The threshold is kept as text and may be null.
                rule.setValue(ruleElement.getAttributeValue(new QName("value")));
                rules.addRule(rule);
            }
        }
        return rules;
    }

    /**
     * The alert settings; without an alert element an alert of no interval, raised once.
     */
    private static AlertConfig alert(OMElement alertElement) {
        AlertConfig alert = new AlertConfig();
        alert.setFrequency(AlertFrequencyType.ONCE);
        if (alertElement != null) {
            alert.setAlertMessage(alertElement.getAttributeValue(new QName("alertMessage")));
            String interval = alertElement.getAttributeValue(new QName("interval"));
            if (interval != null && !interval.isEmpty()) {
                // The interval is trimmed before parsing; a value that is not an integer throws
                // NumberFormatException.
                alert.setInterval(Integer.parseInt(interval.trim()));
            }
            // Unless frequency is "once" in any case, the alert fires every time, so an alert
            // element with no frequency attribute differs from having no alert element at all.
            if (!"once".equalsIgnoreCase(alertElement.getAttributeValue(new QName("frequency")))) {
                alert.setFrequency(AlertFrequencyType.EVERY_TIME);
            }
        }
        return alert;
    }

    /**
     * Null when there is no enforcement element, no rejection element in it, or no code attribute.
     */
    private static String rejectionCode(OMElement enforcement) {
        OMElement rejection = enforcement == null ? null : enforcement.getFirstChildWithName(REJECTION_Q);
        return rejection == null ? null : rejection.getAttributeValue(new QName("code"));
    }

    private static String first(List<String> values) {
        // Null for a null or empty list; otherwise the first value.
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * Only sla is reported here; monitor reaches this class because SynapseMediatorProvider also
     * maps MONITOR_Q to it.
     */
    @Override
    public QName getTagQName() {
        return SLA_Q;
    }
}
