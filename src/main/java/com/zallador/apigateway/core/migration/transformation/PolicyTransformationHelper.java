/*
 * Moves one enforcement of a policy from the transport stage into the requestPayloadProcessing
 * stage. It picks the first transport enforcement whose referenced policy action has template key
 * validateHTTPHeaders or validateAPISpec. Enforcement object ids are matched against the supplied
 * JSON nodes through AssetImportHelper to read each action's template key. The target stage is
 * created if it is absent, and the changed Policy is written back to JSON. With no transport stage
 * or no matching enforcement, the input string is returned unchanged.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.Enforcement;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.core.acdl.AssetImportHelper;
import com.zallador.apigateway.core.policy.PolicyUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PolicyTransformationHelper implements IPolicyTransformationHelper {

    public final static String BEAN_NAME = "policyTransformationHelper";
    private final static PGLoggingResources LOG_RES =
            new PGLoggingResources(PolicyTransformationHelper.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private final PGLogger logger = LOG_RES.logger();
    /**
     * Built once per instance. Dropping nulls and ignoring unknown properties means a rewritten
     * policy carries only the non-null fields that the Policy model knows.
     */
    private final ObjectMapper mapper;

    public PolicyTransformationHelper() {
        mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public String transformPolicy(String policyJSON, List<JsonNode> jsonObjects, TemplateAPIGatewayModel utilityProvider) throws IOException {
        logger.debugString(() -> "Transforming policy payload");
        // A malformed payload throws IOException from here to the caller, before any stage is
        // looked at.
        Policy policy = mapper.readValue(policyJSON, Policy.class);
        String policyId = policy.getId();

        logger.traceString(() -> "Successfully converted to policy model. Policy Id - " + policyId);

        PolicyEnforcements policyEnforcements = PolicyUtils.getStageEnforcementFromAPI(policy, "transport");
        if (policyEnforcements == null) {
            logger.debugString(() -> "No transport policy enforcements available to transform. Returning the original payload for policy " + policyId);
            // The input is returned as given, not reserialized, so unknown fields and formatting
            // survive when there is nothing to move.
            return policyJSON;
        }
        logger.debugString(() -> "Transport Policy enforcements available for policy id - " + policyId);

        // The first transport stage enforcement that is either Validate HTTP headers or Validate API Spec
        // gets moved to the request processing stage.
        Enforcement validateHTTPHeaderEnforcement = policyEnforcements.getEnforcements()
                .stream()
                .filter(enforcement -> {
                    String id = enforcement.getEnforcementObjectId();
                    JsonNode jsonObjectById = AssetImportHelper.getJsonObjectById(id, jsonObjects);
                    // An enforcement whose object id has no node in jsonObjects has no template
                    // key to read and stays in the transport stage.
                    if (jsonObjectById == null) {
                        return false;
                    }
                    // A missing templateKey gives a null text value, which matches neither key.
                    String templateKey = jsonObjectById.at("/templateKey").textValue();
                    return "validateHTTPHeaders".equalsIgnoreCase(templateKey) ||
                            "validateAPISpec".equalsIgnoreCase(templateKey);
                })
                .findFirst()
                .orElse(null);
        if (validateHTTPHeaderEnforcement == null) {
            logger.debugString(() -> "No Validate HTTP header policy enforcement is present on transport stage. Returning the original payload for policy " + policyId);
            return policyJSON;
        }
        // Removing before inserting keeps the enforcement in exactly one stage; the transport list
        // must be modifiable for this to work.
        policyEnforcements.getEnforcements().remove(validateHTTPHeaderEnforcement);
        logger.traceString(() -> "Removed Validate HTTP header policy enforcement from the list of transport stage policy enforcement. Policy enforcement id - " + validateHTTPHeaderEnforcement.getEnforcementObjectId());

        PolicyEnforcements requestTransformationEnforcements = PolicyUtils.getStageEnforcementFromAPI(policy, "requestPayloadProcessing");
        if (requestTransformationEnforcements == null) {
            logger.traceString(() -> "Request Processing stage is not present. Creating a new Request processing stage for policy - " + policyId);
            PolicyEnforcements requestProcessingStage = PolicyUtils.createNewStageEnforcements("requestPayloadProcessing");
            // Wrapping the singleton in an ArrayList gives the new stage a modifiable list.
            requestProcessingStage.setEnforcements(new ArrayList<>(Collections.singleton(validateHTTPHeaderEnforcement)));
            policy.getPolicyEnforcements().add(requestProcessingStage);
            logger.traceString(() -> "Added validate HTTP header enforcement - " + validateHTTPHeaderEnforcement.getEnforcementObjectId() + ", to request processing stage for policy - " + policyId);
        } else {
            logger.traceString(() -> "Request processing stage is present for policy - " + policyId);
            List<Enforcement> enforcements = requestTransformationEnforcements.getEnforcements();
            // An existing stage gets the enforcement at its end, after the ones it already holds;
            // e.g. a stage [A, B] becomes [A, B, V].
            enforcements.add(validateHTTPHeaderEnforcement);
            logger.traceString(() -> "Added validate HTTP header enforcement - " + validateHTTPHeaderEnforcement.getEnforcementObjectId() + ", to request processing stage for policy - " + policyId);
        }

        logger.debugString(() -> "Returning the modified policy payload for policy - " + policyId);
        return mapper.writeValueAsString(policy);
    }
}
