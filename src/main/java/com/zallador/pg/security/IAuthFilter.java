package com.zallador.pg.security;

/**
 * Checks users against the privileges configured for a resource and method.
 */
public interface IAuthFilter {

    boolean isAuthorizedUser(String username, String resource, MethodType method);
}
