package com.zallador.apigateway.api.model.policy.template;

import com.zallador.apigateway.api.model.InternationalizedString;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

/**
 * APIModel class. This class provides information about the stage or
 * policy-type to which the policy belongs.
 */
@ApiModel(value = "PolicyEnforcementStage", description =
		"Each Policy Stage contains one or more policies. "
				+ "It provide you a the list of policy enforcement associated with each stage and its sequence either in, out or fault.")
public class PolicyEnforcementStage implements Serializable {

	/**
	 * Kept at 1L. Subclasses declare their own value, so each class's serialized form is versioned
	 * separately.
	 */
	private static final long serialVersionUID = 1L;
	public static final String POLICYENFORCEMENTSTAGE_ID = "stages";

	@ApiModelProperty(name = "stageKey", value = "The unique key for the stage.")
	private String stageKey;

	@ApiModelProperty(name = "names", value = "Stage name with corresponding locale")
	private List<InternationalizedString> names;

	@ApiModelProperty(name = "descriptions", value = "Stage description with corresponding locale")
	private List<InternationalizedString> descriptions;

	/**
	 * Holds plain strings only. The facade subclass keeps the full template objects in a separate
	 * list.
	 */
	@ApiModelProperty(name = "policyActionTempaltes", value = "The list of policy enforcements can be applied on the respective stage.")
	private List<String> policyActionTemplates;

	/**
	 * No default is set, so this stays null until assigned. The enum has no value for "no
	 * sequence".
	 */
	@ApiModelProperty(name = "sequence", value = "Sequence of the stage.\n "
			+ "1. insequence - Stages or policies marked with this sequence will be executed when the request comes to API Gateway and before the request dispatched to native service. \n "
			+ "2. outsequence - Stages or policies marked with this sequence will be executed when the request goes out of API Gateway to the invoker. \n "
			+ "3. faultsequence - Stages or policies marked with this sequence will be executed when native service return any error.")
	private PolicyActionSequenceType sequence;

	/**
	 * @return the stageKey
	 */
	public String getStageKey() {
		return stageKey;
	}

	/**
	 * @param stageKey the stageKey to set
	 */
	public void setStageKey(String stageKey) {
		this.stageKey = stageKey;
	}

	/**
	 * @return the names
	 */
	public List<InternationalizedString> getNames() {
		return names;
	}

	/**
	 * @param names the names to set
	 */
	public void setNames(List<InternationalizedString> names) {
		this.names = names;
	}

	/**
	 * @return the descriptions
	 */
	public List<InternationalizedString> getDescriptions() {
		return descriptions;
	}

	/**
	 * @param description the descriptions to set
	 */
	public void setDescriptions(List<InternationalizedString> description) {
		// The parameter is named description but fills the descriptions list. The whole list is
		// replaced, not appended to.
		this.descriptions = description;
	}

	/**
	 * @return the policyActionTemplates
	 */
	public List<String> getPolicyActionTemplates() {
		return policyActionTemplates;
	}

	/**
	 * @param policyActions the policyActionTemplates to set
	 */
	public void setPolicyActionTemplates(List<String> policyActions) {
		// Stores the caller's list as it is, without copying. Later changes the caller makes to
		// that list show up in this stage.
		this.policyActionTemplates = policyActions;
	}

	/**
	 * @return the sequence
	 */
	public PolicyActionSequenceType getSequence() {
		return sequence;
	}

	/**
	 * @param sequence the sequence to set
	 */
	public void setSequence(PolicyActionSequenceType sequence) {
		this.sequence = sequence;
	}

}
