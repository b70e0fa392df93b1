// Stand-in for the host's security framework class (not served by any registry): only the members this project calls.
package com.zallador.security.jaas.principals;

import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

/** A role principal: its name and, optionally, a qualified name (e.g. with a domain). */
public class SagRolePrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String qualifiedName;

    public SagRolePrincipal(String name, String qualifiedName) {
        this.name = name;
        this.qualifiedName = qualifiedName == null ? name : qualifiedName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SagRolePrincipal && Objects.equals(qualifiedName, ((SagRolePrincipal) o).qualifiedName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(qualifiedName);
    }

    @Override
    public String toString() {
        return qualifiedName;
    }
}
