// Stand-in for the host's security framework class (not served by any registry): only the members this project calls.
package com.zallador.security.identity;

import java.util.Collections;
import java.util.Map;

import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;

/** A validated security token (e.g. from a SAML assertion): user, roles, groups and attributes. */
public class SagSecurityToken {

    private final SagUserPrincipal user;
    private final SagRolePrincipal[] roles;
    private final SagGroupPrincipal[] groups;
    private final Map<String, String> attributes;

    public SagSecurityToken(SagUserPrincipal user, SagRolePrincipal[] roles, SagGroupPrincipal[] groups,
            Map<String, String> attributes) {
        this.user = user;
        this.roles = roles == null ? new SagRolePrincipal[0] : roles;
        this.groups = groups == null ? new SagGroupPrincipal[0] : groups;
        this.attributes = attributes == null ? Collections.emptyMap() : attributes;
    }

    public SagUserPrincipal getSagUserPrincipal() {
        return user;
    }

    public SagRolePrincipal[] getSagRolePrincipals() {
        return roles.clone();
    }

    public SagGroupPrincipal[] getSagGroupPrincipals() {
        return groups.clone();
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
