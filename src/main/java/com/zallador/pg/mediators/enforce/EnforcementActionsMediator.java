package com.zallador.pg.mediators.enforce;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.synapse.MessageContext;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.cache.IReverseMapFactory;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.common.ExtendedSettingsUtils;
import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.exceptions.PolicyViolationException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.NamedAbstractMediator;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;

/**
 * The mediator of the "identify and authorize" policy action (enforcement-actions): identifies the
 * application that sends the request. The expressions are tried in order and the first that
 * identifies an application wins; all rules of an expression must identify the same application. A
 * rule with lookup "strict" only identifies applications registered for the API. The application is
 * put on the message ("gateway.identifiedApplication") and on the invocation event; without one the
 * request is rejected with 401, unless anonymous access is allowed.
 */
public class EnforcementActionsMediator extends NamedAbstractMediator {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(EnforcementActionsMediator.class,
            ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    public static final String IDENTIFIED_APPLICATION = "gateway.identifiedApplication";

    public static final String STRICT = "strict";

    /**
     * One identification rule: the kind of identifier (e.g. apiKey) and the application lookup.
     */
    public static class Rule {

        private final String type;

        private final String lookup;

        public Rule(String type, String lookup) {
            this.type = type;
            this.lookup = lookup;
        }

        public String getType() {
            return type;
        }

        public String getLookup() {
            return lookup;
        }
    }

    private boolean allowAnonymous;

    private final List<List<Rule>> expressions = new ArrayList<>();

    public boolean isAllowAnonymous() {
        return allowAnonymous;
    }

    public void setAllowAnonymous(boolean allowAnonymous) {
        this.allowAnonymous = allowAnonymous;
    }

    public List<List<Rule>> getExpressions() {
        return expressions;
    }

    @Override
    public boolean mediate(MessageContext synCtx) {
        Application application = null;
        for (List<Rule> expression : expressions) {
            application = identify(synCtx, expression);
            if (application != null) {
                break;
            }
        }
        if (application == null) {
            if (allowAnonymous) {
                return true;
            }
            synCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 401);
            throw new PolicyViolationException("No registered application is identified for the request");
        }
        Application identified = application;
        LOG_RES.logger().debugString(() -> "Identified application " + identified.getApplicationID());
        synCtx.setProperty(IDENTIFIED_APPLICATION, application);
        ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
        if (sie != null) {
            sie.setApplicationId(application.getApplicationID());
            sie.setApplicationName(application.getName());
            sie.setApplicationIP(InetAddrUtil.getRemoteAddress(synCtx));
        }
        return true;
    }

    /**
     * @return the application that every rule of the expression identifies, or null
     */
    private Application identify(MessageContext synCtx, List<Rule> expression) {
        Set<String> ids = null;
        for (Rule rule : expression) {
            Collection<String> found = find(synCtx, rule);
            if (ids == null) {
                ids = new LinkedHashSet<>(found);
            } else {
                ids.retainAll(found);
            }
            if (ids.isEmpty()) {
                return null;
            }
        }
        if (ids == null) {
            return null;
        }
        IApplicationManager applicationManager = BeanConfigUtil.getInstance().getBean("applicationManager");
        for (String id : ids) {
            Application application = applicationManager.getApplication(id);
            if (application != null) {
                return application;
            }
        }
        return null;
    }

    /**
     * @return the ids of the applications the rule identifies in the request
     */
    private Collection<String> find(MessageContext synCtx, Rule rule) {
        Collection<String> ids = Collections.emptyList();
        if ("apiKey".equals(rule.getType())) {
            @SuppressWarnings("unchecked")
            Map<String, ?> headers = (Map<String, ?>) MessageContextUtils.getProperty(synCtx, "TRANSPORT_HEADERS");
            String key = HttpUtils.getHeaderIgnoreCase(headers, ExtendedSettingsUtils.getApiKeyHeader());
            ids = applicationIdsOfApiKey(key);
        } else {
            LOG_RES.logger().debugString(() -> "No application finder for identification type " + rule.getType());
        }
        if (STRICT.equals(rule.getLookup()) && !ids.isEmpty()) {
            Service service = MessageContextUtils.getService(synCtx);
            IApplicationManager applicationManager = BeanConfigUtil.getInstance().getBean("applicationManager");
            List<String> registered = new ArrayList<>();
            for (String id : ids) {
                if (service != null && applicationManager.getConsumedAPIs(id).contains(service.getApiId())) {
                    registered.add(id);
                }
            }
            ids = registered;
        }
        return ids;
    }

    /**
     * @return the ids of the applications whose API key is the given one; empty for no key
     */
    static Collection<String> applicationIdsOfApiKey(String key) {
        if (key == null || key.isEmpty()) {
            return Collections.emptyList();
        }
        IReverseMapFactory reverseMaps = BeanConfigUtil.getInstance().getBean(IReverseMapFactory.BEAN_NAME);
        Collection<String> found = reverseMaps.getReverseMap(ReverseIndexType.apiKey).get(DigestUtils.sha256Hex(key));
        return found == null ? Collections.<String>emptyList() : found;
    }

    @Override
    public String getIdentifierType() {
        return "EnforcementActionsMediator";
    }
}
