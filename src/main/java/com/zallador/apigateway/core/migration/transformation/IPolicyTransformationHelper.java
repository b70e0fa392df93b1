/*
 * Declares a policy transformation that takes the policy as a JSON string, all JSON objects of the
 * same import and a template model, and may throw IOException. Shared stage, template-key, flag
 * and JSON Pointer path names sit alongside it.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.List;

public interface IPolicyTransformationHelper {
     String TRANSPORT_STAGE = "transport";
     String VALIDATE_HTTP_HEADERS_TEMPLATEKEY = "validateHTTPHeaders";
     String VALIDATE_API_SPEC_TEMPLATEKEY = "validateAPISpec";
     String TEMPLATE_KEY_JSON_PATH = "/templateKey";
     String REQUEST_PAYLOAD_PROCESSING_STAGE = "requestPayloadProcessing";
     String PARAMETERS_JSON_PATH = "/parameters";
     String HEADERS_VALIDATION_FLAG = "headersValidationFlag";
     String VALUES_JSON_PATH = "/values";

    public String transformPolicy(final String policy, final List<JsonNode> allObjects,
                                  TemplateAPIGatewayModel apigatewayModel) throws IOException;
}
