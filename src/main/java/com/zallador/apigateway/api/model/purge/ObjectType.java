package com.zallador.apigateway.api.model.purge;

/**
 * Renaming a constant changes the text that name() returns and valueOf accepts.
 */
public enum ObjectType {
    User, // user object
    Approval  // Approval object
}
