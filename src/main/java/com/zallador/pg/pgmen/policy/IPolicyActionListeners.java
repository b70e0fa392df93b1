package com.zallador.pg.pgmen.policy;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import java.util.List;

/**
 * Reacts to policy actions being created, changed, deleted, loaded, and engaged on or taken off APIs.
 */
public interface IPolicyActionListeners {

    void onCreate(PolicyAction obj);

    void onUpdate(PolicyAction newObj, PolicyAction oldObj);

    void onDelete(PolicyAction obj);

    void onLoad(PolicyAction obj);

    void engagePolicyActions(PolicyAction policyAction, List<GatewayAPI> apis) throws Exception;

    void disEngagePolicyActions(PolicyAction policyAction, List<GatewayAPI> apis) throws Exception;

    /**
 * Brings the active packages up to date after a package-level policy action changed. Listeners
 * that do not work on packages have nothing to do.
 */
default void updateActivePackages(PolicyAction policyAction, PolicyAction oldPolicyAction) throws Exception {
};
}
