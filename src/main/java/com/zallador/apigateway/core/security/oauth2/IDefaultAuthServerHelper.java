/*
 * Supplies the name of the default auth server, looked up under BEAN_NAME.
 */
package com.zallador.apigateway.core.security.oauth2;

public interface IDefaultAuthServerHelper {

    String BEAN_NAME = "defaultAuthServerHelper";

    String getDefaultAuthServer();

}
