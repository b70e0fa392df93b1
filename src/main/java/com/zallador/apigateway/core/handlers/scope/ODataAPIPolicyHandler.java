/*
 * Builds the policy index for an OData API and stores, for each method of every entity type,
 * function, action and batch entry, the API-level and global policy actions merged into one
 * validated list. createPolicyIndex walks the four maps through createPolicyForEntityTypes, which
 * hands each entry's method map to createPoliciesForMethods. Validation failures are folded into
 * one EnforcementValidationMessage that is passed through every call and thrown only after all
 * four maps are done, so one failure does not hide the rest.
 */
package com.zallador.apigateway.core.handlers.scope;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.odata.EntityType;
import com.zallador.apigateway.api.model.odata.MethodParameters;
import com.zallador.apigateway.api.model.odata.ODataAPI;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.api.model.policy.exception.EnforcementValidationError;
import com.zallador.apigateway.api.model.policy.exception.EnforcementValidationMessage;
import com.zallador.apigateway.core.policy.PolicyUtils;
import com.zallador.pg.exceptions.DependencyException;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.exceptions.EnforcementValidationException;
import com.zallador.pg.exceptions.MutuallyExclusiveException;
import com.zallador.pg.exceptions.OccurrenceException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.association.IAPIPolicyHandler;
import com.zallador.pg.policy.association.IPolicyDependencyEvaluator;
import com.zallador.pg.scope.APIPolicyIndex;
import com.zallador.pg.scope.ScopeResourceIndex;
import com.zallador.pg.service.IAPIPolicyAssociationStore;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Policy handler that builds the policy index for OData APIs.
 */
public class ODataAPIPolicyHandler implements IAPIPolicyHandler<ODataAPI>
{

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ODataAPIPolicyHandler.class,
			ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	@Override
	public APIPolicyIndex createPolicyIndex(GatewayAPI api, IPolicyDependencyEvaluator evaluator) throws EffectivePolicyException
	{
		// The whole API goes in under SERVICE scope; method-level global policies are added to
		// this index later through ScopeUtils.
		APIPolicyIndex index = new APIPolicyIndex(api.getId());
		index.addToScope(PolicyScope.SERVICE, api);
		ODataAPI oDataApi = (ODataAPI) api.getApiDefinition();
		EnforcementValidationMessage error = null;

		// Each call takes the message built so far and returns it, possibly with more resource
		// errors; a null map is skipped.
		error = createPolicyForEntityTypes(api, evaluator, index, error, oDataApi.getEntityTypes());
		error = createPolicyForEntityTypes(api, evaluator, index, error, oDataApi.getFunctions());
		error = createPolicyForEntityTypes(api, evaluator, index, error, oDataApi.getActions());
		error = createPolicyForEntityTypes(api, evaluator, index, error, oDataApi.getBatchMap());

		// The exception text is the first recorded resource error; the full message with every
		// error is attached as detail.
		if (error != null) {
			throw new EnforcementValidationException(error.getErrorOnResource().get(0)
					.getErrorMessage(), error);
		}
		return index;
	}

	/**
	 * Creates the policy for entity types.
	 * @param api
	 *            the api
	 * @param evaluator
	 *            the evaluator
	 * @param index
	 *            the index
	 * @param error
	 *            the error
	 * @param entityTypes
	 *            the entity types
	 * @return the enforcement validation message
	 * @throws EffectivePolicyException
	 *             the effective policy exception
	 */
	private EnforcementValidationMessage createPolicyForEntityTypes(GatewayAPI api, IPolicyDependencyEvaluator evaluator, APIPolicyIndex index,
			EnforcementValidationMessage error, Map<String, EntityType> entityTypes) throws EffectivePolicyException
	{
		if (entityTypes != null) {
			for (Map.Entry<String, EntityType> entry : entityTypes.entrySet()) {
				String pathKey = entry.getKey();
				EntityType entityType = entry.getValue();
				Map<String, MethodParameters> methods = entityType.getEntityMethods();
				error = createPoliciesForMethods(api, evaluator, index, pathKey, methods, error);
			}
		}
		return error;
	}

