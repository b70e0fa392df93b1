/*
 * Builds the policy index for a GraphQL API whose policies all apply at service level, and checks
 * those policies before recording them. createPolicyIndex collects the policy actions attached to
 * the API and runs them through the supplied dependency evaluator. It then stores them in the
 * shared API policy association store, keyed by API id and API name. Rule violations found by the
 * evaluator are reported only after the actions have been stored, while any other failure stops
 * the call before anything is stored.
 */
package com.zallador.apigateway.runtime.provider.service.graphql;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.graphql.GraphQLAPI;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.api.model.policy.exception.EnforcementValidationError;
import com.zallador.apigateway.api.model.policy.exception.EnforcementValidationMessage;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.DependencyException;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.exceptions.EnforcementValidationException;
import com.zallador.pg.exceptions.MutuallyExclusiveException;
import com.zallador.pg.exceptions.OccurrenceException;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.association.IAPIPolicyHandler;
import com.zallador.pg.policy.association.IPolicyDependencyEvaluator;
import com.zallador.pg.scope.APIPolicyIndex;
import com.zallador.pg.service.IAPIPolicyAssociationStore;
import com.zallador.pg.utils.EnforcementUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Handler class for policy scope for graphql service.
 *
 */
public class GraphQLAPIPolicyHandler implements IAPIPolicyHandler<GraphQLAPI> {
  private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
      .getLoggingResources(GraphQLAPIPolicyHandler.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

  public APIPolicyIndex createPolicyIndex(GatewayAPI api, IPolicyDependencyEvaluator evaluator)
      throws EffectivePolicyException {
    IAPIPolicyAssociationStore apiPolicyAssociationStore = (IAPIPolicyAssociationStore) ConfigProvider.getInstance()
        .getBeanProvider().getBean("apiPolicyAssociationStore");
    // The index gets only the SERVICE scope entry for the whole API; no per-operation or
    // per-resource scopes are added.
    APIPolicyIndex index = new APIPolicyIndex(api.getId());
    index.addToScope(PolicyScope.SERVICE, api);
    EnforcementValidationMessage error = null;
    Map<String, List<PolicyAction>> effectivePolicyMap = new HashMap<String, List<PolicyAction>>();
    // Fills the map with the actions defined on the API itself; the values are then flattened so
    // the evaluator sees every action whatever its map key.
    RuntimeHttpUtils.getPolicyActionsFromScope(effectivePolicyMap, Collections.singletonList(api));
    List<PolicyAction> policyActions = effectivePolicyMap.values().stream().flatMap(Collection::stream)
        .collect(Collectors.toList());
    try {
      evaluator.validateConditions(policyActions);
    } catch (OccurrenceException oEx) {
      error = EnforcementUtils.getEffectivePolicyExceptionDetail(api, error, api.getApiName(), null, effectivePolicyMap,
          oEx, EnforcementValidationError.ErrorType.occurrence, oEx.getTemplateId(), oEx.isStageSpecific());
    } catch (MutuallyExclusiveException mEx) {
      error = EnforcementUtils.getEffectivePolicyExceptionDetail(api, error, api.getApiName(), null, effectivePolicyMap,
          mEx, EnforcementValidationError.ErrorType.occurrence, mEx.getMutuallyExclusiveTemplateId(), false);
    } catch (DependencyException dEx) {
      error = EnforcementUtils.getEffectivePolicyExceptionDetail(api, error, api.getApiName(), null, effectivePolicyMap,
          dEx, EnforcementValidationError.ErrorType.occurrence, null, false);
    } catch (Exception ex) {
      // Any other failure is logged and rethrown as EffectivePolicyException, so the association
      // store below is left untouched.
      String msg = LOG_RES.getLocalizedMessage("0002.0053", new Object[] { api.getApiName(), api.getApiName(), null });
      LOG_RES.logger().error("0002.0053", new Object[] { api.getApiName(), api.getApiName(), null }, ex);
      throw new EffectivePolicyException(msg + ". " + ex.getMessage(), ex);
    }
    // Runs even when validation failed, so the store still holds the actions for the service
    // manager to read later under the API id and name.
    apiPolicyAssociationStore.addToTreeForAPI(api.getId(), api.getApiName(), policyActions);
    if (error != null) {
      // Only the first resource error message becomes the exception text; the full message object
      // travels with the exception.
      throw new EnforcementValidationException(
          error.getErrorOnResource().get(0).getErrorMessage(), error);
    }
    return index;
  }
}
