/*
 * Adds to a scope result, for each given REST API, every resource path that defines a DELETE
 * operation, but only when the condition's value parses as true. Entries go into the result's API
 * method index map under the API id, the path key and the lowercased DELETE method name.
 */
package com.zallador.apigateway.core.policy.scope.attribute;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.api.model.policy.scope.ScopeResult;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.core.policy.scope.filter.BaseHttpMethodEvaluator;

import java.util.List;

public class RESTDeleteMethodEvaluator extends BaseHttpMethodEvaluator {

    public static final String BEAN_NAME = "RESTDeleteMethodEvaluator";

    @Override
    public void getAssociatedApis(Attribute condition, List<GatewayAPI> apis, ScopeResult scopeResult) {
        // Boolean.parseBoolean is true only for "true" in any case, so "TRUE" selects DELETE paths
        // while "yes", an empty string or null leave the result unchanged.
        if (Boolean.parseBoolean(condition.getValue())) {
            if (scopeResult != null) {
                apis.stream().forEach((api) -> {
                    // Each API's definition must be a RestAPI, or this cast throws
                    // ClassCastException.
                    RestAPI apiDefinition = (RestAPI) api.getApiDefinition();
                    apiDefinition.getPaths().keySet().stream().forEach((path) -> {
                        Path resourcePath = apiDefinition.getPath(path);
                        if (resourcePath.getDelete() != null) {
                                scopeResult.getApiMethodIndexMap().addMethod(api.getId(), path,
                                        MethodType.DELETE.toString().toLowerCase());
                        }
                    });
                });
            }
        }
    }
}
