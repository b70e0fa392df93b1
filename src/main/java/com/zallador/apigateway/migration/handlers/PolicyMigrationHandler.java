/*
 * Builds the extra values for a migrated policy from the policy actions its enforcements
 * reference. It walks policyEnforcements and each entry's enforcements, fetches every referenced
 * action by enforcementObjectId from the same index under the policyactions type, and hands the
 * collected JSON trees to the shared transformation utilities.
 */
package com.zallador.apigateway.migration.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.core.migration.transformation.AssetTransformationUtils;
import com.zallador.apigateway.migration.core.MigrationContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PolicyMigrationHandler extends AbstractAssetMigrationHandler {

    public PolicyMigrationHandler(String resource) {
        super(resource);
    }

    @Override
    protected String getElasticsearchType() {
        return "policy";
    }

    @Override
    protected Map<String, Object> getOtherValues(MigrationContext context, String esIndex, Object misc) throws Exception {
        Map<String, Object> policyAsset = ((Map<String, Object>) misc);

        List<JsonNode> policyActionNodes = new ArrayList<>();
        // Both this list and every nested enforcements list must be present; a null one throws
        // NullPointerException in the loop.
        List<Map> policyEnforcements = (List<Map>) policyAsset.get("policyEnforcements");
        for(Map policyEnforcement : policyEnforcements) {
            List<Map> enforcements = (List<Map>) policyEnforcement.get("enforcements");
            for(Map enforcement : enforcements) {
                PolicyAction policyAction = context.getEsClient().getDocument(esIndex, "policyactions",
                        enforcement.get("enforcementObjectId").toString() , PolicyAction.class);
                // The string round trip yields a JsonNode; on IOException the trace is printed and
                // that action is skipped.
                try {
                    policyActionNodes.add(objectMapper.readTree(objectMapper.writeValueAsString(policyAction)));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return AssetTransformationUtils.getPolicyOtherValues(policyActionNodes);
    }
}
