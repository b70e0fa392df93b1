/*
 * Supplies the extra values stored with a migrated policy action document: it looks up the policy
 * for the asset's id, serializes it to JSON, and lets the shared transformation utilities derive
 * the values from that payload.
 */
package com.zallador.apigateway.migration.handlers;

import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.core.migration.transformation.AssetTransformationUtils;
import com.zallador.apigateway.migration.core.MigrationContext;

import java.util.HashMap;
import java.util.Map;

public class PolicyActionMigrationHandler extends AbstractAssetMigrationHandler {

    public PolicyActionMigrationHandler(String resource) {
        super(resource);
    }

    @Override
    protected String getElasticsearchType() {
        return "policyactions";
    }

    @Override
    protected Map<String, Object> getOtherValues(MigrationContext context, String esIndex, Object misc) throws Exception {
        Map<String, Object> policyActionAsset = ((Map<String, Object>) misc);
        // The asset map must hold an "id" entry; a missing one throws NullPointerException here.
        Policy policy = MigrationHandlersUtil.getPolicy(context, policyActionAsset.get("id").toString());
        Map<String, Object> policyActionOtherValues = new HashMap<>();
        // With no policy found, the result stays an empty map.
        if (policy != null) {
            String policyPayload =objectMapper.writeValueAsString(policy);
            policyActionOtherValues.putAll(AssetTransformationUtils.getPolicyActionOtherValues(policyPayload));
        }
        return policyActionOtherValues;
    }
}
