package com.zallador.apigateway.core.handlers.scope;

import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.scope.Scope;
import com.zallador.apigateway.api.model.rest.ScopableObject;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.policy.GlobalPolicyUtils;
import com.zallador.apigateway.core.policy.PolicyUtils;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.scope.BaseScopeUtils;
import com.zallador.pg.scope.APIPolicyIndex;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Util class for scope management related functions.
 */
public final class ScopeUtils
{
	
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ScopeUtils.class,
			ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
	private ScopeUtils()
	{

	}

	/**
	 * Iterate the scopes attached to list of ScopableObjects and add their policy actions into the map.
	 * @param map
	 *            -Map<String, List<PolicyAction>> object which needs to be updated.
	 * @param object
	 *            -List<ScopableObject> object
	 */
	public static void getPolicyActionsFromScope(Map<String, List<PolicyAction>> map, List<ScopableObject> object)
	{
		// Adds into the caller's map rather than returning a new one.
		RuntimeHttpUtils.getPolicyActionsFromScope(map, object);
	}

	/**
	 * Adds the global policies applicable to the given API into the map.
	 * @param map
	 *            - effective policy map to update
	 * @param apiId
	 *            - gateway API id
	 * @param globalPolicyApiMethodKey
	 *            - key to use for adding global policy to the map
	 * @param resource
	 *            - resource in gateway
	 * @param method
	 *            - resource method in gateway
	 * @param index
	 *            - APIPolicyIndex index object need to update.
	 */
	public static void addGlobalPolicyToMethod(Map<String, List<PolicyAction>> map, String apiId, String globalPolicyApiMethodKey,
			String resource, String method, APIPolicyIndex index)
	{
		// The bean is looked up by name on every call. The cast fails if that bean is not a
		// PolicyManager.
		PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
		LOG_RES.logger().debug("0002.0054", new Object[] { globalPolicyApiMethodKey, apiId });
		// Global policies are looked up per call, once per method or operation key.
		Set<String> globalPolicies = GlobalPolicyUtils.getGlobalPoliciesForAPI(apiId);
		BaseScopeUtils.addGlobalPolicyToMethod(map, apiId, globalPolicyApiMethodKey, resource, method, index, policyManager, globalPolicies);
	}
	
	
	/**
	 * Convert policy ids to policies.
	 *
	 * @param policyIDs
	 *            the Policy IDs
	 * @return the policies.
	 */
	public static List<Policy> getAsPolicies(final List<String> policyIDs)
	{
		// IDs with no matching policy are dropped, so the result can be shorter than the input.
		// Order follows the input list, and a null list throws.
		final List<Policy> returnList = new CopyOnWriteArrayList<>();
		policyIDs.forEach(policyID -> {
			final Policy policy = PolicyUtils.getPolicyManager().getPolicy(policyID);
			if (policy != null) {
				returnList.add(policy);
			}
		});
		return returnList;
	}
	
	
	/**
	 * Builds a terms query on the "type" key from the applicable API types of the {@link Scope}.
	 * @param <R>
	 *            - generic type.
	 * @param scope
	 *            - instance of {@link Scope}
	 * @return {@link GatewayQuery.TermsQuery}
	 */
	public static <R> GatewayQuery.TermsQuery<R> getServiceTypeBoolQuery(Scope scope)
	{
		// Locale.US keeps lower-casing independent of the default locale, so "REST" always becomes
		// "rest".
		return (GatewayQuery.TermsQuery<R>) ((GatewayQuery.TermsQuery.TermsQueryBuilder) new GatewayQuery.TermsQuery.TermsQueryBuilder()
				.withKey("type")).withTerms((Collection) scope.getApplicableAPITypes().stream()
				.map(x -> x.getDisplayName().toLowerCase(Locale.US)).collect(Collectors.toList())).build();
	}
}
