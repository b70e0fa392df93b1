/*
 * Builds the policy index for a SOAP API and stores one validated list of policy actions per
 * operation, keyed by the operation's qualified name. For each operation, actions come from the
 * API's own scopes, then from the operation's named scopes, then from global policies; the
 * operation is recorded in each of those scope indexes, and scopes that gain references are
 * registered with the API. Occurrence, mutual-exclusion and dependency failures are collected
 * across all operations and thrown together at the end.
 */
package com.zallador.apigateway.core.handlers.scope;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.api.model.policy.exception.EnforcementValidationError;
import com.zallador.apigateway.api.model.policy.exception.EnforcementValidationMessage;
import com.zallador.apigateway.api.model.rest.ScopableObject;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.soap.SOAPOperation;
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
import com.zallador.pg.scope.ScopeInformation;
import com.zallador.pg.scope.ScopeResourceIndex;
import com.zallador.pg.service.IAPIPolicyAssociationStore;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class which handles policy mapping for SOAP APIs.
 */
public class SOAPAPIPolicyHandler implements IAPIPolicyHandler<SOAPAPI>
{

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(SOAPAPIPolicyHandler.class,
			ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);


	/**
	 * Creates a policy tree for SOAP API, with one entry per operation of the API definition.
	 * @param api
	 *            -GatewayAPI object
	 * @param evaluator
	 *            -policy dependency evaluator used to validate the effective policies
	 * @return APIPolicyIndex Object -index
	 * @throws EffectivePolicyException
	 */
	@Override
	public APIPolicyIndex createPolicyIndex(GatewayAPI api, IPolicyDependencyEvaluator evaluator) throws EffectivePolicyException
	{
		IAPIPolicyAssociationStore apiPolicyAssociationStore = PolicyUtils.getAPIPolicyAssociationStore();
		APIPolicyIndex index = new APIPolicyIndex(api.getId());

		// Scope indexes by name; the operation loop records references into these same objects
		// before they are pushed to the store.
		Map<String, ScopeResourceIndex> allScopes = getAllScopes(api);
		index.addToScope(PolicyScope.SERVICE, api);

		SOAPAPI apiDefintion = (SOAPAPI) api.getApiDefinition();
		Set<SOAPOperation> allOperations = apiDefintion.getOperationsInfo();
		EnforcementValidationMessage error = null;
		// With no operations nothing is stored or registered, and the index holds only the SERVICE
		// entry.
		if (allOperations != null) {
			for (SOAPOperation operation : allOperations) {

				// Namespace-qualified key, e.g. namespace urn:q and name getQuote give
				// {urn:q}getQuote.
				final String key = "{" + operation.getNamespace() + "}" + operation.getName();
				Map<String, List<PolicyAction>> effectivePolicyMap = new HashMap<>();
				ScopeUtils.getPolicyActionsFromScope(effectivePolicyMap, Collections.singletonList(api));
				List<String> operationLevelScopes = operation.getScopes();

				if (operationLevelScopes != null) {
					List<ScopableObject> methodScopes = new ArrayList<ScopableObject>();
					for (String scopeName : operationLevelScopes) {
						// Each named scope is looked up by name, the operation key is added as a
						// reference so the scope counts as used, and the scope object is kept for
						// its policy actions.
						ScopeResourceIndex scopeResourceIndex = allScopes.get(scopeName);
						ScopeInformation scopeInfo = new ScopeInformation(key);
						scopeResourceIndex.addToIndex(scopeInfo);
						methodScopes.add(scopeResourceIndex.getScope());
					}
					// Operation-scope actions are merged after the API-level ones into the same
					// map.
					ScopeUtils.getPolicyActionsFromScope(effectivePolicyMap, methodScopes);
					indexPoliciesFromScope(operationLevelScopes, allScopes, index, PolicyScope.OPERATION);
				}

				// The qualified key is passed as both map key and resource, with a null method.
				ScopeUtils.addGlobalPolicyToMethod(effectivePolicyMap, api.getId(), key, key, null, index);

				// Flatten every map entry so the evaluator sees API, scope and global actions
				// together.
				List<PolicyAction> policyActions = new ArrayList<>();
				for (Map.Entry<String, List<PolicyAction>> entry : effectivePolicyMap.entrySet()) {
					policyActions.addAll(entry.getValue());
				}

				// Known validation failures are recorded against the operation's plain name, not
				// the qualified key, and processing continues.
				try {
					evaluator.validateConditions(policyActions);
				}
				catch (OccurrenceException oEx) {
					// occurrence exception occurred in API level validation.
					error = PolicyUtils.getEffectivePolicyExceptionDetail(api, error, operation.getName(), null, effectivePolicyMap, oEx,
							EnforcementValidationError.ErrorType.occurrence, oEx.getTemplateId(), oEx.isStageSpecific());
				}
				catch (MutuallyExclusiveException mEx) {
					// mutually exclusive exception occurred in API level validation.
					error = PolicyUtils.getEffectivePolicyExceptionDetail(api, error, operation.getName(), null, effectivePolicyMap, mEx,
							EnforcementValidationError.ErrorType.occurrence, mEx.getMutuallyExclusiveTemplateId(), false);
				}
				catch (DependencyException dEx) {
					error = PolicyUtils.getEffectivePolicyExceptionDetail(api, error, operation.getName(), null, effectivePolicyMap, dEx,
							EnforcementValidationError.ErrorType.occurrence, null, false);
				}
				catch (Exception ex) {
					// Any other failure aborts the build after logging the localized message with
					// the cause.
					LocalizedMessage msg = LOG_RES.newMessage("0002.0056", new Object[] { api.getApiName(), operation.getName() });
					LOG_RES.logger().error("0002.0056", new Object[] { api.getApiName(), operation.getName() }, ex);
					throw new EffectivePolicyException(msg.getMessage() + "  " + ex.getMessage(), ex);
				}
				// Runs for each operation not aborted above, even if validation recorded an error.
				apiPolicyAssociationStore.addToTreeForAPI(api.getId(), key, policyActions);

			}

			// Registered only after all operations so every reference has been added.
			for (ScopeResourceIndex scopeIndex : allScopes.values()) {

				if (!scopeIndex.getReferences().isEmpty()) {
					apiPolicyAssociationStore.addScopeToAPI(api.getId(), scopeIndex);
				}
			}
		}
		// Thrown after the store is updated; the text is the first resource error and the full
		// message is attached.
		if (error != null) {
			throw new EnforcementValidationException(error.getErrorOnResource().get(0)
					.getErrorMessage(), error);
		}
		return index;
	}

}
