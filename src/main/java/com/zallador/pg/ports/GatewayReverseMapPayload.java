/*
 * Serializable holder for the ids indexed under one key of a reverse index, kept in a concurrent
 * set.
 */
package com.zallador.pg.ports;

import java.io.Serializable;
import java.util.Set;

import com.zallador.apigateway.ds.ConcurrentHashSet;

/**
 * The ids indexed under one key of a reverse index.
 */
public class GatewayReverseMapPayload implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> ids = new ConcurrentHashSet<String>();

    public GatewayReverseMapPayload() {
    }

    public GatewayReverseMapPayload(Set<String> ids) {
        setIds(ids);
    }

    public Set<String> getIds() {
        return ids;
    }

    /**
     * Copies the given ids into a new set, so later changes to the caller's set do not appear
     * here; null gives an empty set.
     */
    public void setIds(Set<String> ids) {
        this.ids = new ConcurrentHashSet<String>();
        if (ids != null) {
            this.ids.addAll(ids);
        }
    }

    @Override
    public String toString() {
        return "GatewayReverseMapPayload" + ids;
    }
}
