package com.zallador.apigateway.auth.saml;

/**
 * The serviceData part of the integration answer: the logged-in user.
 */
public class ServiceData {

    private UserInfo userInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
