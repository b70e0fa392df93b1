/*
 * Carries out lifecycle steps for GraphQL APIs by running the matching nested step class of
 * GraphQLGatewayAPI against the importer context and returning its result. Update and activate add
 * a step after the delegate runs: update recomputes whether each schema operation type is enabled,
 * and activate rejects the API when its straight-through routing endpoint is unusable. Mocking and
 * unmocking are not supported and return null.
 */
package com.zallador.apigateway.core.api.managers;

import com.zallador.apigateway.api.model.graphql.GqlFieldDefinition;
import com.zallador.apigateway.api.model.graphql.GqlObjectTypeDefinition;
import com.zallador.apigateway.api.model.graphql.GqlSDLDefinitions;
import com.zallador.apigateway.api.model.graphql.GqlSchemaDefinition;
import com.zallador.apigateway.api.model.graphql.GraphQLAPI;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.core.api.IAPIOperationsManager;
import com.zallador.apigateway.core.api.apis.GraphQLGatewayAPI;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.apigateway.core.policy.PolicyUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GraphQLAPIOperationsManager implements IAPIOperationsManager<GraphQLGatewayAPI> {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(GraphQLAPIOperationsManager.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

    @Override
    public GraphQLGatewayAPI createAPI(ImporterContext context) throws Exception {
        return new GraphQLGatewayAPI.GraphQLAPICreator().execute(context);
    }

    @Override
    public GraphQLGatewayAPI updateAPI(GraphQLGatewayAPI api, ImporterContext context) throws Exception {
        // Reassigned so the definition refresh below works on the API returned by the updater.
        api = new GraphQLGatewayAPI.GraphQLAPIUpdator(api).execute(context);
        updateDefintions(api);
        return api;
    }

    @Override
    public GraphQLGatewayAPI deleteAPI(GraphQLGatewayAPI api, ImporterContext context) throws Exception {
        return new GraphQLGatewayAPI.GraphQLAPIDeletor(api).execute(context);
    }

    @Override
    public GraphQLGatewayAPI activateAPI(GraphQLGatewayAPI api, ImporterContext context) throws Exception {
        // check whether STR has valid endpoint
        GraphQLGatewayAPI graphQLGatewayAPI = new GraphQLGatewayAPI.GraphQLAPIAPIActivator(api).execute(context);
        // Runs after the activator has executed, so a rejected endpoint throws only once the
        // activation step has already run.
        checkSTREndpointExists(graphQLGatewayAPI);
        return graphQLGatewayAPI;
    }

    @Override
    public GraphQLGatewayAPI deactivateAPI(GraphQLGatewayAPI api, ImporterContext context) throws Exception {
        return new GraphQLGatewayAPI.GraphQLAPIDeactivator(api).execute(context);
    }

    @Override
    public GraphQLGatewayAPI mockAPI(GraphQLGatewayAPI api, ImporterContext context) throws Exception {
        //Not supported
        return null;
    }

    @Override
    public GraphQLGatewayAPI unmockAPI(GraphQLGatewayAPI api, ImporterContext context) throws Exception {
        //NOT supported
        return null;
    }

    /**
     * Check if straight thru routing endpoint is defined or not.
     * Endpoint parameter of straightThrough/routing is valid.
     *
     * @param gatewayAPI {@link GraphQLGatewayAPI}
     */
    @SuppressWarnings("PMD.SignatureDeclareThrowsException")
    private void checkSTREndpointExists(GraphQLGatewayAPI gatewayAPI) {
        // Reads the routing action of the straightThroughRouting policy on the API, then its
        // endpointUri parameter values.
        PolicyAction policyAction = PolicyUtils.getPolicyActionFromAPI(gatewayAPI, "straightThroughRouting", "routing");
        List<String> values = ConvertorHelper.getPolicyParameterValue("endpointUri", policyAction.getParameters());
        // Only the first value is checked: it must exist, be non-empty and differ, ignoring case,
        // from the literal ${sys:query_string}; e.g. an empty list or a first value of "" throws.
        if (!(values != null && !values.isEmpty() && !StringUtils.isEmpty(values.get(0))
                && !"${sys:query_string}".equalsIgnoreCase(values.get(0)))) {
            // Logs the message key at info level, then throws its localized text as a bad request.
            LOG_RES.logger().info("0001.0206");
            String msg = LOG_RES.getLocalizedMessage("0001.0206");
            throw new BadRequestException(msg);
        }
    }

    /**
     * Update the definition on or off based on the field definition and this will help to disable or enable
     * in UI side.
     *
     * @param gatewayAPI the GraphQL API whose operation type definitions are updated
     */
    public void updateDefintions(GraphQLGatewayAPI gatewayAPI) {
        GraphQLAPI apiDef = (GraphQLAPI) gatewayAPI.getApiDefinition();
        GqlSDLDefinitions sdlDefinitions = apiDef.getSdlDefinitions();
        GqlSchemaDefinition schemaDefinition = sdlDefinitions.getSchemaDefinition();
        // Without a schema definition no flag changes.
        if (schemaDefinition == null) {
            return;
        }
        schemaDefinition.getOperationTypeDefinitions().forEach(def -> {
            // A name with no matching object type gives null.
            GqlObjectTypeDefinition type = sdlDefinitions.getType(def.getTypeName().getName(), GqlObjectTypeDefinition.class).
                    orElse(null);
            // Enabled only if the type exists and has at least one enabled field; e.g. fields a
            // disabled and b enabled gives true, while a type with no fields gives false because
            // noneMatch on an empty stream is true.
            if (type == null || type.getFieldDefinitions().stream().noneMatch(GqlFieldDefinition::isEnabled)) {
                def.setEnabled(false);
            } else {
                def.setEnabled(true);
            }
        });
    }

}
