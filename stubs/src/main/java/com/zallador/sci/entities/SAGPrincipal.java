// Stand-in for the cloud identity manager client (not served by any registry): only the members this project calls.
package com.zallador.sci.entities;

/** The result of an authentication: the authenticated principal's data. */
public class SAGPrincipal<T> {

    private final T principal;

    public SAGPrincipal(T principal) {
        this.principal = principal;
    }

    public T getPrincipal() {
        return principal;
    }
}
