package com.zallador.apigateway.core.security;

/**
 * Validates a token and reports the outcome.
 *
 * @param <R> the validation result
 * @param <T> the token, with what its validation needs (keys, request context)
 * @param <K> the form of the raw token value
 */
public interface TokenValidator<R, T, K> {

    R validate(T token);
}