	/**
	 * Creates the policies for methods.
	 * @param api
	 *            the api
	 * @param evaluator
	 *            the evaluator
	 * @param index
	 *            the index
	 * @param pathKey
	 *            the path key
	 * @param methods
	 *            the methods
	 * @param error
	 *            the error
	 * @return the enforcement validation message
	 * @throws EffectivePolicyException
	 *             the effective policy exception
	 */
	private EnforcementValidationMessage createPoliciesForMethods(GatewayAPI api, IPolicyDependencyEvaluator evaluator, APIPolicyIndex index,
			String pathKey, Map<String, MethodParameters> methods, EnforcementValidationMessage error) throws EffectivePolicyException
	{
		// Scopes are fetched again for each entity-type entry, and those with references are
		// pushed to the store after the method loop.
		IAPIPolicyAssociationStore apiPolicyAssociationStore = PolicyUtils.getAPIPolicyAssociationStore();
		Map<String, ScopeResourceIndex> allScopes = getAllScopes(api);
		for (String methodName : methods.keySet()) {
			// A fresh map per method keeps one method's global policies out of the next; it starts
			// with actions from scopes attached to the API itself.
			Map<String, List<PolicyAction>> effectivePolicyMap = new HashMap<>();
			ScopeUtils.getPolicyActionsFromScope(effectivePolicyMap, Collections.singletonList(api));
			// For example, method GET on path Products gives the key GET_Products, used both to
			// look up global policies and as the store key.
			String key = methodName + "_" + pathKey;
			ScopeUtils.addGlobalPolicyToMethod(effectivePolicyMap, api.getId(), key, pathKey, methodName, index);
			List<PolicyAction> policyActions = new ArrayList<>();
			for (Map.Entry<String, List<PolicyAction>> templateKeySet : effectivePolicyMap.entrySet()) {
				policyActions.addAll(templateKeySet.getValue());
			}

			// The three known validation failures add a resource error and let the loop go on, so
			// the actions are still stored below.
			try {
				evaluator.validateConditions(policyActions);
			}
			catch (OccurrenceException oEx) {
				// occurrence exception occurred in API level validation.
				error = PolicyUtils.getEffectivePolicyExceptionDetail(api, error, pathKey, methodName, effectivePolicyMap, oEx,
						EnforcementValidationError.ErrorType.occurrence, oEx.getTemplateId(), oEx.isStageSpecific());
			}
			catch (MutuallyExclusiveException mEx) {
				// mutually exclusive exception occurred in API level validation.
				error = PolicyUtils.getEffectivePolicyExceptionDetail(api, error, pathKey, methodName, effectivePolicyMap, mEx,
						EnforcementValidationError.ErrorType.occurrence, mEx.getMutuallyExclusiveTemplateId(), false);
			}
			catch (DependencyException dEx) {
				// Dependency failures carry no template id, so null is passed with stage
				// specificity off.
				error = PolicyUtils.getEffectivePolicyExceptionDetail(api, error, pathKey, methodName, effectivePolicyMap, dEx,
						EnforcementValidationError.ErrorType.occurrence, null, false);
			}
			catch (Exception ex) {
				// Any other failure ends the whole build: the localized message naming API, path
				// and method is logged with the cause and prefixed to its text.
				LocalizedMessage msg = LOG_RES.newMessage("0002.0053", new Object[] { api.getApiName(), pathKey, methodName });
				LOG_RES.logger().error("0002.0053", new Object[] { api.getApiName(), pathKey, methodName }, ex);
				throw new EffectivePolicyException(msg.getMessage() + ". " + ex.getMessage(), ex);
			}

			// Reached by every method not aborted above, including those that failed validation.
			apiPolicyAssociationStore.addToTreeForAPI(api.getId(), key, policyActions);

		}
		// Only scopes that picked up references are registered with the API.
		for (ScopeResourceIndex scopeIndex : allScopes.values()) {

			if (!scopeIndex.getReferences().isEmpty()) {
				apiPolicyAssociationStore.addScopeToAPI(api.getId(), scopeIndex);
			}
		}
		return error;
	}
}
