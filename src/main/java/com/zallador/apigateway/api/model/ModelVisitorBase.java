/*
 * Visitor contract: implementations handle a ScopeData and may throw any exception.
 */
package com.zallador.apigateway.api.model;

import com.zallador.apigateway.api.model.oauth2.ScopeData;

public interface ModelVisitorBase {

    void visit(ScopeData scope) throws Exception;
}
