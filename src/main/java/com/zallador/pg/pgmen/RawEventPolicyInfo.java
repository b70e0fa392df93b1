/*
 * A policy with no service at construction, whose API name can be overridden locally and whose
 * equality rests on name, type, API id and scope.
 */
package com.zallador.pg.pgmen;

import java.util.Objects;

/**
 * An event policy defined once and bound to APIs later; until then it has no service.
 */
public abstract class RawEventPolicyInfo extends EventPolicyInfo {
    private static final long serialVersionUID = 1L;

    /**
     * Null until set, and while null, getApiName falls back to the superclass value.
     */
    protected String _apiName = null;

    public RawEventPolicyInfo(String name, PolicyType policyType) {
        super(name, null, policyType);
    }

    @Override
    public String getApiName() {
        return _apiName != null ? _apiName : super.getApiName();
    }

    @Override
    public void setApiName(String apiName) {
        _apiName = apiName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass comparison means an instance of one subclass never equals an instance of
        // another, even with the same fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RawEventPolicyInfo other = (RawEventPolicyInfo) o;
        return Objects.equals(getName(), other.getName()) && getPolicyType() == other.getPolicyType()
                && Objects.equals(getApiId(), other.getApiId()) && getScope() == other.getScope();
    }

    @Override
    public int hashCode() {
        // Scope is left out of the hash, but equal objects still share name, type and API id, so
        // they hash alike.
        return Objects.hash(getName(), getPolicyType(), getApiId());
    }
}
