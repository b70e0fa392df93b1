/*
 * Defines a pluggable authentication strategy for a token type T, self-typed by E so that
 * lifecycle callbacks return the concrete strategy. A strategy checks whether a token applies to
 * it, authenticates it into an AuthStrategyResponse, and exposes keys for indexing.
 */
package com.zallador.apigateway.api.model.security.strategy;

public interface AuthStrategy<T, E extends AuthStrategy<T, E>> extends AuthStrategyEvent<T, E>,
		AuthStrategyIndexer {
	public enum Type { JWT_RSA, JWT_HSA, OPENID_CONNECT_RSA, OPENID_CONNECT_HSA, OAUTH2, OAUTH2_LOCAL_RSA, OAUTH2_LOCAL_HSA, COMPOSITE; }

	public String getName();

	public Class<T> getTokenTypeClass();

	public Type getType();

	public String getAuthServerAlias();

	public boolean isApplicable(T token);

	public AuthStrategyResponse authenticate(T token, IdentityContext identityContext);

 	/**
 	 * Unless an implementation overrides it, this form ignores the token and context and returns
 	 * the passed response unchanged.
 	 */
 	default public AuthStrategyResponse authenticate(T token, IdentityContext identityContext, AuthStrategyResponse response) {
		return response;
	}

    public static interface AuthStrategyConverter<T extends AuthStrategy<S, T>, S> {
        public T convert(AuthStrategy strategy);
    }

    public static interface AuthStrategyMatcher {
        public boolean match(AuthStrategy strategy);
    }
}
