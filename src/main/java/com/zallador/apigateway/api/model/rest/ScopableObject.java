package com.zallador.apigateway.api.model.rest;

import java.util.List;

/**
 * An object (API or scope) that carries policies of its own.
 */
public interface ScopableObject {

    List<String> getPolicies();
}
