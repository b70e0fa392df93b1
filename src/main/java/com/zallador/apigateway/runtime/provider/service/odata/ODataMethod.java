/*
 * Builds a REST-style method tagged with the OData service type, and appends the given URL rewrite
 * policy to its target in-line out sequence during construction.
 */
package com.zallador.apigateway.runtime.provider.service.odata;

import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.runtime.provider.service.rest.RestMethod;
import com.zallador.pg.policy.IPolicy;

/**
 * @see RestMethod
 *
 *
 */
public class ODataMethod extends RestMethod {
  public ODataMethod(String path, String serviceID, MethodType type, IPolicy urlRewritePolicy) {
    super(path, serviceID, type, ServiceType.ODATA);
    this.getTargetInLineOutSequence().addPolicy(urlRewritePolicy);
  }
}
