/*
 * Builds the policy index for a WebSocket API as one entry keyed by the API id, holding the API's
 * own policy actions plus the applicable global policies. Actions are validated twice, before and
 * after globals are merged, so a conflict that only the globals bring in is reported as a
 * GlobalPolicyException.
 */
package com.zallador.apigateway.core.handlers.scope;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.core.policy.PolicyUtils;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.exceptions.GlobalPolicyException;
import com.zallador.pg.policy.association.IAPIPolicyHandler;
import com.zallador.pg.policy.association.IPolicyDependencyEvaluator;
import com.zallador.pg.scope.APIPolicyIndex;
import com.zallador.pg.service.IAPIPolicyAssociationStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSocketAPIPolicyHandler implements IAPIPolicyHandler<SOAPAPI> {

	@Override
	public APIPolicyIndex createPolicyIndex(GatewayAPI api, IPolicyDependencyEvaluator evaluator)
			throws EffectivePolicyException {

		IAPIPolicyAssociationStore apiPolicyAssociationStore = PolicyUtils.getAPIPolicyAssociationStore();

		APIPolicyIndex index = new APIPolicyIndex(api.getId());
		index.addToScope(PolicyScope.SERVICE, api);

		Map<String, List<PolicyAction>> effectivePolicyMap = new HashMap<>();
		ScopeUtils.getPolicyActionsFromScope(effectivePolicyMap, Collections.singletonList(api));
		List<PolicyAction> policyActions = new ArrayList<>();

		/**
		 * contract can be empty. -- this does not imply there are no GLOBAL/scoped policies.
		 **/
		for (Map.Entry<String, List<PolicyAction>> entry : effectivePolicyMap.entrySet()) {
			policyActions.addAll(entry.getValue());
		}
		// The first pass checks the API's own actions; any failure propagates as thrown, with no
		// error collection.
		evaluator.validateConditions(policyActions);

		// The API id serves as map key and resource, with a null method, since the API has a
		// single entry.
		ScopeUtils.addGlobalPolicyToMethod(effectivePolicyMap, api.getId(), api.getId(), api.getId(), null,
				index);

		// Rebuilt from the whole map, so the API-level actions are validated again alongside the
		// globals.
		policyActions = new ArrayList<>();
		for (Map.Entry<String, List<PolicyAction>> entry : effectivePolicyMap.entrySet()) {
			policyActions.addAll(entry.getValue());
		}

		try {
			evaluator.validateConditions(policyActions);
		} catch (Exception ex) {
			throw new GlobalPolicyException(ex.getMessage(), ex);
		}

		// Stored only if both validations passed, under the API id for both API and key.
		apiPolicyAssociationStore.addToTreeForAPI(api.getId(), api.getId(), policyActions);

		return index;
	}

}
