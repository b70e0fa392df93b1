/*
 * Enumerates the three points at which a stage or policy runs: on the incoming request, on the
 * outgoing response, and when the native service fails.
 */
package com.zallador.apigateway.api.model.policy.template;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * This enumerates the possible Policy Sequence types.
 */
@ApiModel(value = "PolicyActionSequenceType", description = "This class represent the sequence where the policy get executed")
public enum PolicyActionSequenceType {
	
	/**
	 * Constant names are lowercase, so Jackson's default enum handling reads and writes them
	 * exactly as insequence, outsequence and faultsequence.
	 */
	@ApiModelProperty(name = "insequence", value = "This sequence represent stages or policies marked with this sequence will be executed when the request comes to API Gateway")
	insequence,
	
	@ApiModelProperty(name = "outsequence", value = "This sequence represent stages or policies marked with this sequence will be executed when the request "
			+ "goes out of API Gateway to the invoker")
	outsequence,
	
	@ApiModelProperty(name = "faultsequence", value = "This sequence represent stages or policies marged with this sequence will be executed when native "
			+ "service throws or return any error ")
	faultsequence
}
