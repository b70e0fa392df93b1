// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import com.zallador.util.IDataMap;

/**
 * What the host's OAuth check learnt about the access token of the current request.
 */
public class OAuthRuntimeData {

    private final String clientId;
    private final String resourceOwnerId;
    private final IDataMap introspectionResponse;

    public OAuthRuntimeData(String clientId, String resourceOwnerId, IDataMap introspectionResponse) {
        this.clientId = clientId;
        this.resourceOwnerId = resourceOwnerId;
        this.introspectionResponse = introspectionResponse;
    }

    public String getClientId() {
        return clientId;
    }

    public String getResourceOwnerId() {
        return resourceOwnerId;
    }

    public IDataMap getIntrospectionResponse() {
        return introspectionResponse;
    }
}
