package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.rule.Rule;
import com.zallador.pg.exceptions.BadRequestException;

/**
 * Interface for various rule validator implementations, used when validating the {@link Rule} objects.
 *
 * @param <T> Child class of {@link Rule} for which validation should be done
 */
public interface IRuleValidator<T extends Rule> {

    /**
     * This method is used to validate {@link Rule} of specified child class
     *
     * @param rule RuleConfiguration for which validation should be performed
     * @return returns {@code true} when Rule is valid
     * @throws BadRequestException Validation error shall be reported
     */
    boolean validate(T rule) throws BadRequestException;

}
