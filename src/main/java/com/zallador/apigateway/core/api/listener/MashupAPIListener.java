/*
 * Reconciles the generated mashup scopes of a REST API after an update, working only from the new
 * API object. A first pass queues API-level mashup scopes named sys_<resource>_<operation> whose
 * path or operation no longer exists. A second pass walks every operation, strips queued names
 * from operations lacking their expected scope name, and queues any API-level scope carrying that
 * name. The queued set is then stripped from every operation and removed from the API's own
 * scopes; create, delete and load events do nothing.
 */
package com.zallador.apigateway.core.api.listener;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.Scope;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class MashupAPIListener implements GatewayEventListener<GatewayAPI> {

    public static final String BEAN_NAME = "MashupAPIListener";
    private static PGLoggingResources LOGGER = new PGLoggingResources(MashupAPIListener.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

    @Override
    public void onCreate(GatewayAPI gatewayAPI) {
    }

    @Override
    public void onDelete(GatewayAPI gatewayAPI) {
        // No action required
    }

    @Override
    public void onUpdate(GatewayAPI gatewayAPI, GatewayAPI oldAPI) {
        LOGGER.logger().debugString(() -> "Updating mashup api scopes");
        // Filled by both passes; API-level scopes are only removed at the end, after every
        // operation has been checked.
        Set<Scope> scopesTobeRemoved = new HashSet<>();
        // Computed once, before any change, and it gates the first pass, the name lookup in the
        // second pass and the final removal, so when it is false nothing is queued and the API's
        // scopes are untouched.
        boolean apiLevelScopeExists = CollectionUtils.neitherNullNorEmpty(gatewayAPI.getScopes());

        // we clean the scope for which corresponding resource is no more present
        if (apiLevelScopeExists) {
            gatewayAPI.getScopes().stream()
                    .filter(Scope::isMashedUpAPI)
                    .forEach(scope -> {

                        // Scopes flagged as mashed up but not starting with sys_ are never queued
                        // by this pass.
                        if (scope.getName().startsWith("sys_")) {
                            // format of the generated scope is sys_<<resourcename>>_<<operationtype>>
                            // eliminate sys_ prefix
                            String[] name = scope.getName().split("_");

                            LOGGER.logger().traceString(() -> "Checking the scope - [" + scope.getName() +
                                    "] associated to resource exists or not");

                            // Only names that split into exactly three parts are checked, e.g.
                            // sys_pets_get gives resource pets and method get; a resource name
                            // containing an underscore yields more parts, so that scope is left
                            // alone here.
                            if (name.length == 3) {
                                String resourceName = name[1];
                                String methodname = name[2];
                                LOGGER.logger().traceString(() -> "Resource - " + resourceName + ", method - " + methodname +
                                        ", associated to mashup scope - " + scope.getName());

                                // For a non-REST definition this pass queues nothing.
                                if (gatewayAPI.getApiDefinition() instanceof RestAPI) {
                                    RestAPI restAPI = (RestAPI) gatewayAPI.getApiDefinition();
                                    Path path = restAPI.getPaths().get(resourceName);
                                    // A missing path or a missing operation on an existing path
                                    // both make the scope obsolete, e.g. sys_orders_delete is
                                    // queued when the paths map has no orders key.
                                    if (path == null || path.getOperation(methodname) == null) {
                                        LOGGER.logger().traceString(() -> " Resource - " + resourceName + ", method - " + methodname +
                                                ", associated to mashup scope [" + scope.getName() + "] not exists hence adding " +
                                                "it to remove list ");
                                        scopesTobeRemoved.add(scope);
                                    }
                                }
                            }
                        }
                    });
        }

        if (gatewayAPI.getApiDefinition() instanceof RestAPI) {
            RestAPI restAPI = (RestAPI) gatewayAPI.getApiDefinition();
            LOGGER.logger().debugString(() -> "Checking all mashup scope that are  associated to resource");

            for (Map.Entry<String, Path> entry : restAPI.getPaths().entrySet()) {
                String key = entry.getKey();
                Path path = entry.getValue();

                for (Map.Entry<String, Operation> op : path.fetchOperationMap().entrySet()) {
                    // format of the generated scope is sys_<<resourcename>>_<<operationtype>>
                    String scopeName = "sys_" + key + "_" + op.getKey().toLowerCase();

                    LOGGER.logger().traceString(() -> "Checking scope - " + scopeName + " is associated to resource - " + key);
                    List<String> scopes = op.getValue().getScopes();
                    // An operation that already lists its expected name keeps its scopes here;
                    // only the sweep after the loop can still strip names from it.
                    if (CollectionUtils.neitherNullNorEmpty(scopes) && scopes.contains(scopeName)) {
                        LOGGER.logger().traceString("Mashup scope - " + scopeName + " is associated to resource -" + key + ", method - " + op.getKey());
                    } else {
                        // A null scope list is skipped, both here and in the sweep after the loop.
                        if (scopes != null) {
                            // This strips, in place, every name queued so far, including names
                            // added while visiting earlier operations. Names queued later in this
                            // loop are stripped from every operation by the pass after the loop.
                            boolean isScopeRemoved = scopes.removeAll(scopesTobeRemoved.stream().map(Scope::getName).collect(Collectors.toList()));
                            if (isScopeRemoved) {
                                LOGGER.logger().traceString(() -> "Obsolete mashup scopes removed from resource -" + key + ", method - " + op.getKey());
                            }
                        }
                        if (apiLevelScopeExists) {
                            // since the operation does not carry the scope, check if an api level scope with that name is there
                            // if yes we need to delete it
                            Set<Scope> collect = gatewayAPI.getScopes().stream().filter(scope -> scope.getName()
                                    .equalsIgnoreCase(scopeName)).collect(Collectors.toSet());
                            // The match ignores case and does not require the mashed-up flag, e.g.
                            // an API scope SYS_PETS_POST is queued when the POST operation on pets
                            // lacks sys_pets_post in its scope list.
                            if (!collect.isEmpty()) {
                                LOGGER.logger().traceString("Mashup scope - " + scopeName + " is not associated to resource -" +
                                        key + ", method - " + op.getKey() + ". Adding to remove list");
                                scopesTobeRemoved.addAll(collect);
                            }
                        }
                    }
                }
            }

            // Names are gathered once both passes are done, so this sweep also reaches operations
            // that kept their expected name in the check above.
            List<String> obsoleteScopeNames = scopesTobeRemoved.stream().map(Scope::getName).collect(Collectors.toList());
            for (Path path : restAPI.getPaths().values()) {
                for (Operation operation : path.fetchOperationMap().values()) {
                    List<String> opScopes = operation.getScopes();
                    if (opScopes != null) {
                        // removeAll drops every occurrence of each obsolete name from the list in
                        // place.
                        opScopes.removeAll(obsoleteScopeNames);
                    }
                }
            }
        }

        // clean the scope with which there is no correspond resource
        if (LOGGER.logger().isDebugEnabled()) {
            scopesTobeRemoved.forEach(scope -> LOGGER.logger().debugString(scope::getName));
        }

        if (apiLevelScopeExists) {
            // Removes each queued scope object from the API's own scope collection; the method
            // reference calls getScopes() only once.
            scopesTobeRemoved.forEach(gatewayAPI.getScopes()::remove);
        }
    }

    @Override
    public void onLoad(GatewayAPI gatewayAPI) {

    }
}
