/*
 * An immutable value key of service id, operation and method, compared field by field with nulls
 * allowed, so it can key hash maps and sets.
 */
package com.zallador.pg.pgmen;

import java.io.Serializable;
import java.util.Objects;

/**
 * The part of an API a request is for: the service (API id), the operation or resource path
 * and, for REST, the HTTP method.
 */
public class RuntimeScope implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String serviceId;
    private final String operation;
    private final String method;

    public RuntimeScope(String serviceId, String operation, String method) {
        this.serviceId = serviceId;
        this.operation = operation;
        this.method = method;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getOperation() {
        return operation;
    }

    public String getMethod() {
        return method;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof test lets a subclass instance compare equal to a base one when the three
        // fields match.
        if (!(o instanceof RuntimeScope)) {
            return false;
        }
        RuntimeScope other = (RuntimeScope) o;
        // Objects.equals treats two nulls as equal, so two scopes with a null method are equal
        // when the other fields match.
        return Objects.equals(serviceId, other.serviceId) && Objects.equals(operation, other.operation)
                && Objects.equals(method, other.method);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so equal scopes land in the same bucket.
        return Objects.hash(serviceId, operation, method);
    }

    @Override
    public String toString() {
        return "RuntimeScope[" + serviceId + ", " + operation + ", " + method + "]";
    }
}
