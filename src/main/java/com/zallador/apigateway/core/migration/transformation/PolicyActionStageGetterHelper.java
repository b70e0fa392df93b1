/*
 * A template method that takes a policy action id and a gateway model, reads the model's parent
 * policy payload into a Policy, and reports whether the action sits in a request or a response
 * stage. It looks up the stage keys holding the action through PolicyUtils and checks only the
 * first one. A missing argument, an unreadable payload, an action found in no stage, or a stage
 * key with any other prefix all give null.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.core.policy.PolicyUtils;
import com.zallador.pg.utils.CollectionUtils;

import freemarker.template.SimpleSequence;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.util.List;

public class PolicyActionStageGetterHelper implements TemplateMethodModelEx {

	/* Takes a policy action id and returns "request" or "response" depending on the stage it belongs to */
	@Override
	public Object exec(List arguments) throws TemplateModelException {
		if (CollectionUtils.eitherNullOrEmpty(arguments)) {
			return null;
		}
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		Policy policy = null;
		// The template passes one sequence: element 0 is the action id, and element 1 is the
		// gateway model that carries the parent policy payload.
		SimpleSequence ss = (SimpleSequence) arguments.get(0);
		String policyActionId = ss.get(0).toString();
		TemplateModel templateModel = ss.get(1);

		TemplateAPIGatewayModel apiGwModel = null;

		if (templateModel instanceof TemplateAPIGatewayModel) {
			apiGwModel = (TemplateAPIGatewayModel) templateModel;
			try {
				policy = mapper.readValue(apiGwModel.getParentPolicyPayload(), Policy.class);
			} catch (IOException e) {
				return null;
			}
		}
		if (policy == null) {
			return null;
		} else {
			List<String> stageKeysFromPolicy = PolicyUtils.getStageKeysFromPolicy(policy, policyActionId);
			if (CollectionUtils.eitherNullOrEmpty(stageKeysFromPolicy)) {
				return null;
			}
			// When an action appears under several stages, only the first key decides; e.g. a
			// first key of "requestPayloadProcessing" gives "request".
			String stagekey = stageKeysFromPolicy.get(0);
			if (stagekey.startsWith("request")) {
				return "request";
			} else if (stagekey.startsWith("response")) {
				return "response";
			}
		}
		return null;
	}
}
