package com.zallador.pg.mediators;

import java.util.HashSet;
import java.util.Set;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractListMediator;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.runtime.provider.handlers.PolicyInfoRegisterUtil;
import com.zallador.pg.exceptions.PolicyViolationException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.mediators.enforce.EnforcementActionsMediator;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.ScopedEventPolicyInfo;
import com.zallador.pg.pgmen.cache.BaseCacheManager;
import com.zallador.pg.pgmen.cache.RuntimePolicyCache;
import com.zallador.pg.pgmen.collectors.MacEntry;
import com.zallador.pg.pgmen.policy.ConsumerType;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.policy.config.OperatorType;
import com.zallador.pg.pgmen.policy.config.PolicyRuleConfig;
import com.zallador.pg.pgmen.policy.config.ReadingType;
import com.zallador.pg.pgmen.policy.config.SlaPolicyInfo;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.IPackageRuntimeManager;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.MessageContextUtils;

/**
 * Wraps the mediators that enforce a throttling policy; the first child is the policy mediator
 * ({@link PgMenPolicyMediator}). The children run in order and the first one that stops the message
 * ends the mediation. Then the request is counted against the hard limits registered with the policy
 * engine for the API (its own policy's limits, registered scoped; one of a resource or method counts
 * only the requests of that resource or method) or for a package of it (the subscriptions' plans):
 * those with a rejection code, for the application identified on the message (an SLA lists it as a
 * consumer or is for all consumers; a monitor applies to any). A limit whose request count rule is
 * met in the current interval rejects the request with its rejection code. A request is counted
 * once, however many throttling actions the API has.
 */
public class ThrottleMediator extends AbstractListMediator {

    public static final String EVALUATED = "pg.throttle.evaluated";

    @Override
    public boolean mediate(MessageContext synCtx) {
        if (!super.mediate(synCtx)) {
            return false;
        }
        if (synCtx.getProperty(EVALUATED) != null) {
            return true;
        }
        synCtx.setProperty(EVALUATED, Boolean.TRUE);
        Service service = MessageContextUtils.getService(synCtx);
        if (service == null) {
            return true;
        }
        Object identified = synCtx.getProperty(EnforcementActionsMediator.IDENTIFIED_APPLICATION);
        String applicationId = identified instanceof Application ? ((Application) identified).getApplicationID() : null;
        Set<String> keys = new HashSet<>();
        keys.add(service.getApiId());
        IPackageRuntimeManager packages = BeanConfigUtil.getInstance().getBean("packageDeploymentManager");
        keys.addAll(packages.getPackages(service.getApiId()));
        BaseCacheManager caches = BaseCacheManager.inst();
        for (IPolicyInfo info : caches.getControlCache().getPolicies()) {
            // The API's own limits are registered scoped: the wrapped policy holds their rules and consumers.
            IPolicyInfo limit = info instanceof ScopedEventPolicyInfo ? ((ScopedEventPolicyInfo) info).getWrappedPolicyInfo() : info;
            if (!keys.contains(info.getApiId()) || !(limit instanceof ConditionalPolicyInfo)
                    || ((ConditionalPolicyInfo) limit).getRejectionCode() == null
                    || limit instanceof SlaPolicyInfo && !appliesTo((SlaPolicyInfo) limit, applicationId)) {
                continue;
            }
            PolicyAction action = caches.getIntervalNotificationCache()
                    .getRegisteredAction(new PolicyActionKey(info, RuntimePolicyCache.scopeKeyOf(info)));
            if (action != null && covers(synCtx, service, action)
                    && breached((ConditionalPolicyInfo) limit, count(caches, action, service.getApiId()))) {
                synCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE,
                        Integer.valueOf(((ConditionalPolicyInfo) limit).getRejectionCode()));
                throw new PolicyViolationException("The request limit of " + service.getApiName() + " is exceeded");
            }
        }
        return true;
    }

    /**
     * Whether a REST request is in the scope of a policy action: one bound to a scope only when the request's
     * "method_resource" gives its scope key there (PolicyInfoRegisterUtil), as for the API as a whole, its resource or
     * its method.
     */
    public static boolean covers(MessageContext synCtx, Service service, PolicyAction action) {
        Object method = synCtx.getProperty("HTTP_METHOD_OBJECT");
        return action.getPolicyScope() == null || !(synCtx instanceof RestMessageContext) || !(method instanceof MethodType)
                || action.getIncCacheKey().getScope().equals(PolicyInfoRegisterUtil.getKeyForPolicyAction(service,
                        ((MethodType) method).name().toLowerCase() + "_" + ((RestMessageContext) synCtx).getResourcePath(),
                        action.getPolicyScope()));
    }

    /**
     * Whether an SLA counts the application: one it names, or any when it is for all consumers.
     */
    private static boolean appliesTo(SlaPolicyInfo info, String applicationId) {
        return info.getConsumers().contains(applicationId) || info.getConsumers().stream()
                .anyMatch(consumer -> ConsumerType.getConsumerFromString(consumer) == ConsumerType.ALL_CONSUMER);
    }

    /**
     * Counts the request in the action's accumulator of the current interval (a new one once the
     * action's interval has passed); returns the count.
     */
    private static long count(BaseCacheManager caches, PolicyAction action, String apiId) {
        int now = caches.getControlCache().getCurrentInterval();
        synchronized (action) {
            MacEntry entry = caches.getMetricAccumulatorCache().getActiveMacEntry(action.getMacCacheKey(), action, now);
            if (action.getTickIntervalFrequency() > 0
                    && now - entry.getStartInterval() + action.getRestoredTickInterval() >= action.getTickIntervalFrequency()) {
                caches.getMetricAccumulatorCache().removeMacEntry(entry.getMacMapHashkey());
                action.bumpMACHashkey();
                action.setRestoredTickInterval(0);
                entry = caches.getMetricAccumulatorCache().getActiveMacEntry(action.getMacCacheKey(), action, now);
            }
            // The requests of the API's own actions are recorded as they complete (MetricsRecorder): this one is
            // added to them. Those of a package's actions are counted here.
            if (apiId.equals(action.getIncCacheKey().getApiId())) {
                return entry.getAccumulator().getSuccessCount() + entry.getAccumulator().getFaultCount() + 1;
            }
            return entry.getAccumulator().countRequest();
        }
    }

    /**
     * Whether a request count rule of the policy (reading, operator, value) holds for the count.
     */
    private static boolean breached(ConditionalPolicyInfo info, long count) {
        for (PolicyRuleConfig rule : info.getRules().getRuleList()) {
            if (rule.getReading() == ReadingType.REQUESTCOUNT && rule.getOperator() != null && rule.getValue() != null
                    && holds(count, rule.getOperator(), Long.parseLong(rule.getValue().trim()))) {
                return true;
            }
        }
        return false;
    }

    private static boolean holds(long count, OperatorType operator, long value) {
        switch (operator) {
        case GT: return count > value;
        case GE: return count >= value;
        case EQ: return count == value;
        case NE: return count != value;
        case LT: return count < value;
        default: return count <= value;
        }
    }
}
