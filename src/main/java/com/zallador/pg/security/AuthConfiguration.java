package com.zallador.pg.security;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps "resource_method" keys (lower case, e.g. "apis_get") to the privileges that allow the call.
 */
public class AuthConfiguration {

    private Map<String, List<String>> authMap = new HashMap<>();

    public Map<String, List<String>> getAuthMap() {
        return authMap;
    }

    public void setAuthMap(Map<String, List<String>> authMap) {
        this.authMap = authMap != null ? authMap : new HashMap<>();
    }
}
