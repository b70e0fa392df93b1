package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.pg.exceptions.BadRequestException;

/**
 * Interface for various Alias Validator implementations, used when validating the {@link Alias} objects
 *
 * @param <T> Child class of {@link Alias} for which validation should be done
 */
public interface IAliasValidator<T extends Alias> {

    /**
     * This method is used to validate {@link Alias} of specified child class in request
     *
     * @param alias for which validation should be performed
     * @return returns {@code true} when Alias is valid
     * @throws BadRequestException Validation error shall be reported
     */
    boolean validate(T alias) throws BadRequestException;

    /**
     * Duplicate alias name checking.
     *
     * @param alias for which validation should be performed
     * @return returns {@code true} when there is no duplicate newAlias in request
     * @throws BadRequestException Validation error shall be reported
     */
    default boolean validateDuplicateAliasName (T alias) throws BadRequestException{
        // Accepts every alias by default, so an implementation that must reject duplicate names
        // has to override this.
        return true;
    };
}
