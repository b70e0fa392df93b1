package com.zallador.pg.exceptions;

import com.zallador.apigateway.api.model.policy.exception.EnforcementValidationMessage;

import java.util.Collections;
import java.util.List;

/**
 * The policy enforcements of an API are invalid; carries the validation errors (their
 * {@code toString()} is the JSON sent back to the client).
 */
public class EnforcementValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final transient List<EnforcementValidationMessage> errorList;

    public EnforcementValidationException(String message, List<EnforcementValidationMessage> errorList) {
        super(message);
        this.errorList = errorList;
    }

    public EnforcementValidationException(String message, EnforcementValidationMessage error) {
        this(message, Collections.singletonList(error));
    }

    public List<EnforcementValidationMessage> getErrorList() {
        return errorList;
    }
}
