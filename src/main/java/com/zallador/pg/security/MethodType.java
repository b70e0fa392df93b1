/*
 * Lists five HTTP request methods as constants, declared in this order.
 */
package com.zallador.pg.security;

public enum MethodType {
    GET,
    POST,
    PUT,
    DELETE,
    PATCH
}
