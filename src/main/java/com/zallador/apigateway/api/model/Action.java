/*
 * Serializable set of operations that can be applied to a gateway asset.
 */
package com.zallador.apigateway.api.model;

import java.io.Serializable;

/**
 * Action enum.
 */
public enum Action implements Serializable {
    CREATE, 
    UPDATE, 
    GET,
    DELETE,
    ACTIVATE,
    DEACTIVATE,
    PUBLISH,
    REPUBLISH,
    UNPUBLISH;
}
