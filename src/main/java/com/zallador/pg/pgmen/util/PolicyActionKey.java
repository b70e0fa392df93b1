package com.zallador.pg.pgmen.util;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identity of a policy on one scope: its type and name, the API it is for and the scope key.
 */
public class PolicyActionKey implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Separates the parts of a serialized key. */
    public static final String SEPARATOR = "#";

    private final PolicyType type;
    private final String name;
    private final String serviceName;
    private final String serviceDisplayName;
    private final String apiId;
    private final String scope;

    public PolicyActionKey(IPolicyInfo info, String scope) {
        this.type = info.getPolicyType();
        this.name = info.getName();
        this.serviceName = info.getServiceName();
        this.serviceDisplayName = info.getApiName();
        this.apiId = info.getApiId();
        this.scope = scope;
    }

    public PolicyType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceDisplayName() {
        return serviceDisplayName;
    }

    /**
     * The key does not carry the API version; policies are told apart by API id and scope.
     */
    public String getApiVersion() {
        return null;
    }

    public String getApiId() {
        return apiId;
    }

    public String getScope() {
        return scope;
    }

    /**
     * type#name#apiId#scope; the policy name is the second part.
     */
    public String serializeAsString() {
        return String.join(SEPARATOR, String.valueOf(type), String.valueOf(name), String.valueOf(apiId), String.valueOf(scope));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PolicyActionKey)) {
            return false;
        }
        PolicyActionKey other = (PolicyActionKey) o;
        return type == other.type && Objects.equals(name, other.name) && Objects.equals(apiId, other.apiId)
                && Objects.equals(scope, other.scope);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name, apiId, scope);
    }

    @Override
    public String toString() {
        return serializeAsString();
    }
}
