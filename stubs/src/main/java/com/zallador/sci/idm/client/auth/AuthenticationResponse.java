// Stand-in for the cloud identity manager client (not served by any registry): only the members this project calls.
package com.zallador.sci.idm.client.auth;

import com.zallador.sci.entities.SAGCloudUser;

public class AuthenticationResponse {

    private final SAGCloudUser userInfo;

    public AuthenticationResponse(SAGCloudUser userInfo) {
        this.userInfo = userInfo;
    }

    public SAGCloudUser getUserInfo() {
        return userInfo;
    }
}
