/*
 * Holds one policy enforcement validation error: the kind of error, the id of the template it
 * conflicts with, and whether the conflict is in the same stage. Jackson can build it through the
 * no-argument constructor and the setters, while the three-argument constructor sets all fields at
 * once.
 */
package com.zallador.apigateway.api.model.policy.exception;

import com.fasterxml.jackson.annotation.JsonInclude;
import io.swagger.annotations.ApiModel;
import java.io.Serializable;

/**
 * A null errorType or conflictTemplateId is left out of the JSON; sameStage is a primitive, so it
 * is always written, as false when never set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "EnforcementValidationError", description = "Kind of a policy enforcement validation error and the template it conflicts with")
public class EnforcementValidationError implements Serializable {
	private ErrorType errorType;
	private String conflictTemplateId;
	private boolean sameStage;

	private static final long serialVersionUID = 1L;

	public enum ErrorType {
		occurrence
	}

	public EnforcementValidationError() {
	}

	public EnforcementValidationError(ErrorType errorType, String conflictTemplateId, boolean sameStage) {
		this.errorType = errorType;
		this.conflictTemplateId = conflictTemplateId;
		this.sameStage = sameStage;
	}

	public ErrorType getErrorType() {
		return errorType;
	}

	public void setErrorType(ErrorType errorType) {
		this.errorType = errorType;
	}

	public String getConflictTemplateId() {
		return conflictTemplateId;
	}

	public void setConflictTemplateId(String conflictTemplateId) {
		this.conflictTemplateId = conflictTemplateId;
	}

	public boolean isSameStage() {
		return sameStage;
	}

	public void setSameStage(boolean sameStage) {
		this.sameStage = sameStage;
	}
}
