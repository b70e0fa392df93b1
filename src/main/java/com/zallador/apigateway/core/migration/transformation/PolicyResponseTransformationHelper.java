/*
 * Moves one enforcement of a policy from the requestPayloadProcessing stage into the transport
 * stage. It picks the first enforcement whose referenced policy action has template key
 * validateAPISpec and a headersValidationFlag parameter set to "true". Enforcement object ids are
 * looked up in the supplied JSON nodes through AssetImportHelper to read each action. The
 * transport stage is created if it is absent, and the changed Policy is written back to JSON. When
 * the source stage or a matching enforcement is missing, the input string is returned as it came
 * in.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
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

public class PolicyResponseTransformationHelper implements IPolicyTransformationHelper {

    public final static String BEAN_NAME = "policyResponseTransformationHelper";
    private final static PGLoggingResources LOG_RES =
            new PGLoggingResources(PolicyResponseTransformationHelper.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private final PGLogger logger = LOG_RES.logger();
    /**
     * Set up once in the constructor and reused on every call. It drops nulls from output and
     * ignores unknown input properties, so fields the Policy model lacks do not appear in a
     * rewritten policy.
     */
    private final ObjectMapper mapper;

    public PolicyResponseTransformationHelper() {
        mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public String transformPolicy(String policyJSON, List<JsonNode> jsonNodes, TemplateAPIGatewayModel apiGatewayModel) throws IOException {
        logger.debugString(() -> "Transforming policy payload");
        Policy policy = mapper.readValue(policyJSON, Policy.class);
        String policyId = policy.getId();
        logger.traceString(() -> "Successfully converted to policy model. Policy Id - " + policyId);

        PolicyEnforcements policyEnforcements = PolicyUtils.getStageEnforcementFromAPI(policy, "requestPayloadProcessing");
        if (policyEnforcements == null) {
            logger.debugString(() -> "No request processing policy enforcements available to transform. Returning the original payload for policy " + policyId);
            // The input string is returned rather than a reserialized policy, so the payload stays
            // exactly as received when nothing changes.
            return policyJSON;
        }
        logger.debugString(() -> "Request Processing Policy enforcements available for policy id - " + policyId);

        Enforcement validateHTTPHeader = policyEnforcements.getEnforcements()
                .stream()
                .filter(enforcement -> {
                    String id = enforcement.getEnforcementObjectId();
                    // An enforcement whose object id has no matching node in jsonNodes is skipped
                    // instead of failing the transformation.
                    JsonNode jsonObjectById = AssetImportHelper.getJsonObjectById(id, jsonNodes);
                    if (jsonObjectById == null) {
                        return false;
                    }
                    // textValue() gives null for a missing or non-text templateKey, and
                    // equalsIgnoreCase(null) is false, so such actions never match.
                    String templateKey = jsonObjectById.at("/templateKey").textValue();
                    return "validateAPISpec".equalsIgnoreCase(templateKey) && isValidateHttpHeaderPresent(jsonObjectById);
                })
                .findFirst()
                .orElse(null);
        if (validateHTTPHeader == null) {
            logger.debugString(() -> "No Validate HTTP header policy enforcement is present on Request processing stage. Returning the original payload for policy " + policyId);
            return policyJSON;
        }
        // Removing before inserting leaves the enforcement in exactly one stage; this step needs
        // the enforcement list to be modifiable.
        policyEnforcements.getEnforcements().remove(validateHTTPHeader);
        logger.traceString(() -> "Removed Validate HTTP header policy enforcement from the list of request processing stage policy enforcement. Policy enforcement id - " + validateHTTPHeader.getEnforcementObjectId());

        PolicyEnforcements transportStageEnforcements = PolicyUtils.getStageEnforcementFromAPI(policy, "transport");
        if (transportStageEnforcements == null) {
            logger.traceString(() -> "Transport stage is not present. Creating a new Transport stage for policy - " + policyId);
            PolicyEnforcements transportStage = PolicyUtils.createNewStageEnforcements("transport");
            // Copying into an ArrayList gives the new stage a modifiable list instead of the
            // immutable singleton set.
            transportStage.setEnforcements(new ArrayList<>(Collections.singleton(validateHTTPHeader)));
            policy.getPolicyEnforcements().add(transportStage);
            logger.traceString(() -> "Added validate HTTP header enforcement - " + validateHTTPHeader.getEnforcementObjectId() + ", to transport stage for policy - " + policyId);
        } else {
            logger.traceString(() -> "Transport stage is present for policy - " + policyId);
            List<Enforcement> enforcements = transportStageEnforcements.getEnforcements();
            enforcements.add(validateHTTPHeader);
            logger.traceString(() -> "Added validate HTTP header enforcement - " + validateHTTPHeader.getEnforcementObjectId() + ", to transport stage for policy - " + policyId);
        }

        logger.debugString(() -> "Returning the modified policy payload for policy - " + policyId);
        return mapper.writeValueAsString(policy);
    }

    /**
     * The first headersValidationFlag entry whose values node is an array decides the result: it
     * is true only when its first value equals "true" ignoring case, e.g. ["TRUE"] gives true and
     * [] gives false. An entry with a missing or non-array values node lets the scan go on to
     * later entries. A missing parameters array, or no such entry, gives false.
     */
    private boolean isValidateHttpHeaderPresent(JsonNode jsonNode) {
        JsonNode parameters = jsonNode.at("/parameters");
        if (!parameters.isMissingNode() && parameters instanceof ArrayNode) {
            ArrayNode paramArray = (ArrayNode) parameters;
            for (int i = 0; i < paramArray.size(); i++) {
                JsonNode node = paramArray.get(i);
                if ("headersValidationFlag".equalsIgnoreCase(node.at("/templateKey").textValue())) {
                    JsonNode valueNode = node.at("/values");
                    if (!valueNode.isMissingNode() && valueNode instanceof ArrayNode) {
                        ArrayNode valueArray = (ArrayNode) valueNode;
                        return "true".equalsIgnoreCase(valueArray.path(0).textValue());
                    }
                }
            }
        }
        return false;
    }
}
