/*
 * Lets code that works on JWT strategies also use other strategies whose token type is a JWT. The
 * converter decides for each strategy whether it can be seen as a JWT strategy. JWTStrategy is a
 * thin wrapper that forwards every call except getTokenTypeClass to the wrapped strategy.
 * Lifecycle calls that return a strategy give back a wrapper again, so a strategy stays a
 * JWTStrategy through create, load and update.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import java.util.Collection;

import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;

/**
 * Finds applications by the JWT of the request, through the authentication strategies that accept
 * JWTs.
 */
public final class JWTBasedAppFinder {

    private JWTBasedAppFinder() {
    }

    /**
     * Offers the strategies that validate JWTs (the JWT strategies, and the OAuth2 strategies whose
     * tokens are JWTs) as JWT strategies; gives null for the other strategies.
     */
    public static class JWTOAuth2ToJWTConvertor implements AuthStrategy.AuthStrategyConverter<JWTStrategy, JWT> {

        @Override
        public JWTStrategy convert(AuthStrategy strategy) {
            if (strategy == null) {
                return null;
            }
            // A strategy that already is a JWTStrategy is returned as it is, so it is never
            // wrapped twice.
            if (strategy instanceof JWTStrategy) {
                return (JWTStrategy) strategy;
            }
            Class<?> tokenClass = strategy.getTokenTypeClass();
            // isAssignableFrom also accepts subtypes of JWT as the token class; a strategy with a
            // null token class is not converted.
            if (tokenClass != null && JWT.class.isAssignableFrom(tokenClass)) {
                return new JWTStrategy(strategy);
            }
            return null;
        }
    }

    /**
     * A strategy that validates JWTs, seen through its JWT token type.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static class JWTStrategy implements AuthStrategy<JWT, JWTStrategy> {

        // Held as a raw type because the delegate's own token type may be a JWT subtype, so tokens
        // are passed to it unchecked.
        private final AuthStrategy delegate;

        public JWTStrategy(AuthStrategy delegate) {
            this.delegate = delegate;
        }

        public AuthStrategy getDelegate() {
            return delegate;
        }

        private JWTStrategy wrap(Object strategy) {
            // A null result stays null, a result that is the delegate itself gives back this
            // wrapper instead of a new one, and any other strategy is wrapped anew.
            return strategy == null ? null : strategy == delegate ? this : new JWTStrategy((AuthStrategy) strategy);
        }

        @Override
        public String getName() {
            return delegate.getName();
        }

        @Override
        public Class<JWT> getTokenTypeClass() {
            // Reports JWT even when the delegate declares a subtype of JWT.
            return JWT.class;
        }

        @Override
        public Type getType() {
            return delegate.getType();
        }

        @Override
        public String getAuthServerAlias() {
            return delegate.getAuthServerAlias();
        }

        @Override
        public boolean isApplicable(JWT token) {
            return delegate.isApplicable(token);
        }

        @Override
        public AuthStrategyResponse authenticate(JWT token, IdentityContext identityContext) {
            return delegate.authenticate(token, identityContext);
        }

        @Override
        public AuthStrategyResponse authenticate(JWT token, IdentityContext identityContext,
                AuthStrategyResponse response) {
            return delegate.authenticate(token, identityContext, response);
        }

        @Override
        public JWTStrategy onCreate(SecretsStore secretsStore) {
            return wrap(delegate.onCreate(secretsStore));
        }

        @Override
        public void onDelete(SecretsStore secretsStore) {
            delegate.onDelete(secretsStore);
        }

        @Override
        public JWTStrategy onUpdate(AuthStrategy oldStrategy, SecretsStore secretsStore) {
            // A wrapped old strategy is unwrapped first, so the delegate receives a plain
            // strategy; any other old strategy, null included, is passed on unchanged.
            AuthStrategy old = oldStrategy instanceof JWTStrategy ? ((JWTStrategy) oldStrategy).delegate : oldStrategy;
            return wrap(delegate.onUpdate(old, secretsStore));
        }

        @Override
        public JWTStrategy onLoad(SecretsStore secretsStore) {
            return wrap(delegate.onLoad(secretsStore));
        }

        @Override
        public Collection<String> indexClientId() {
            return delegate.indexClientId();
        }

        @Override
        public Collection<String> indexAudience() {
            return delegate.indexAudience();
        }
    }
}
