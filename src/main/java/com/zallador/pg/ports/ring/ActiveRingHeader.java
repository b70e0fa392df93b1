package com.zallador.pg.ports.ring;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.oauth2.MaterializedToken;
import com.zallador.apigateway.api.model.oauth2.ScopeData;
import com.zallador.apigateway.api.model.oauth2.Token;
import com.zallador.pg.ports.LocalPortConfig;

/**
 * What the dataspace ring carries: the gateway entities shared between data centers (the OAuth2
 * runtime data: client registrations, scope data, materialized tokens and authorization codes), and
 * the reverse indices shared the same way (none: the reverse indices of these entities are kept by
 * each data center).
 */
public final class ActiveRingHeader {

    private static final Map<GatewayEntityType, LocalPortConfig> LOCAL_PORTS = new EnumMap<GatewayEntityType, LocalPortConfig>(
            GatewayEntityType.class);

    private static final Set<ReverseIndexType> CLUSTER_INDICES = Collections.unmodifiableSet(EnumSet.noneOf(ReverseIndexType.class));

    static {
        add(GatewayEntityType.CLIENT_REGISTRATION, ClientRegistration.class);
        add(GatewayEntityType.SCOPE_DATA, ScopeData.class);
        add(GatewayEntityType.MATERIALIZED_TOKEN, MaterializedToken.class);
        add(GatewayEntityType.AUTH_CODE, Token.class);
    }

    private ActiveRingHeader() {
    }

    private static void add(GatewayEntityType type, Class<?> entityClass) {
        LOCAL_PORTS.put(type, new LocalPortConfig(type, entityClass));
    }

    public static Collection<LocalPortConfig> getAllLocalPortConfigs() {
        return Collections.unmodifiableCollection(LOCAL_PORTS.values());
    }

    /**
     * @return the port of the entity type; for a type the ring does not carry, a port reading the
     *         entities as plain objects
     */
    public static LocalPortConfig getLocalPortConfig(GatewayEntityType type) {
        LocalPortConfig config = LOCAL_PORTS.get(type);
        return config != null ? config : new LocalPortConfig(type, Object.class);
    }

    public static Set<ReverseIndexType> getClusterIndices() {
        return CLUSTER_INDICES;
    }
}
