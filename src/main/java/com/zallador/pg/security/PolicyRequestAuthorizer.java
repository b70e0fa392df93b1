/*
 * Decides whether the current Integration Server user may perform a policy request. It finds the
 * policy scope the request touches and tests the user against ACL names configured for that scope.
 * For POST the scope comes from converting the request body into a Policy; for other methods it
 * comes from the policy named by $resourceID. When neither yields a scope, the policies in the
 * policyIds parameter are checked, or else a scope named directly in the pipeline. A denial logs
 * at info and throws AuthorizationException; a grant logs at debug and returns true.
 */
package com.zallador.pg.security;

import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Authorizes policy requests against the ACLs mapped to the policy scope.
 *
 */
public class PolicyRequestAuthorizer implements IRequestAuthorizer {

    public static final String BEAN_NAME = "policyRequestAuthorizer";
    private static final PGLoggingResources LOG_RES =
        new PGLoggingResources(PolicyRequestAuthorizer.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    private static final String POLICY_IDS = "policyIds";
    private static final String POLICY_SCOPE = "policyScope";
    private static final String POLICY_TYPE = "policyType";
    /**
     * Maps a scope display name to the ACL names that grant access to it; it is set through the
     * setter and must be present before any check that finds a scope.
     */
    private Map<String, List<String>> policyScopePermissionMap;

    @Override
    public boolean checkAccess(IData pipeline, MethodType httpMethod) throws AuthorizationException {
        // A null method skips every check and falls through to logAccessAndReturn, which then
        // returns false.
        if (httpMethod != null) {
            PolicyScope scope = null;
            if (httpMethod == MethodType.POST) {
                scope = getPolicyScopeByPolicyBody(pipeline);
            } else {
                scope = getPolicyScopeByPolicyId(pipeline);
            }

            if (scope != null) {
                return checkPermission(httpMethod, scope);
            } else {
                // The boolean results of the fallback checks are discarded; a denial surfaces only
                // as the AuthorizationException, and otherwise access is granted below.
                checkPermissionUsingQueryParams(pipeline, httpMethod);
            }
        }
        // Returns true only when there is a current user, so reaching this line without one still
        // denies access.
        return logAccessAndReturn(httpMethod, InvokeState.getCurrentUser());
    }

    public Map<String, List<String>> getPolicyScopePermissionMap() {
        return policyScopePermissionMap;
    }

    public void setPolicyScopePermissionMap(Map<String, List<String>> policyScopePermissionMap) {
        this.policyScopePermissionMap = policyScopePermissionMap;
    }

    private boolean checkPermission(MethodType httpMethod, PolicyScope scope) throws AuthorizationException {
        User user = InvokeState.getCurrentUser();
        // The lookup uses the scope display name, while getPolicyScope matches request text
        // against toString, so map keys must follow the display names.
        List<String> aclList = this.policyScopePermissionMap.get(scope.getDisplayName());

        // A scope with no ACLs configured is open to every user.
        if (CollectionUtils.eitherNullOrEmpty(aclList)) {
            return logAccessAndReturn(httpMethod, user);
        }
        for (String acl : aclList) {
            // Membership in any one listed ACL is enough.
            if (ACLManager.allow(acl, user)) {
                return logAccessAndReturn(httpMethod, user);
            }
        }

        // Reached only when no ACL in the list allows the user.
        LocalizedMessage msg =
            LOG_RES.newMessage("0300.0006", new Object[] {user.getName(), httpMethod.toString(), "[" + scope + "] policies"});
        LOG_RES.logger().infoString(msg);
        throw new AuthorizationException(msg.getMessage());

    }

    private void checkPermissionUsingQueryParams(IData pipeline, MethodType httpMethod) throws AuthorizationException {
        List<Policy> policies = getPoliciesFromQueryString(pipeline);
        if (!policies.isEmpty()) {
            for (Policy policy : policies) {
                checkPermission(httpMethod, policy.getPolicyScope());
            }
        } else {
            // GET requests name the scope in policyType; every other method uses policyScope.
            String scopeKey = httpMethod == MethodType.GET ? POLICY_TYPE : POLICY_SCOPE;
            IDataCursor scopeCursor = pipeline.getCursor();
            String policyScope = IDataUtil.getString(scopeCursor, scopeKey);
            scopeCursor.destroy();
            PolicyScope scope = getPolicyScope(policyScope);
            if (scope != null) {
                checkPermission(httpMethod, scope);
            }
        }

    }

    /**
     * This method will get the policies from policy Id, if not will return a default empty list of policies.
     *
     * @param pipeline the request pipeline holding the policy ids
     * @return the policies found, possibly empty
     */
    private List<Policy> getPoliciesFromQueryString(IData pipeline) {
        List<Policy> policies = new ArrayList<>();
        IDataCursor idsCursor = pipeline.getCursor();
        String policyIdQueryString = IDataUtil.getString(idsCursor, POLICY_IDS);
        idsCursor.destroy();
        if (CollectionUtils.neitherNullNorEmpty(policyIdQueryString)) {
            // IDs are split on commas without trimming, and IDs the policy manager cannot find are
            // skipped; for example "a,b" with only "a" known yields one policy.
            String[] policyIds = policyIdQueryString.split(",");
            for (String policyId : policyIds) {
                Policy policy = getPolicyManager().getPolicy(policyId);
                if (policy != null) {
                    policies.add(policy);
                }
            }
        }
        return policies;
    }

    private Converter getPolicyConverter() {
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        return convFactory.getConverter(ResourceType.POLICY);
    }

    private PolicyManager getPolicyManager() {
        return (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
    }

    private PolicyScope getPolicyScope(String policyScope) {
        PolicyScope clonePolicyScope = null;
        if (CollectionUtils.neitherNullNorEmpty(policyScope)) {
            // Matches the enum constant's toString ignoring case, and yields null when nothing
            // matches.
            Optional<PolicyScope> findFirst =
                Arrays.stream(PolicyScope.values()).filter(x -> policyScope.equalsIgnoreCase(x.toString())).findFirst();

            if (findFirst.isPresent()) {
                clonePolicyScope = findFirst.get();
            }
        }
        return clonePolicyScope;
    }

    private PolicyScope getPolicyScopeByPolicyBody(IData pipeline) {
        try {
            IDataCursor pipelineCursor = pipeline.getCursor();
            Policy policy = (Policy) getPolicyConverter().convertToObject(pipelineCursor);

            if (policy != null) {
                return policy.getPolicyScope();
            } else {
                return null;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    private PolicyScope getPolicyScopeByPolicyId(IData pipeline) {
        PolicyScope scope = null;
        IDataCursor idCursor = pipeline.getCursor();
        String policyId = IDataUtil.getString(idCursor, "$resourceID");
        idCursor.destroy();

        if (CollectionUtils.neitherNullNorEmpty(policyId)) {
            Policy policy = getPolicyManager().getPolicy(policyId);

            if (policy != null) {
                scope = policy.getPolicyScope();
            }

        }

        return scope;
    }

    private boolean logAccessAndReturn(MethodType httpMethod, User user) {
        // False when the method or the user is missing; the debug message is logged only on
        // success.
        if (httpMethod != null && user != null) {
            LOG_RES.logger().debug("0300.0008", new Object[] {user.getName(), httpMethod.toString(), "policies"});
            return true;
        }

        return false;
    }

}
