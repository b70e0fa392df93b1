/*
 * Serializable model telling where a policy action is placed: the sequences it runs in, the
 * placement kind and, for the two relative placements, the template ids to anchor on. Every
 * accessor just reads or writes a field with no checks, so keeping orderPosition and
 * policyTemplateIDs in agreement is up to the caller.
 */
package com.zallador.apigateway.api.model.policy.template.order;

import com.zallador.apigateway.api.model.policy.template.PolicyActionSequenceType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

@ApiModel(value = "PolicyActionOrder", description = "PolicyActionOrder is used to specify the policy enforcement order in its respective stage")
public class PolicyActionOrder implements Serializable {

    /**
     * A list, so one action may be marked for several sequences at once; null until set.
     */
    @ApiModelProperty(name = "sequence", value = "Sequence of the policy enforcement.\n" +
        " 1. insequence - Stages or policies marked with this sequence will be executed when the request comes to API Gateway and before the request dispatched to native service. \n" +
        " 2. outsequence - Stages or policies marked with this sequence will be executed when the request goes out of API Gateway to the invoker. \n" +
        " 3. faultsequence - Stages or policies marked with this sequence will be executed when native service return any error")
    private List<PolicyActionSequenceType> sequence;

    /**
     * Null until set; no default position is chosen here.
     */
    @ApiModelProperty(name = "orderPosition", value = "Order of the policy enforcement. \n" +
        " 1. First - policy enforcement needs to be added in its respective stage. \n" +
        " 2. Last - policy enforcement needs to be added as last in its respective stage. \n" +
        " 3. Before First occurrence - Policy needs to be added before the first occurrence of policyTemplateIds specified. \n" +
        " 4. After last occurrence - Policy needs to be added after last occurrence of policyTemplateIds specified")
    private OrderType orderPosition;

    /**
     * Has no swagger description. As a primitive it is false until set, and the
     * getIsCustomOrderSupported and setIsCustomOrderSupported pair names the bean property
     * isCustomOrderSupported.
     */
    private boolean isCustomOrderSupported;

    /**
     * Read together with orderPosition; for first and last the description gives these ids no
     * role.
     */
    @ApiModelProperty(name = "policyTemplateIDs", value = "List of policy template ids needed to process the order before first occurrence and after last occurrence")
    private List<String> policyTemplateIDs;

    /**
     * Fixed so Java serialization uses this id instead of one derived from the class layout.
     */
    private static final long serialVersionUID = 1L;

    public OrderType getOrderPosition() {
        return orderPosition;
    }

    public void setOrderPosition(OrderType orderPosition) {
        this.orderPosition = orderPosition;
    }

    public List<String> getPolicyTemplateIDs() {
        return policyTemplateIDs;
    }

    public void setPolicyTemplateIDs(List<String> policyTemplateIDs) {
        this.policyTemplateIDs = policyTemplateIDs;
    }

    public List<PolicyActionSequenceType> getSequence() {
        return sequence;
    }

    public void setSequence(List<PolicyActionSequenceType> sequence) {
        this.sequence = sequence;
    }

    public boolean getIsCustomOrderSupported() {
        return isCustomOrderSupported;
    }

    public void setIsCustomOrderSupported(boolean isCustomOrderSupported) {
        this.isCustomOrderSupported = isCustomOrderSupported;
    }
}
