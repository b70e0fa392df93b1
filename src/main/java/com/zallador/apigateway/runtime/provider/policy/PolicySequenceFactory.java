package com.zallador.apigateway.runtime.provider.policy;

import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.template.PolicyActionSequenceType;
import com.zallador.pg.policy.IPolicySequence;

import java.util.List;
import java.util.Map;

public class PolicySequenceFactory {
	public final static String BEAN_NAME = "policySequenceFactory";
	
	private Map<String, List<String>> sequenceAndStages;
	
	/**
	 * Creates an IPolicySequence and appends a stage sequence for every stage
	 * configured for the sequence type, in the configured order.
	 *
	 * @param sequenceType the type of the sequence to create
	 * @param type the service type
	 * @return the created policy sequence
	 */
	public IPolicySequence createPolicySequence(PolicyActionSequenceType sequenceType, ServiceType type){
		// Stages are looked up by the enum's toString(). sequenceAndStages must be set and contain
		// this key, or this throws NullPointerException.
		String sequenceKey = sequenceType.toString();
		PolicySequence sequence = new PolicySequence(sequenceType, type);
		List<String> stages = this.sequenceAndStages.get(sequenceKey);
		// The configured list order becomes the mediation order. Each stage sequence gets the same
		// service type.
		stages.stream().forEach(stageKey -> {
			StageSequence stageSequence = new StageSequence(type);
			stageSequence.setStageKey(stageKey);
			sequence.addStage(stageSequence);
		});
		return sequence;
	}

	public Map<String, List<String>> getSequenceAndStages() {
		return sequenceAndStages;
	}

	public void setSequenceAndStages(
			Map<String, List<String>> stagesForPolicies) {
		this.sequenceAndStages = stagesForPolicies;
	}

}
