package com.zallador.apigateway.core.security.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.init.BeanConfigUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

/**
 * A strategy bound to an OAuth2 client of an authorization server: the client id, the client
 * registration (with its secret), an optional audience, and optionally the configuration to
 * register the client dynamically (DCR). With a DCR configuration, creating the strategy registers
 * the client with the authorization server, updating it updates the client, and deleting it
 * removes the client; the client secret is kept in the secrets store.
 *
 * @param <T> the token type
 * @param <E> the strategy type itself
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class ScopedBaseStrategy<T, E extends ScopedBaseStrategy<T, E>> extends BaseStrategy<T, E> {

    protected final String clientId;
    protected final String audience;
    protected final DynamicClientRegistrationConfig dcrConfig;
    protected final ClientRegistration clientRegistration;

    protected ScopedBaseStrategy(Type type, String id, String name, String description, String authServerAlias,
                                 SupplierContext supplierContext, String clientId, String audience,
                                 DynamicClientRegistrationConfig dcrConfig, ClientRegistration clientRegistration) {
        super(type, id, name, description, authServerAlias, supplierContext);
        this.clientId = clientId;
        this.audience = audience;
        this.dcrConfig = dcrConfig;
        this.clientRegistration = clientRegistration;
    }

    /** A builder holding the values of this strategy. */
    protected abstract ScopedBuilder<E, T, ?> toBuilder();

    public String getClientId() {
        return clientId;
    }

    public String getAudience() {
        return audience;
    }

    public DynamicClientRegistrationConfig getDcrConfig() {
        return dcrConfig;
    }

    public ClientRegistration getClientRegistration() {
        return clientRegistration;
    }

    /** A copy of this strategy with the given DCR configuration. */
    public E setDCRConfig(DynamicClientRegistrationConfig dcrConfig) {
        return toBuilder().withDcrConfig(dcrConfig).build();
    }

    @JsonIgnore
    @Override
    public Class<T> getTokenTypeClass() {
        return tokenType();
    }

    /** The class of the tokens this strategy validates. */
    protected abstract Class<T> tokenType();

    @Override
    public E onCreate(SecretsStore secretsStore) {
        ScopedBuilder<E, T, ?> builder = toBuilder();
        if (id == null) {
            builder.withId(UUID.randomUUID().toString());
        }
        register(builder, clientId, secretsStore);
        E created = builder.build();
        created.writeOwnSecrets(secretsStore);
        return created;
    }

    @Override
    public E onUpdate(AuthStrategy oldStrategy, SecretsStore secretsStore) {
        ScopedBuilder<E, T, ?> builder = toBuilder();
        String registeredClientId = clientId;
        if (isBlank(registeredClientId) && oldStrategy instanceof ScopedBaseStrategy) {
            registeredClientId = ((ScopedBaseStrategy<?, ?>) oldStrategy).getClientId();
        }
        register(builder, registeredClientId, secretsStore);
        E updated = builder.build();
        updated.writeOwnSecrets(secretsStore);
        return updated;
    }

    @Override
    public void onDelete(SecretsStore secretsStore) {
        if (dcrConfig != null && !isBlank(clientId)) {
            try {
                oAuth2Manager().removeClientRegistration(clientId, authServerAlias);
            } catch (Exception e) {
                throw new IllegalStateException("Unable to remove the client " + clientId + " from " + authServerAlias, e);
            }
        }
        if (clientRegistration != null && !isBlank(clientRegistration.getClientId()) && hasCleaner(secretsStore)) {
            secretsStore.getCleaner().removeSecret(clientRegistration.getClientSecretMask().getMaskHandle().handle);
        }
        removeOwnSecrets(secretsStore);
    }

    @SuppressWarnings("unchecked")
    @Override
    public E onLoad(SecretsStore secretsStore) {
        return (E) this;
    }

    @Override
    public Collection<String> indexClientId() {
        return isBlank(clientId) ? Collections.emptyList() : Collections.singletonList(clientId);
    }

    @Override
    public Collection<String> indexAudience() {
        return isBlank(audience) ? Collections.emptyList() : Collections.singletonList(audience);
    }

    /** Writes the secrets the strategy holds besides the client secret (none by default). */
    protected void writeOwnSecrets(SecretsStore secretsStore) {
        // no secrets of its own
    }

    /** Removes the secrets the strategy holds besides the client secret (none by default). */
    protected void removeOwnSecrets(SecretsStore secretsStore) {
        // no secrets of its own
    }

    /**
     * With a DCR configuration, registers (or updates) the client with the authorization server and
     * puts the registration into the builder; the registration's secret goes to the secrets store.
     * Without one, only the secret of a given registration is stored.
     */
    private void register(ScopedBuilder<E, T, ?> builder, String registeredClientId, SecretsStore secretsStore) {
        ClientRegistration registration = clientRegistration;
        if (dcrConfig != null) {
            try {
                registration = isBlank(registeredClientId) ? oAuth2Manager().create(dcrConfig, authServerAlias)
                        : oAuth2Manager().update(dcrConfig, registeredClientId, authServerAlias);
            } catch (Exception e) {
                throw new IllegalStateException("Unable to register the client with " + authServerAlias, e);
            }
            if (registration != null) {
                builder.withClientRegistration(registration)
                        .withClientId(registration.getClientId())
                        .withDcrConfig(new DynamicClientRegistrationConfig.Builder(dcrConfig)
                                .withClientId(registration.getClientId())
                                .withClientSecret(null)
                                .build());
            }
        }
        if (registration != null && secretsStore != null && secretsStore.getWriter() != null) {
            registration.writeSecret(secretsStore.getWriter());
        }
    }

    private static IOAuth2Manager oAuth2Manager() {
        return (IOAuth2Manager) BeanConfigUtil.getInstance().getBean("oAuth2Manager");
    }

    protected static boolean hasCleaner(SecretsStore secretsStore) {
        return secretsStore != null && secretsStore.getCleaner() != null;
    }

    protected static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Builder of the client bound strategies.
     *
     * @param <T> the strategy built
     * @param <K> its token type
     * @param <S> the builder type itself
     */
    public abstract static class ScopedBuilder<T extends ScopedBaseStrategy<K, T>, K, S extends ScopedBuilder<T, K, S>>
            extends BaseStrategy.BaseStrategyBuilder<T, K, S> {

        protected String clientId;
        protected String audience;
        protected DynamicClientRegistrationConfig dcrConfig;
        protected ClientRegistration clientRegistration;

        protected ScopedBuilder() {
            super();
        }

        protected ScopedBuilder(T entity) {
            super(entity);
            this.clientId = entity.clientId;
            this.audience = entity.audience;
            this.dcrConfig = entity.dcrConfig;
            this.clientRegistration = entity.clientRegistration;
        }

        public S withClientId(String clientId) {
            this.clientId = clientId;
            return getThis();
        }

        public S withAudience(String audience) {
            this.audience = audience;
            return getThis();
        }

        public S withDcrConfig(DynamicClientRegistrationConfig dcrConfig) {
            this.dcrConfig = dcrConfig;
            return getThis();
        }

        public S withClientRegistration(ClientRegistration clientRegistration) {
            this.clientRegistration = clientRegistration;
            return getThis();
        }
    }
}
